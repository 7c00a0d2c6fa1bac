package com.obvavik.base.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;

import org.ehcache.Cache;
import org.jspecify.annotations.Nullable;

/**
 * An application cache made by the CacheProvider from its spec, on disk and on heap. The cache is
 * looked up at each call, so an instance keeps working after the provider is shut down and
 * started again. Reads are recorded in the cache's metadata store.
 */
public final class PersistentCache<K, V> {

  private static final ConcurrentMap<String, PersistentCache<?, ?>> INSTANCES = new ConcurrentHashMap<>();

  private final CacheSpec<K, V> spec;

  private final LockRegistry locks = new LockRegistry();

  private PersistentCache(CacheSpec<K, V> spec) {
    this.spec = spec;
  }

  /**
   * Returns the cache of this spec, one instance for each cache name.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    return (PersistentCache<K, V>) INSTANCES.computeIfAbsent(spec.name(), n -> new PersistentCache<>(spec));
  }

  private Cache<K, V> cache() {
    return CacheProvider.getOrCreateCache(this.spec);
  }

  public @Nullable V get(K key) {
    V value = cache().get(key);
    CacheMetadataStore<Object> metadata = CacheProvider.getCacheMetadataStore(this.spec.name());
    if (value != null && metadata != null) {
      try {
        metadata.onHit(key, value);
      } catch (RejectedExecutionException ex) {
        // the metadata executor has been shut down: reads are no longer recorded
      }
    }
    return value;
  }

  public void put(K key, V value) {
    cache().put(key, value);
  }

  public void remove(K key) {
    cache().remove(key);
  }

  public void clear() {
    CacheProvider.clearCache(this.spec.name());
  }

  /**
   * Holds the write lock of the key until the returned lock is closed.
   */
  public LockRegistry.AutoCloseableLock acquireWriteLockOnKey(K key) {
    return this.locks.acquireWriteLock(key);
  }
}
