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
import java.util.stream.Stream;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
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
import org.ehcache.spi.service.ServiceCreationConfiguration;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized Ehcache lifecycle and factory provider.
 *
 * <p>This class owns the {@link CacheManager} and provides cache creation/retrieval APIs.</p>
 */
public final class CacheProvider {

  /**
   * Internal, lazily initialized Ehcache runtime.
   *
   * @param manager Ehcache cache manager for this runtime.
   * @param statistics Ehcache statistics service for this runtime.
   */
  private record CacheRuntime(CacheManager manager, StatisticsService statistics) {}

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheProvider.class);
  /**
   * Keyed by cache alias; cleared on shutdown together with the creation locks.
   */
  private static final ConcurrentMap<String, CacheMetadataStore<?>> METADATA_STORES = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Object> CACHE_CREATION_LOCKS = new ConcurrentHashMap<>();
  private static final String CACHE_VERSIONS_DIRECTORY = "versions";
  private static final int MAX_METADATA_ENTRIES = 100;
  private static final long DEFAULT_CACHE_CAPACITY_MB = 16384L;
  private static final long MIN_CACHE_CAPACITY_MB = 1024L;
  private static volatile long cacheDiskSizeMB = -1L;
  /**
   * Guarded by the class lock; read without locking only on the fast path of runtime().
   */
  private static @Nullable CacheRuntime runtime;

  public record RawCache(Cache<Object, Object> cache, Class<?> keyType, Class<?> valueType) {}

  private static volatile boolean shuttingDown = false;

  private CacheProvider() {
    // Utility class
  }

  /**
   * Returns the initialized cache runtime, creating it on first use.
   *
   * @return The initialized cache runtime.
   */
  private static CacheRuntime runtime() {
    // Fast path without locking. The shutting-down check and a re-read of the field happen only
    // under the class lock, so at most one runtime is built.
    CacheRuntime existing = runtime;
    if (existing != null) {
      return existing;
    }
    synchronized (CacheProvider.class) {
      if (shuttingDown) {
        throw new IllegalStateException("Cache provider is shutting down");
      }
      existing = runtime;
      if (existing == null) {
        existing = buildCacheRuntime();
        runtime = existing;
      }
      return existing;
    }
  }

  /**
   * Returns the underlying {@link CacheManager}.
   *
   * @return The underlying cache manager.
   * @throws IllegalStateException if the cache provider is shutting down
   */
  public static CacheManager manager() { return runtime().manager(); }

  /**
   * Returns the configured persistent disk size available to the cache in MB.
   *
   * <p>The value is read from settings under {@code cacheDiskSize} on first use and then reused for
   * subsequent calls. If a value below 1GB is configured, this method applies a
   * minimum of 1GB and logs a warning.
   *
   * @return persistent disk size for cache storage in MB
   */
  public static long getMaxCacheDiskSizeMB() {
    // -1 marks "not read yet". The setting is read and clamped once, then reused by every later
    // call.
    long value = cacheDiskSizeMB;
    if (value == -1L) {
      synchronized (CacheProvider.class) {
        value = cacheDiskSizeMB;
        if (value == -1L) {
          value = GlobalSettings.getLong("cacheDiskSize", DEFAULT_CACHE_CAPACITY_MB);
          if (value < MIN_CACHE_CAPACITY_MB) {
            value = MIN_CACHE_CAPACITY_MB;
            LOGGER.warn("Disk space allocated for cache is too small, using minimum of {}MB instead.", MIN_CACHE_CAPACITY_MB);
          } else if (value > 16777216L) {
            LOGGER.warn("Disk space allocated for cache is probably too large!");
          }
          cacheDiskSizeMB = value;
        }
      }
    }
    return value;
  }

  /**
   * Returns the Ehcache statistics service.
   *
   * @return The Ehcache statistics service.
   * @throws IllegalStateException if the cache provider is shutting down
   */
  public static StatisticsService statisticsService() {
    return runtime().statistics();
  }

  /**
   * Returns statistics for the named cache.
   *
   * @param alias Cache alias.
   *
   * @return The cache statistics.
   */
  public static CacheStatistics cacheStatistics(String alias) {
    Objects.requireNonNull(alias);
    StatisticsService s = statisticsService();
    return s.getCacheStatistics(alias);
  }

  /**
   * Returns the configured cache names.
   *
   * @return The configured cache names.
   */
  public static Set<String> cacheNames() {
    return manager().getRuntimeConfiguration().getCacheConfigurations().keySet();
  }

  /**
   * Returns the number of entries in the given cache.
   *
   * @param alias The cache alias
   *
   * @return the number of entries
   */
  public static long entryCount(String alias) {
    // The count comes from asynchronous listeners rather than statistics, so it can briefly lag
    // behind the cache.
    return EntryCountListener.getCount(alias);
  }

  /**
   * Returns the requested cache or creates it once from the supplied specification.
   *
   * @param <K>  key type
   * @param <V>  value type
   * @param spec cache specification
   *
   * @return initialized cache
   */
  public static <K, V> Cache<K, V> getOrCreateCache(CacheSpec<K, V> spec) {
    Objects.requireNonNull(spec);
    CacheManager manager = manager();
    String alias = spec.name();
    Cache<K, V> existing = manager.getCache(alias, spec.keyType(), spec.valueType());
    if (existing != null) {
      return existing;
    }

    // The lock is per alias, so creating different caches does not block. The cache is looked up
    // again under the lock because another thread may have created it meanwhile.
    Object lock = lockFor(alias);
    synchronized (lock) {
      existing = manager.getCache(alias, spec.keyType(), spec.valueType());
      if (existing != null) {
        return existing;
      }

      long cacheDiskSize = getMaxCacheDiskSizeMB();
      // The spec's onDiskMb is sized against the default 16384 MB budget and scaled to the
      // configured one, rounding up. For example, 2048 MB in the spec with a 4096 MB budget gives
      // 2048 * 4096 / 16384 = 512 MB; very small spec values give 1 MB.
      long actualOnDiskMb = (spec.onDiskMb() * cacheDiskSize + DEFAULT_CACHE_CAPACITY_MB - 1) / DEFAULT_CACHE_CAPACITY_MB;
      LOGGER.debug("Cache {} will use {} MB of disk space", alias, actualOnDiskMb);

      // The version check runs before the cache is created, so stale persisted data is deleted
      // before Ehcache opens it. A missing or unreadable marker never counts as a mismatch.
      if (isStoreVersionMismatch(spec)) {
        LOGGER.info("Cache '{}' version mismatch detected; expected {}, found {}. Clearing persisted state before initialization.",
            alias, spec.version(), readStoredCacheVersion(alias));
        clearPersistedStateForVersionMismatch(alias);
      }

      try {
        Cache<K, V> cache = createCache(alias, buildPersistentConfig(spec, actualOnDiskMb));
        // The marker is written only after creation succeeds, so a failed start leaves no version
        // claiming the store is current.
        writeStoredCacheVersion(alias, spec.version());
        return cache;
      } catch (RuntimeException ex) {
        LOGGER.error("Persistent cache '{}' failed to initialize, falling back to in-memory cache", alias, ex);
        // The fallback first drops any half-registered cache under this alias and the version
        // marker. The in-memory cache that follows has no disk tier, so nothing stale is recorded
        // for the next start.
        try {
          manager.removeCache(alias);
        } catch (Exception ignored) {
        }
        deleteStoredCacheVersion(alias);
        return createCache(alias, buildFallbackConfig(spec));
      }
    }
  }

  private static <K, V> org.ehcache.config.CacheConfiguration<K, V> buildPersistentConfig(CacheSpec<K, V> spec, long actualOnDiskMb) {
    CacheConfigurationBuilder<K, V> builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(
        spec.keyType(),
        spec.valueType(),
        ResourcePoolsBuilder.newResourcePoolsBuilder()
            .heap(spec.onHeapEntries(), EntryUnit.ENTRIES)
            .disk(actualOnDiskMb, MemoryUnit.MB, true)
        )
        .withExpiry(spec.expiryPolicy());
    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }
    return builder.build();
  }

  private static <K, V> org.ehcache.config.CacheConfiguration<K, V> buildFallbackConfig(CacheSpec<K, V> spec) {
    // Heap only, with no disk pool, so this cache never reads or writes persisted state.
    CacheConfigurationBuilder<K, V> builder = CacheConfigurationBuilder.newCacheConfigurationBuilder(
        spec.keyType(),
        spec.valueType(),
        ResourcePoolsBuilder.newResourcePoolsBuilder()
            .heap(spec.onHeapEntries(), EntryUnit.ENTRIES)
    )
        .withExpiry(spec.expiryPolicy());
    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }
    return builder.build();
  }

  /**
   * Returns the metadata store associated with the cache alias, creating it on first access.
   *
   * @param name Cache alias.
   *
   * @return metadata store backing the cache, never {@code null}
   */
  static CacheMetadataStore<Object> ensureCacheMetadataStore(String name) {
    Objects.requireNonNull(name);
    // computeIfAbsent yields one store per alias even under concurrent calls. The cast is
    // unchecked because stores of any type share one map.
    return (CacheMetadataStore<Object>) METADATA_STORES
        .computeIfAbsent(name, k -> new CacheMetadataStore<>(MAX_METADATA_ENTRIES));
  }

  /**
   * Returns the metadata store for the given cache alias.
   *
   * @param name Cache alias.
   * @return optional metadata store
   */
  public static @Nullable CacheMetadataStore<Object> getCacheMetadataStore(String name) {
    Objects.requireNonNull(name);
    // Returns null when no store has been created for this alias yet; unlike
    // ensureCacheMetadataStore, nothing is created here.
    return (CacheMetadataStore<Object>) METADATA_STORES.get(name);
  }

  /**
   * Returns the configured expiry policy for a named cache, if present.
   *
   * @param name cache alias
   * @return optional expiry policy for the cache
   */
  public static @Nullable ExpiryPolicy<Object, Object> getExpiryPolicy(String name) {
    Objects.requireNonNull(name);
    CacheManager manager = manager();
    org.ehcache.config.CacheConfiguration<?, ?> config = manager.getRuntimeConfiguration().getCacheConfigurations().get(name);
    // Null when no cache with this alias is configured.
    if (config == null) return null;
    return (ExpiryPolicy<Object, Object>) config.getExpiryPolicy();
  }

  /**
   * Clears all entries from the named cache.
   *
   * @param name cache alias
   *
   * @return {@code true} if the cache existed and was cleared, {@code false} if it did not
   */
  public static synchronized boolean clearCache(String name) {
    RawCache raw = getRawCache(name);
    if (raw == null) return false;
    // clear() does not fire removal events, so the counter and metadata are reset by hand. This
    // synchronizes on the same class lock as runtime() and shutdown.
    raw.cache().clear();
    // Reset the tracked entry count after clearing.
    EntryCountListener.setCount(name, 0L);
    ensureCacheMetadataStore(name).clear();
    return true;
  }

  /**
   * Returns a raw cache handle for the provided name without creating cache-specific code paths.
   *
   * @param name cache alias
   *
   * @return optional raw cache details
   */
  public static @Nullable RawCache getRawCache(String name) {
    Objects.requireNonNull(name);
    CacheManager manager = manager();
    org.ehcache.config.CacheConfiguration<?, ?> config = manager.getRuntimeConfiguration().getCacheConfigurations().get(name);
    if (config == null) return null;
    Class<?> keyType = config.getKeyType();
    Class<?> valueType = config.getValueType();
    // The lookup uses the configured types, so the typed getCache call matches the registered
    // cache.
    Cache<?, ?> cache = manager.getCache(name, keyType, valueType);
    if (cache == null) return null;
    @SuppressWarnings("unchecked")
    Cache<Object, Object> c = (Cache<Object, Object>) cache;
    return new RawCache(c, keyType, valueType);
  }

  /**
   * Returns the persistence directory used by the cache runtime.
   *
   * @return persistence directory path
   */
  public static Path getPersistenceDirectory() {
    return Path.of(Settings.getContextPath(), "WEB-INF", "state", "cache", "ehcache");
  }

  /**
   * Shuts down the cache runtime and releases shared resources.
   */
  public static void shutdown() {
    try {
      StringBuilder onheap = new StringBuilder();
      long total = 0;
      for (String name : cacheNames()) {
        // Clear the lockout caches
        if ("account-lockout".equals(name) ||
            "authenticator-lockout".equals(name) ||
            "reset-password-lockout".equals(name)) {
          LOGGER.info("Clearing cache: {}", name);
          clearCache(name);
        } else {
          // Show the heap stats for the other caches
          CacheStatistics stats = CacheProvider.cacheStatistics(name);
          // The tier may be absent, for example when no on-heap statistics exist for the cache;
          // such caches add nothing to the total.
          TierStatistics tier = stats.getTierStatistics().get("OnHeap");
          if (tier != null) {
            long mappings = tier.getMappings();
            total += mappings;
            if (mappings >= 500) {
              onheap.append(name).append(": ").append(tier.getMappings()).append(", ");
            }
          }
        }
      }
      LOGGER.info("Total OnHeap entries: {}", total);
      if (!onheap.isEmpty()) {
        LOGGER.info("Caches with >=500 OnHeap entries: {}", onheap);
      }

      // Shutdown the cache provider
      CacheRuntime s;
      // The flag is raised and the runtime detached under the class lock, so runtime() cannot
      // build a new runtime mid-shutdown. The manager is closed outside the lock.
      synchronized (CacheProvider.class) {
        shuttingDown = true;
        s = runtime;
        runtime = null;
      }

      if (s != null) {
        CacheManager mgr = s.manager();
        if (mgr.getStatus() == Status.AVAILABLE) {
          long before = System.currentTimeMillis();
          LOGGER.info("Closing Ehcache manager...");
          mgr.close();
          LOGGER.info("Ehcache manager closed in {} ms", System.currentTimeMillis() - before);
        }
      }
    } finally {
      METADATA_STORES.clear();
      CACHE_CREATION_LOCKS.clear();
      CacheMetadataStore.shutdown();
      synchronized (CacheProvider.class) {
        shuttingDown = false;
      }
    }
  }

  /**
   * Returns a cache-specific lock object for synchronized cache creation.
   *
   * @param alias cache alias
   * @return cache creation lock
   */
  private static Object lockFor(String alias) {
    return CACHE_CREATION_LOCKS.computeIfAbsent(alias, k -> new Object());
  }

  /**
   * Builds and initializes the Ehcache runtime.
   *
   * @return initialized Ehcache runtime
   */
  private static CacheRuntime buildCacheRuntime() {
    Path root = getPersistenceDirectory();
    // The builder is used only to produce a configuration with the persistence root. The manager
    // is built directly so the same statistics service instance can be kept in the runtime record.
    Configuration configuration = CacheManagerBuilder.newCacheManagerBuilder()
      .with(CacheManagerBuilder.persistence(root.toFile()))
    .build(false)
    .getRuntimeConfiguration();
    DefaultStatisticsService service = new DefaultStatisticsService();
    CacheManager manager = new EhcacheManager(configuration, List.of(service));
    manager.init();
    try {
      Files.createDirectories(getCacheVersionsDirectory());
      // The versions directory is created first; the writability check applies to the persistence
      // root itself.
      if (!Files.isWritable(root)) {
        manager.close();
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
   * Creates a cache and attaches runtime listeners/metadata.
   *
   * @param name   cache alias
   * @param config cache configuration
   *
   * @param <K>    key type
   * @param <V>    value type
   *
   * @return initialized cache
   */
  private static <K, V> Cache<K, V> createCache(String name, CacheConfiguration<K, V> config) {
    CacheManager manager = manager();
    try {
      return initializeCache(manager, name, config, statisticsService());
    } catch (Exception ex) {
      // Only failures that look like incompatible persisted data are retried. Any other failure
      // propagates unchanged, and getOrCreateCache then falls back to heap only.
      if (!looksLikeIncompatiblePersistedStore(ex)) throw ex;
      LOGGER.warn("Persistent cache '{}' failed to initialize, will attempt clean up due to {}", name, getRootCause(ex).getMessage());
      // Cleanup order: deregister the cache, delete its disk directory, drop the version marker,
      // then retry exactly once. A second failure propagates to the caller.
      try {
        LOGGER.warn("Removing cache '{}' before clean up", name);
        manager.removeCache(name);
      } catch (Exception ignore) {
        LOGGER.warn("Failed to remove cache '{}' from manager before cleanup", name, ignore);
      }
      try {
        LOGGER.warn("Attempting to delete persisted data for cache '{}'...", name);
        deletePersistedCacheDirectory(name);
      } catch (Exception ignore) {
        LOGGER.warn("Failed to delete persisted data for cache '{}'", name, ignore);
      }
      deleteStoredCacheVersion(name);
      return initializeCache(manager, name, config, statisticsService());
    }
  }

  private static <K, V> Cache<K, V> initializeCache(CacheManager manager,
                                                    String alias,
                                                    CacheConfiguration<K, V> config,
                                                    StatisticsService statistics) {
      Cache<K, V> cache = manager.createCache(alias, config);
      // The counter is attached before metadata and is seeded from statistics right after
      // creation.
      attachCounter(alias, cache, config, statistics);
      attachMetadata(alias, cache);
      return cache;
  }

  /**
   * Returns the deepest non-null throwable cause.
   *
   * @param ex exception chain
   * @return root cause throwable
   */
  private static Throwable getRootCause(Throwable ex) {
    Throwable cur = ex;
    while (cur.getCause() != null) cur = cur.getCause();
    return cur;
  }

  /**
   * Checks whether stored cache-version metadata exists and differs from the requested specification version.
   *
   * @param spec cache specification with expected version
   * @return {@code true} if a version mismatch is detected
   */
  private static boolean isStoreVersionMismatch(CacheSpec<?, ?> spec) {
    Integer stored = readStoredCacheVersion(spec.name());
    // The Integer is unboxed here, so this compares numbers, not references.
    return stored != null && stored != spec.version();
  }

  /**
   * Clears all persisted artifacts associated with a cache alias after version mismatch detection.
   *
   * @param alias cache alias
   */
  private static void clearPersistedStateForVersionMismatch(String alias) {
    try {
      manager().removeCache(alias);
    } catch (Exception ex) {
      LOGGER.debug("Failed to remove cache '{}' before version cleanup", alias, ex);
    }
    EntryCountListener.setCount(alias, 0L);
    CacheMetadataStore<Object> metadata = getCacheMetadataStore(alias);
    if (metadata != null) {
      metadata.clear();
    }
    // The version marker is deleted even if directory deletion throws, so a mismatch is not
    // re-detected against a half-deleted store.
    try {
      deletePersistedCacheDirectory(alias);
    } finally {
      deleteStoredCacheVersion(alias);
    }
  }

  /**
   * Returns the directory containing cache version marker files.
   *
   * @return versions directory path
   */
  private static Path getCacheVersionsDirectory() {
    return getPersistenceDirectory().resolve(CACHE_VERSIONS_DIRECTORY);
  }

  /**
   * Returns the marker file path used to store a cache version for an alias.
   *
   * @param alias cache alias
   * @return version marker file path
   */
  private static Path getCacheVersionFile(String alias) {
    // The alias is used verbatim as the file name.
    return getCacheVersionsDirectory().resolve(alias + ".version");
  }

  /**
   * Reads a previously persisted cache version for an alias.
   *
   * @param alias cache alias
   * @return stored version, or {@code null} when no version metadata is available
   */
  private static @Nullable Integer readStoredCacheVersion(String alias) {
    Path versionFile = getCacheVersionFile(alias);
    if (!Files.isRegularFile(versionFile)) {
      return null;
    }
    try {
      // Surrounding whitespace is ignored. Empty or non-numeric content counts as no stored
      // version, while an I/O failure propagates.
      String content = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
      if (content.isEmpty()) {
        return null;
      }
      return Integer.valueOf(content);
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException("Failed to read cache version for '" + alias + "'", ex);
    } catch (NumberFormatException ex) {
      LOGGER.warn("Invalid cache version file for '{}' at '{}'; treating as missing", alias, versionFile);
      return null;
    }
  }

  /**
   * Persists the expected cache version for an alias.
   *
   * @param alias cache alias
   * @param version expected cache version
   */
  private static void writeStoredCacheVersion(String alias, int version) {
    Path dir = getCacheVersionsDirectory();
    Path file = getCacheVersionFile(alias);
    // The version is written to a temp file and atomically moved into place, so a reader never
    // sees a partially written marker. The finally block removes the temp file only if the move
    // did not happen.
    Path temp = dir.resolve(alias + ".version.tmp");
    try {
      Files.createDirectories(dir);
      Files.writeString(temp, Integer.toString(version), StandardCharsets.UTF_8);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException("Failed to write cache version for '" + alias + "'", ex);
    } finally {
      try {
        Files.deleteIfExists(temp);
      } catch (IOException ignore) {
        // Best effort cleanup for temporary file.
      }
    }
  }

  /**
   * Deletes the persisted version marker for a cache alias.
   *
   * @param alias cache alias
   */
  private static void deleteStoredCacheVersion(String alias) {
    Path file = getCacheVersionFile(alias);
    try {
      Files.deleteIfExists(file);
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException("Failed to delete cache version for '" + alias + "'", ex);
    }
  }

  /**
   * Deletes persisted data for a given named cache.
   *
   * <p>This scans {@code <root>/file} under the configured persistence root and deletes only
   * directories whose name starts with {@code {alias}_}.</p>
   *
   * @param alias cache alias
   */
  private static void deletePersistedCacheDirectory(String alias) {
    // The root comes from the live manager configuration; persisted cache directories sit under
    // its "file" subdirectory and are named with the alias followed by an underscore.
    Path root = resolvePersistenceDirectory(manager().getRuntimeConfiguration());
    if (root == null || !Files.isDirectory(root)) {
      LOGGER.warn("No persistence root configured; skipping persisted cleanup for cache '{}'", alias);
      return;
    }
    String prefix = alias + "_";
    boolean deletedAny = false;
    try (Stream<Path> children = Files.list(root.resolve("file"))) {
      // The listing is collected first so directories are deleted after the listing stream has
      // been read.
      for (Path candidate : children.toList()) {
        if (!Files.isDirectory(candidate)) continue;
        String fileName = candidate.getFileName().toString();
        if (fileName.startsWith(prefix)) {
          LOGGER.warn("Deleting persisted data for cache '{}' at '{}'", alias, candidate);
          wipeDirectory(candidate);
          deletedAny = true;
        }
      }
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException("Failed to inspect persistence root for cache '" + alias + "': " + root, ex);
    }
    if (!deletedAny) {
      LOGGER.debug("No persisted directory found for cache '{}' under '{}' with prefix '{}'", alias, root, prefix);
    }
  }

  /**
   * Attaches metadata lifecycle listeners to a cache.
   *
   * @param alias cache alias
   * @param cache initialized cache
   * @param <K>   key type
   * @param <V>   value type
   */
  private static <K, V> void attachMetadata(String alias, Cache<K, V> cache) {
    CacheMetadataStore<Object> metadataStore = ensureCacheMetadataStore(alias);
    // Events are unordered and asynchronous, so metadata may briefly lag behind cache contents.
    cache.getRuntimeConfiguration().registerCacheEventListener(
        new MetadataLifecycleListener<>(metadataStore),
        EventOrdering.UNORDERED,
        EventFiring.ASYNCHRONOUS,
        EventType.CREATED,
        EventType.UPDATED,
        EventType.REMOVED,
        EventType.EXPIRED,
        EventType.EVICTED
    );
  }


  /**
   * Attaches entry-count listeners and initializes a persisted-cache count snapshot when supported.
   *
   * @param alias cache alias
   * @param cache initialized cache
   * @param cfg configured cache definition
   * @param statistics Ehcache statistics service
   * @param <K> key type
   * @param <V> value type
   */
  private static <K, V> void attachCounter(String alias,
                                           Cache<K, V> cache,
                                           CacheConfiguration<K, V> cfg,
                                           StatisticsService statistics) {
    // UPDATED is not registered because replacing a value does not change the entry count.
    EntryCountListener<Object, Object> countListener = new EntryCountListener<>(alias);
    @SuppressWarnings("unchecked")
    Cache<Object, Object> rawCache = (Cache<Object, Object>) cache;
    rawCache.getRuntimeConfiguration().registerCacheEventListener(
      countListener,
      EventOrdering.UNORDERED,
      EventFiring.ASYNCHRONOUS,
      EventType.CREATED,
      EventType.REMOVED,
      EventType.EXPIRED,
      EventType.EVICTED
    );
    long initialCount = 0L;
    // Only caches with a persistable pool start with a non-zero count, because entries on disk
    // survive a restart. A heap-only cache always starts at 0.
    if (cfg.getResourcePools().getResourceTypeSet().stream().anyMatch(ResourceType::isPersistable)) {
      for (TierStatistics tier : statistics.getCacheStatistics(alias).getTierStatistics().values()) {
        initialCount += tier.getMappings();
      }
    }
    EntryCountListener.setCount(alias, initialCount);
  }

  /**
   * Detects failures likely caused by Java serialization drift or incompatible persisted cache data.
   *
   * @param t throwable to inspect
   * @return true when the retry/delete fallback strategy should be applied
   */
  private static boolean looksLikeIncompatiblePersistedStore(Throwable t) {
    // The whole cause chain is checked, because Ehcache may wrap the serialization or key-type
    // error at any depth.
    for (Throwable cur = t; cur != null; cur = cur.getCause()) {
      if (cur instanceof StateTransitionException || cur instanceof IllegalStateException) {
        String msg = cur.getMessage();
        // A key-type mismatch is recognised only by Ehcache's message text; other state errors are
        // not treated as incompatible data.
        if (msg != null && msg.contains("Persisted key type") && msg.contains("is not the same as the configured key type")) {
          return true;
        }
      }
      if (cur instanceof InvalidClassException || cur instanceof StreamCorruptedException || cur instanceof ClassNotFoundException) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves the persistence root used by the active service configuration.
   *
   * @param configuration runtime configuration
   * @return persistence root or {@code null} when persistence is not configured
   */
  private static @Nullable Path resolvePersistenceDirectory(Configuration configuration) {
    for (ServiceCreationConfiguration<?, ?> svc : configuration.getServiceCreationConfigurations()) {
      if (svc instanceof DefaultPersistenceConfiguration pc) {
        return pc.getRootDirectory().toPath();
      }
    }
    return null;
  }

  /**
   * Recursively deletes a directory and all of its children.
   *
   * @param dir directory to delete
   */
  private static void wipeDirectory(Path dir) {
    if (!Files.exists(dir)) return;
    try (Stream<Path> stream = Files.walk(dir)) {
      // Reverse order visits children before their parents, so each directory is empty by the time
      // it is deleted.
      stream.sorted(Comparator.reverseOrder()).forEach(path -> {
        try {
          Files.deleteIfExists(path);
        } catch (IOException ex) {
          throw new java.io.UncheckedIOException("Failed to delete persisted cache path: " + path, ex);
        }
      });
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException("Failed to wipe persisted cache directory: " + dir, ex);
    }
  }

}
