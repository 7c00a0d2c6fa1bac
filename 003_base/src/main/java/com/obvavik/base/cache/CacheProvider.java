package com.obvavik.base.cache;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.PersistentCacheManager;
import org.ehcache.StateTransitionException;
import org.ehcache.Status;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.Configuration;
import org.ehcache.config.ResourceType;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.EhcacheManager;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;
import org.ehcache.event.EventFiring;
import org.ehcache.event.EventOrdering;
import org.ehcache.event.EventType;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.config.persistence.DefaultPersistenceConfiguration;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global Ehcache provider for the application.
 *
 * Features:
 * - Persistent caches on disk, with optional heap tier
 * - Accurate entry counts maintained by an always-attached listener
 * - Graceful recovery when persisted data becomes incompatible after schema updates
 */
public final class CacheProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheProvider.class);

  /**
   * Global metadata stores for all caches.
   */
  private static final ConcurrentMap<String, CacheMetadataStore<?>> METADATA_STORES = new ConcurrentHashMap<>();

  /**
   * Global registry of per-alias locks to make creation thread-safe
   * without synchronizing on the public CacheManager API.
   */
  private static final ConcurrentHashMap<String, Object> CACHE_CREATION_LOCKS = new ConcurrentHashMap<>();

  /**
   * Directory under the ehcache persistence root used to persist effective cache versions.
   */
  private static final String CACHE_VERSIONS_DIRECTORY = "versions";

  /**
   * Number of entries stored in the cache metadata store.
   * Limit from a maximum of 100 unique keys.
   */
  private static final int MAX_METADATA_ENTRIES = 100;

  // Default: 16GB in MB
  private static final long DEFAULT_CACHE_CAPACITY_MB = 16384L;

  // Minimum: 1GB in MB
  private static final long MIN_CACHE_CAPACITY_MB = 1024L;

  // Cached disk size, read from GlobalSettings once
  private static volatile long cacheDiskSizeMB = -1L;

  /**
   * Null until first use and again after shutdown().
   */
  private static @Nullable CacheRuntime runtime;

  /**
   * Container for the runtime cache state shared across the process lifetime.
   *
   * @param manager the configured {@link CacheManager}
   * @param statistics the service backing Ehcache statistics
   */
  private record CacheRuntime(CacheManager manager, StatisticsService statistics) {}

  /**
   * Represents a raw cache reference with its associated class types.
   *
   * @param cache the raw cache instance
   * @param keyType the key class
   * @param valueType the value class
   */
  public record RawCache(Cache<Object, Object> cache, Class<?> keyType, Class<?> valueType) {}

  /** Prevent instantiation. */
  private CacheProvider() {
  }

  /**
   * Lazily builds (once) the cache runtime holding the Ehcache {@link CacheManager}.
   *
   * @return the singleton cache runtime
   */
  private static CacheRuntime runtime() {
    var existing = runtime;
    if (existing != null) return existing;
    // Re-checked under the class lock so only one thread builds the runtime.
    synchronized (CacheProvider.class) {
      existing = runtime;
      if (existing == null) {
        existing = buildCacheRuntime();
        runtime = existing;
      }
      return runtime;
    }
  }

  public static CacheManager manager() {
    return runtime().manager();
  }

  /**
   * Gets the maximum disk allocation for caches in megabytes.
   * <p>
   * This value is read from GlobalSettings via the "cacheDiskSize" property.
   * Returns the default capacity (16GB) if not configured. The value is cached
   * after the first call. The minimum enforced value is 1GB.
   * <p>
   * The cached value is a hard constraint for the sum of all cache allocations.
   * Individual cache disk sizes are calculated as proportions of this value based
   * on each cache's {@code onDiskMb} relative to the total capacity ({@code DEFAULT_CACHE_CAPACITY_MB}).
   *
   * @return the maximum disk allocation in megabytes
   *
   * @see #getOrCreateCache(CacheSpec) where the proportional sizing is applied
   */
  public static long getMaxCacheDiskSizeMB() {
    // -1 marks "not read yet"; after the first read the setting is never consulted again.
    long value = cacheDiskSizeMB;
    if (value == -1L) {
      synchronized (CacheProvider.class) {
        value = cacheDiskSizeMB;
        if (value == -1L) {
          value = GlobalSettings.getLong("cacheDiskSize", DEFAULT_CACHE_CAPACITY_MB);
          // Values below 1024 MB are raised to 1024 MB.
          if (value < MIN_CACHE_CAPACITY_MB) {
            value = MIN_CACHE_CAPACITY_MB;
            LOGGER.warn("Disk space allocated for cache is too small, using minimum of {}MB instead.", MIN_CACHE_CAPACITY_MB);
          } else if (value > 16 * 1024 * 1024) {
            LOGGER.warn("Disk space allocated for cache is probably too large!");
          }
          cacheDiskSizeMB = value;
        }
      }
    }
    return value;
  }

  public static StatisticsService statisticsService() {
    return runtime().statistics();
  }

  public static CacheStatistics cacheStatistics(final String alias) {
    Objects.requireNonNull(alias);
    final var s = statisticsService();
    return s.getCacheStatistics(alias);
  }

  /**
   * @return the set of configured cache aliases
   */
  public static Set<String> cacheNames() {
    return manager().getRuntimeConfiguration().getCacheConfigurations().keySet();
  }

  /**
   * Returns the (listener-maintained) number of entries for a cache.
   *
   * @param name the cache alias
   * @return the cached count for the cache; 0 when unknown or unused
   */
  public static long entryCount(final String name) {
    return EntryCountListener.getCount(name);
  }

  /**
   * Returns an existing cache or creates and registers it if absent.
   *
   * <p>For persistable caches the creation flow includes:</p>
   * <ol>
   *   <li>Detect an incompatible persisted store from a schema update</li>
   *   <li>Remove cache registration and delete persisted data</li>
   *   <li>Recreate cache, attach counter + metadata listeners</li>
   * </ol>
   *
   * @param spec the cache specification
   * @param <K>  key type
   * @param <V>  value type
   * @return the cache (new or existing)
   */
  public static <K, V> Cache<K, V> getOrCreateCache(final CacheSpec<K, V> spec) {
    Objects.requireNonNull(spec);
    final var manager = manager();
    final var name = spec.name();
    // Fast path
    var cache = manager.getCache(name, spec.keyType(), spec.valueType());
    // Lock-free fast path. Existing caches are returned without touching the per-alias lock.
    if (cache != null) return cache;
    // Serialize creation per alias (avoid synchronizing on Ehcache CacheManager)
    final var lock = lockFor(name);
    // Creations of different aliases do not block each other; the same alias is created once.
    synchronized (lock) {
      // Double-checked locking
      cache = manager.getCache(name, spec.keyType(), spec.valueType());
      if (cache != null) return cache;

      // Calculate the actual allocation for this cache based on the global cache disk size setting.
      // The total cache disk size is configurable via GlobalSettings ("cacheDiskSize" property) and
      // may vary per deployment. We normalize against DEFAULT_CACHE_CAPACITY_MB to
      // calculate proportional allocations (e.g., a spec with onDiskMb=16384 will get the full
      // configured capacity). This allows caches to scale down on systems with less disk capacity.
      final long cacheDiskSize = getMaxCacheDiskSizeMB();
      // The division rounds up. For example, onDiskMb=1024 with cacheDiskSize=4096 gives
      // 1024*4096/16384 = 256 MB, and onDiskMb=2 with the 1024 MB minimum gives 1.
      final long actualOnDiskMb = (spec.onDiskMb() * cacheDiskSize + DEFAULT_CACHE_CAPACITY_MB - 1) / DEFAULT_CACHE_CAPACITY_MB;
      LOGGER.debug("Cache {} will use {} MB of disk space", name, actualOnDiskMb);

      // Runs before Ehcache opens the store, so files from another version are removed first. A
      // read or delete failure here is outside the try below and escapes this method.
      if (isStoreVersionMismatch(spec)) {
        LOGGER.info("Cache '{}' version mismatch detected; expected {}, found {}. Clearing persisted state before initialization.",
            name, spec.version(), readStoredCacheVersion(name));
        clearPersistedStateForVersionMismatch(name);
      }

      try {
        // Use actualOnDiskMb instead of spec.onDiskMb() to respect the global cache disk size setting
        final var config = buildPersistentConfig(spec, actualOnDiskMb);
        final var created = createCache(name, config);
        // The version is recorded only after the cache exists. A write failure is a
        // RuntimeException, so it lands in the catch below and the new cache is replaced by the
        // in-memory one.
        writeStoredCacheVersion(name, spec.version());
        return created;
      } catch (final RuntimeException ex) {
        LOGGER.error("Persistent cache '{}' failed to initialize, falling back to in-memory cache", name, ex);
        try {
          // Drops any half-registered cache so the alias can be created again. Failures are
          // ignored.
          manager.removeCache(name);
        } catch (final Exception ignored) { // noise control
        }
        // With no version file, the next start sees no stored version and skips the mismatch
        // cleanup.
        deleteStoredCacheVersion(name);
        final var config = buildFallbackConfig(spec);
        // No retry beyond this. A failure here propagates to the caller.
        return createCache(name, config);
      }
    }
  }

  /**
   * The disk pool is marked persistent, so its contents survive a restart of the manager.
   */
  private static <K, V> CacheConfiguration<K, V> buildPersistentConfig(final CacheSpec<K, V> spec, long actualOnDiskMb) {
    var builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(
        spec.keyType(),
        spec.valueType(),
        ResourcePoolsBuilder.newResourcePoolsBuilder()
            .heap(spec.onHeapEntries(), EntryUnit.ENTRIES)
            .disk(actualOnDiskMb, MemoryUnit.MB, true))
        .withExpiry(spec.expiryPolicy());

    // Without a serializer, Ehcache's default serializer for the value type is used.
    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }

    return builder.build();
  }

  private static <K, V> CacheConfiguration<K, V> buildFallbackConfig(final CacheSpec<K, V> spec) {
    var builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(
        spec.keyType(),
        spec.valueType(),
        ResourcePoolsBuilder.newResourcePoolsBuilder()
            .heap(spec.onHeapEntries(), EntryUnit.ENTRIES))
        .withExpiry(spec.expiryPolicy());

    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }

    return builder.build();
  }

  /**
   * Ensures the metadata store exists for the given cache name.
   *
   * @param name the cache name
   * @return the metadata store for the cache
   */
  static CacheMetadataStore<Object> ensureCacheMetadataStore(final String name) {
    Objects.requireNonNull(name);
    // One store per cache name, created on first request and shared afterwards. Each holds at most
    // MAX_METADATA_ENTRIES keys.
    return (CacheMetadataStore<Object>) METADATA_STORES.computeIfAbsent(name, k -> new CacheMetadataStore<>(MAX_METADATA_ENTRIES));
  }

  /**
   * Retrieves the metadata store for the given cache name.
   * <p>
   * <strong>For debugging purposes only.<strong>
   * This does NOT create the metadata store is it does not yet exist.
   *
   * @param name the cache name
   * @return the metadata store for the cache or null if not found
   */
  public static @Nullable CacheMetadataStore<Object> getCacheMetadataStore(final String name) {
    Objects.requireNonNull(name);
    return (CacheMetadataStore<Object>) METADATA_STORES.get(name);
  }

  /**
   * Gets the expiry policy for the given cache name.
   *
   * @param name the cache name
   *
   * @return the expiry policy for the cache or null if not found
   */
  public static @Nullable ExpiryPolicy<Object, Object> getExpiryPolicy(final String name) {
    Objects.requireNonNull(name);
    final var mgr = manager();
    @SuppressWarnings("rawtypes")
    final CacheConfiguration config = mgr.getRuntimeConfiguration().getCacheConfigurations()
        .get(name);

    if (config == null) return null;
    return (ExpiryPolicy<Object, Object>) config.getExpiryPolicy();
  }

  /**
   * Clears all entries in the specified cache.
   * <p>
   * The method takes care of resetting the listener-maintained counter
   * and clearing the cache metadata store.
   *
   * @param name the cache alias
   *
   * @return true if cleared, false if the cache was not found
   */
  public static synchronized boolean clearCache(final String name) {
    // Synchronized on the class, so it serializes with other clearCache calls, not with
    // getOrCreateCache, which uses per-alias locks.
    final var rawCache = getRawCache(name);
    if (rawCache == null) return false;
    // Ehcache's clear() fires no cache events, so the listener count and metadata are reset by
    // hand afterwards.
    rawCache.cache().clear();
    EntryCountListener.setCount(name, 0L);
    // Creates the metadata store if the cache never had one.
    ensureCacheMetadataStore(name).clear();
    return true;
  }

  /**
   * Raw cache accessor (primarily for diagnostics or internal tooling).
   *
   * @param name the cache alias
   *
   * @return the raw cache, or null if not found
   */
  public static @Nullable RawCache getRawCache(final String name) {
    Objects.requireNonNull(name);
    final var mgr = manager();
    @SuppressWarnings("rawtypes")
    final CacheConfiguration config = mgr.getRuntimeConfiguration().getCacheConfigurations().get(name);
    if (config == null) return null;
    final var keyType = config.getKeyType();
    final var valueType = config.getValueType();
    // Key and value types come from the cache's own configuration, so the lookup matches the
    // registered types.
    final var cache = (Cache<Object, Object>) mgr.getCache(name, keyType, valueType);
    if (cache == null) return null;
    return new RawCache(cache, keyType, valueType);
  }

  /**
   * Root cache persistence directory.
   *
   * @return the cache persistence directory
   */
  public static Path getPersistenceDirectory() {
    // Resolved under the web application's context path.
    return Path.of(Settings.getContextPath(), "WEB-INF", "state", "cache", "ehcache");
  }

  /**
   * Gracefully shuts down Ehcache (if started).
   * Safe to invoke multiple times; subsequent calls are no-ops.
   */
  public static void shutdown() {
    final var s = runtime;
    // Never started, or already shut down: nothing to do. This makes repeated calls no-ops.
    if (s == null) return;
    final var mgr = s.manager();
    // close() is only called from AVAILABLE so a manager in another state is left alone.
    if (mgr.getStatus() == Status.AVAILABLE) {
      mgr.close();
    }
    METADATA_STORES.clear();
    CACHE_CREATION_LOCKS.clear();
    runtime = null;
    // Runs last, after the manager is closed and the registries are cleared.
    CacheMetadataStore.shutdown();
  }

  /**
   * Retrieves (or lazily creates) a lock object associated with an alias. Using
   * {@link ConcurrentHashMap#computeIfAbsent} keeps allocation proportional to distinct caches.
   *
   * @param alias the cache alias
   * @return an alias-specific lock object
   */
  private static Object lockFor(final String alias) {
    // Lock objects stay in the map until shutdown() clears it.
    return CACHE_CREATION_LOCKS.computeIfAbsent(alias, k -> new Object());
  }

  /**
   * Builds (once) the underlying Ehcache {@link CacheManager}.
   */
  private static CacheRuntime buildCacheRuntime() {
    final var root = getPersistenceDirectory();
    // build(false) leaves this manager unstarted. Only its configuration, which carries the
    // persistence root read later by resolvePersistenceDirectory, is reused.
    final var cfg = CacheManagerBuilder.newCacheManagerBuilder()
        .with(CacheManagerBuilder.persistence(root.toFile()))
      .build(false);
    final var pcm = ((PersistentCacheManager) cfg);
    final var configuration = pcm.getRuntimeConfiguration();
    final var service = new DefaultStatisticsService();
    // A separate manager is built from that configuration so the statistics service is registered
    // with it.
    final var manager = new EhcacheManager(configuration, List.of(service));
    manager.init();

    try {
      // Creating the versions directory also creates the root. Files.isWritable returns false for
      // a path that does not exist, so this must come first.
      java.nio.file.Files.createDirectories(getCacheVersionsDirectory());
      if (!java.nio.file.Files.isWritable(root)) {
        manager.close();
        // Not an IOException, so it passes the catch below unchanged.
        throw new IllegalStateException("Cache persistence directory is not writable: " + root);
      }
    } catch (IOException ex) {
      manager.close();
      throw new UncheckedIOException("Failed to prepare cache persistence directory: " + root, ex);
    }

    LOGGER.info("Ehcache manager initialized");

    return new CacheRuntime(manager, service);
  }

  /**
   * Attempts to create a cache and verifies persistence integrity.
   *
   * <p>Removal of stale persisted data (on failure) is delegated; this method
   * only attempts creation twice (second attempt after clean-up).</p>
   *
   * @param name   cache alias
   * @param config cache configuration
   * @param <K>    key type
   * @param <V>    value type
   * @return the created cache
   */
  private static <K, V> Cache<K, V> createCache(final String name, final CacheConfiguration<K, V> config) {
    final var manager = manager();
    Cache<K, V> cache;
    try {
      // Only one retry, and only for errors that look like incompatible persisted data. Any other
      // failure, or a second failure, propagates.
      cache = initializeCache(manager, name, config, statisticsService());
    } catch (final Exception e) {
      if (!looksLikeIncompatiblePersistedStore(e)) {
        throw e;
      }
      LOGGER.warn("Persistent cache '{}' failed to initialize, will attempt clean up due to {}", name, getRootCause(e).getMessage());

      try {
        LOGGER.warn("Removing cache '{}' before clean up", name);
        // Without this, creating the same alias again fails because it is still registered.
        manager.removeCache(name);
      } catch (final Exception ex) {
        LOGGER.warn("Failed to remove cache '{}' from manager before cleanup", name, ex);
      }

      try {
        LOGGER.warn("Attempting to delete persisted data for cache '{}'...", name);
        deletePersistedCacheDirectory(name);
      } catch (final Exception ex) {
        LOGGER.warn("Failed to delete persisted data for cache '{}'", name, ex);
      }

      // getOrCreateCache writes the version again once creation succeeds.
      deleteStoredCacheVersion(name);
      cache = initializeCache(manager, name, config, statisticsService());
    }
    return cache;
  }

  /**
   * Creates the cache, attaches listeners, and seeds an initial entry count (for persisted caches).
   *
   * @param manager    the manager used to create the cache
   * @param alias      the cache alias
   * @param config     the cache configuration
   * @param statistics the statistics service
   * @param <K>        key type
   * @param <V>        value type
   * @return the created cache
   */
  private static <K, V> Cache<K, V> initializeCache(final CacheManager manager,
                                                    final String alias,
                                                    final CacheConfiguration<K, V> config,
                                                    final StatisticsService statistics) {
    // Listeners are attached only after creation, so entries loaded from disk are counted through
    // statistics, not events.
    final var cache = manager.createCache(alias, config);
    attachCounter(alias, cache, config, statistics);
    attachMetadata(alias, cache);
    return cache;
  }

  /**
   * Returns the root cause of the provided throwable.
   *
   * @param t the throwable to inspect
   * @return the deepest cause in the exception chain
   */
  private static Throwable getRootCause(Throwable t) {
    var cur = t;
    while (cur.getCause() != null) {
      cur = cur.getCause();
    }
    return cur;
  }

  private static boolean isStoreVersionMismatch(final CacheSpec<?, ?> spec) {
    final var stored = readStoredCacheVersion(spec.name());
    // A missing or unreadable version is never treated as a mismatch, so no cleanup happens on
    // first run or after an in-memory fallback.
    return stored != null && stored != spec.version();
  }

  private static void clearPersistedStateForVersionMismatch(final String alias) {
    try {
      manager().removeCache(alias);
    } catch (final Exception ex) {
      LOGGER.debug("Failed to remove cache '{}' before version cleanup", alias, ex);
    }

    // Reset before the files go, so the counter and metadata do not report entries from the
    // deleted store.
    EntryCountListener.setCount(alias, 0L);
    final var metadataStore = getCacheMetadataStore(alias);
    if (metadataStore != null) {
      metadataStore.clear();
    }

    try {
      deletePersistedCacheDirectory(alias);
    } finally {
      // The version file is removed even when directory deletion throws; the exception still
      // propagates.
      deleteStoredCacheVersion(alias);
    }
  }

  private static java.nio.file.Path getCacheVersionsDirectory() {
    return getPersistenceDirectory().resolve(CACHE_VERSIONS_DIRECTORY);
  }

  private static java.nio.file.Path getCacheVersionFile(final String alias) {
    // The alias is used unchanged as the file name.
    return getCacheVersionsDirectory().resolve(alias + ".version");
  }

  private static @Nullable Integer readStoredCacheVersion(final String alias) {
    final var versionFile = getCacheVersionFile(alias);
    if (!java.nio.file.Files.isRegularFile(versionFile)) {
      return null;
    }

    try {
      final var content = java.nio.file.Files.readString(versionFile, StandardCharsets.UTF_8).trim();
      // An empty file counts as no version.
      if (content.isEmpty()) {
        return null;
      }
      return Integer.valueOf(content);
    } catch (final IOException ex) {
      throw new UncheckedIOException("Failed to read cache version for '" + alias + "'", ex);
    } catch (final NumberFormatException ex) {
      // A non-numeric file is treated as absent, which means no mismatch and no cleanup.
      LOGGER.warn("Invalid cache version file for '{}' at '{}'; treating as missing", alias, versionFile);
      return null;
    }
  }

  private static void writeStoredCacheVersion(final String alias, final int version) {
    final var dir = getCacheVersionsDirectory();
    final var file = getCacheVersionFile(alias);
    // Written to a temporary file and then atomically moved, so a reader never sees partial
    // content. If the file system cannot move atomically, an IOException is raised and surfaces as
    // UncheckedIOException.
    final var temp = dir.resolve(alias + ".version.tmp");
    try {
      java.nio.file.Files.createDirectories(dir);
      java.nio.file.Files.writeString(temp, Integer.toString(version), StandardCharsets.UTF_8);
      java.nio.file.Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (final IOException ex) {
      throw new UncheckedIOException("Failed to write cache version for '" + alias + "'", ex);
    } finally {
      try {
        // Removes the temporary file if the move did not happen. Errors here are ignored so they
        // do not hide the original exception.
        java.nio.file.Files.deleteIfExists(temp);
      } catch (final IOException ignored) {
      }
    }
  }

  private static void deleteStoredCacheVersion(final String alias) {
    final var file = getCacheVersionFile(alias);
    try {
      java.nio.file.Files.deleteIfExists(file);
    } catch (final IOException ex) {
      throw new UncheckedIOException("Failed to delete cache version for '" + alias + "'", ex);
    }
  }

  /**
   * Deletes the physical disk directories for a persisted cache, i.e. the directories
   * under the persistence root whose names start with the alias.
   *
   * @param alias cache alias
   */
  private static void deletePersistedCacheDirectory(final String alias) {
    final var mgr = manager();
    final var cfg = mgr.getRuntimeConfiguration();
    final var root = resolvePersistenceDirectory(cfg);

    if (root == null || !Files.isDirectory(root)) {
      LOGGER.warn("No persistence root configured; skipping persisted cleanup for cache '{}'", alias);
      return;
    }

    // Matches persisted directories under the "file" subdirectory whose names start with the alias
    // followed by "_".
    final var prefix = alias + "_";
    boolean deletedAny = false;
    // Only the root is checked above; a missing "file" subdirectory raises an IOException and is
    // rethrown unchecked.
    try (final var children = Files.list(root.resolve("file"))) {
      for (final var candidate : children.toList()) {
        if (!Files.isDirectory(candidate)) continue;
        final var fileName = candidate.getFileName().toString();
        if (!fileName.startsWith(prefix)) continue;
        LOGGER.warn("Deleting persisted data for cache '{}' at '{}'", alias, candidate);
        wipeDirectory(candidate);
        deletedAny = true;
      }
    } catch (final IOException ex) {
      throw new UncheckedIOException("Failed to inspect persistence root for cache '" + alias + "': " + root, ex);
    }

    if (!deletedAny) {
      LOGGER.debug("No persisted directory found for cache '{}' under '{}' with prefix '{}'", alias, root, prefix);
    }
  }

  /**
   * Attaches a {@link MetadataLifecycleListener} to the specified cache.
   */
  private static void attachMetadata(final String alias, final Cache<?, ?> cache) {
    final var metadataStore = ensureCacheMetadataStore(alias);
    // Asynchronous and unordered delivery: events arrive on other threads and may be out of order.
    final var rtc = cache.getRuntimeConfiguration();
    // noinspection unchecked
    rtc.registerCacheEventListener(
            new MetadataLifecycleListener<>(metadataStore),
        EventOrdering.UNORDERED,
        EventFiring.ASYNCHRONOUS,
        EventType.EVICTED, EventType.REMOVED, EventType.UPDATED, EventType.CREATED, EventType.EXPIRED);
  }

  /**
   * Attaches an {@link EntryCountListener} and seeds the initial entry count if the
   * cache is persistable (disk tier configured).
   */
  private static void attachCounter(final String alias,
                                    final Cache<?, ?> cache,
                                    final CacheConfiguration<?, ?> cfg,
                                    final StatisticsService statistics) {
    // UPDATED is not subscribed because an update does not change the number of entries. Counts
    // lag behind the cache since delivery is asynchronous.
    final var countListener = new EntryCountListener<>(alias);
    final var rtc = cache.getRuntimeConfiguration();
    // noinspection unchecked
    rtc.registerCacheEventListener(
            countListener,
        EventOrdering.UNORDERED,
        EventFiring.ASYNCHRONOUS,
        EventType.CREATED, EventType.REMOVED, EventType.EXPIRED, EventType.EVICTED);
    long initialCount = 0L;
    // Heap-only caches start empty, so only caches with a persistable tier are seeded. The seed is
    // the sum of mappings reported by each tier.
    if (cfg.getResourcePools().getResourceTypeSet().stream().anyMatch(ResourceType::isPersistable)) {
      for (TierStatistics tier : statistics.getCacheStatistics(alias).getTierStatistics().values()) {
        initialCount += tier.getMappings();
      }
    }
    EntryCountListener.setCount(alias, initialCount);
  }

  /**
   * Heuristic detection for serialization / class / incompatible persisted state after schema changes.
   *
   * @param t the throwable to inspect
   *
   * @return true if it looks like an incompatible persisted store
   */
  private static boolean looksLikeIncompatiblePersistedStore(final Throwable t) {
    Throwable cur = t;
    while (cur != null) {
      // Key-type mismatches are recognised only by their message text.
      if (cur instanceof StateTransitionException || cur instanceof IllegalStateException) {
        final var msg = cur.getMessage();
        if (msg != null && msg.contains("Persisted key type") && msg.contains("is not the same as the configured key type")) {
          return true;
        }
      }
      // Serialization and class-loading errors anywhere in the cause chain count as incompatible
      // data.
      if (cur instanceof InvalidClassException || cur instanceof StreamCorruptedException || cur instanceof ClassNotFoundException) {
        return true;
      }
      cur = cur.getCause();
    }
    return false;
  }

  /**
   * Resolves the disk persistence root.
   *
   * @param configuration the runtime configuration
   * @return the persistence root, or null if none configured
   */
  private static @Nullable Path resolvePersistenceDirectory(final Configuration configuration) {
    for (final var svc : configuration.getServiceCreationConfigurations()) {
      // The first persistence configuration found wins.
      if (svc instanceof DefaultPersistenceConfiguration pc) {
        return pc.getRootDirectory().toPath();
      }
    }
    return null;
  }

  /**
   * Recursively removes a directory (reverse order to delete children first).
   *
   * @param dir the directory to wipe
   */
  private static void wipeDirectory(final Path dir) {
    if (!java.nio.file.Files.exists(dir)) return;
    try (var stream = java.nio.file.Files.walk(dir)) {
      // Sorting paths in reverse order puts children before their parents, so each directory is
      // empty when it is deleted. The first failure stops the walk.
      stream.sorted(Comparator.reverseOrder()).forEach(child -> {
        try {
          java.nio.file.Files.deleteIfExists(child);
        } catch (final IOException ex) {
          throw new UncheckedIOException("Failed to delete persisted cache path: " + child, ex);
        }
      });
    } catch (final IOException ex) {
      throw new UncheckedIOException("Failed to wipe persisted cache directory: " + dir, ex);
    }
  }

}
