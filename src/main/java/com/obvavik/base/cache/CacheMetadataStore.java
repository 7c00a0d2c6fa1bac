/*
 * Keeps per-key metadata (a creation time plus hits) for one cache in a size-bounded Caffeine
 * cache. Event callbacks only queue their updates on one background thread shared by every store,
 * so they never block the caller. Reads and clear act on the store directly, so they may not yet
 * see updates still in the queue.
 */
package com.obvavik.base.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Instant;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheMetadataStore<K> {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheMetadataStore.class);

  /**
   * Threads are named with this prefix plus a counter starting at 1.
   */
  private static final ThreadFactory THREAD_FACTORY = Thread.ofPlatform()
      .name("ps-cache-metadata-", 1)
      .priority(Thread.NORM_PRIORITY).factory();

  /**
   * A shared executor used by all metadata stores.
   * Metadata updates are passed to this executor.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

  /**
   * The underlying store of cache metadata.
   */
  private final Cache<K, CacheEntryMetadata> store;

  /**
   * Caffeine evicts entries once the key count exceeds maxEntries.
   */
  public CacheMetadataStore(long maxEntries) {
    this.store = Caffeine.newBuilder()
        .maximumSize(maxEntries)
        .build();
  }

  public static void shutdown() {
    final var executor = EXECUTOR;
    LOGGER.info("Shutting down cache metadata executor...");
    executor.shutdown();
    try {
      // Waits up to 10 seconds for queued updates to drain, then interrupts the worker and waits 5
      // more seconds.
      if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
        LOGGER.warn("Cache metadata executor did not terminate gracefully, forcing shutdown...");
        executor.shutdownNow();
        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
          LOGGER.error("Cache metadata executor did not terminate after forced shutdown");
        }
      } else {
        LOGGER.info("Cache metadata executor shut down successfully");
      }
    } catch (final InterruptedException e) {
      LOGGER.warn("Interrupted while waiting for cache metadata executor shutdown", e);
      executor.shutdownNow();
      // Restores the interrupt flag so the caller can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  public void onCreateIfAbsent(K key) {
    // The time is taken on the calling thread, so it records when the event happened rather than
    // when the queued task runs.
    final Instant now = Instant.now();
    // The loader runs only when the key is absent, so a duplicate create keeps the first
    // timestamp.
    EXECUTOR.execute(() -> store.get(key, k -> new CacheEntryMetadata(now)));
  }

  public void onHit(K key, Object value) {
    final Instant now = Instant.now();
    EXECUTOR.execute(() -> {
      final var metadata = value instanceof CacheElement ce
          // If the value is a CacheElement, use its timestamp as creation time
          ? store.get(key, k -> new CacheEntryMetadata(ce.cachedAtInstant()))
          // fallback to current time if it's not a CacheElement
          : store.get(key, k -> new CacheEntryMetadata(now));
      metadata.recordHit(now);
    });
  }

  public void onRemove(K key) {
    // The single worker runs tasks in the order they were submitted, so a remove queued after a
    // create for the same key takes effect last.
    EXECUTOR.execute(() -> store.invalidate(key));
  }

  public @Nullable CacheEntryMetadata get(K key) {
    return this.store.getIfPresent(key);
  }

  public void clear() {
    // This runs at once rather than on the executor, so updates queued before it can repopulate
    // entries afterwards.
    this.store.invalidateAll();
  }

  public ConcurrentMap<K, CacheEntryMetadata> asMap() {
    return this.store.asMap();
  }

}
