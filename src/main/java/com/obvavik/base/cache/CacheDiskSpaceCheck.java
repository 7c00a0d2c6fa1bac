/*
 * Decides whether the disk volume holding the cache persistence directory has room for the caches
 * to grow to their configured maximum size, and runs only at standard level. execute gathers three
 * figures in megabytes: what the cache tiers report allocating, the total size of regular files
 * under the persistence directory, and the usable space on that partition. The file total plus
 * usable space is compared with the configured maximum. Pass and fail results both carry a
 * per-cache list of disk-tier allocation. Any exception becomes a failure with a remediation. The
 * two format helpers turn byte and megabyte counts into short KB, MB or GB text.
 */
package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;

/**
 * A health check that checks whether there is enough disk space for the caches to grow
 * up to their configured maximum size.
 *
 * <p>The disk usage by individual cache is also reported in the details.
 *
 * @see CacheProvider
 */
public final class CacheDiskSpaceCheck implements HealthCheckAction {

  @Override
  public String id() { return "cache-disk-space"; }

  @Override
  public String title() { return "Cache disk space"; }

  @Override
  public String category() { return "cache"; }

  @Override
  public String target() { return "cache"; }

  @Override
  public HealthLevel maximumLevel() { return HealthLevel.STANDARD; }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // At basic level the check skips without touching the caches or the disk, and the skip is
    // recorded at BASIC rather than STANDARD.
    if (level == HealthLevel.BASIC)
      return skip(HealthLevel.BASIC, "Disk space check is not performed for basic health level");
    try {
      // Only shown in the message; it plays no part in the pass or fail decision.
      long used = reportedUsedDiskSpaceMB(); // could be more or less than actual usage, depending on the environment
      long actual = actuallyUsedDiskSpaceMB();
      long max = CacheProvider.getMaxCacheDiskSizeMB();
      // This is free space for the whole partition, so other software writing to the same volume
      // shrinks it between runs.
      long free = usableDiskSpaceMB();
      // free space plus what the caches already use
      long available = free + actual;
      List<HealthDetail> details = diskUsageByCache();
      // The comparison is strict: with 300MB free, 200MB already used and a 500MB maximum,
      // available is exactly 500 and the check fails.
      if (available > max)
        return pass(HealthLevel.STANDARD, "Using " + format(actual) + " (reported " + format(used) +
            ") of " + format(max) + " disk space with " + format(free) + " available disk space remaining")
            .withDetails(details);
      return fail(HealthLevel.STANDARD, "Using " + format(actual) + " (reported " + format(used) + ") of " + format(max) +
          " disk space but only " + format(free) + " available disk space remaining")
          .withRemediation("The caches can grow up to " + format(max) + " but there is not " +
              "enough disk space left. Free up disk space on the volume holding " +
              "WEB-INF/state/cache, or lower 'cacheDiskSize' in global.properties (in megabytes), " +
              "then restart ObvaVik.")
          .withDetails(details);
    } catch (Exception ex) {
      // Reached by an IOException from walking the directory or any runtime error from the cache
      // provider; this failure carries no per-cache details.
      return fail(HealthLevel.STANDARD, "Unable to check disk space: " + ex.getMessage())
          .withRemediation("Check that ObvaVik can read the cache directory: " + CacheProvider.getPersistenceDirectory());
    }
  }

  /**
   * Reads only the tier named "Disk" for each cache and leaves out caches without one or with
   * nothing allocated. The list is sorted by allocated bytes, largest first, with ties ordered by
   * cache name. For a=5MB, b=5MB and c=10MB the order is c, a, b. Each detail uses the cache name
   * as its target.
   */
  private List<HealthDetail> diskUsageByCache() {
    StatisticsService statistics = CacheProvider.statisticsService();
    Map<String, Long> sizes = new HashMap<>();
    for (String name : CacheProvider.cacheNames()) {
      TierStatistics disk = statistics.getCacheStatistics(name).getTierStatistics().get("Disk");
      if (disk != null && disk.getAllocatedByteSize() > 0) {
        sizes.put(name, disk.getAllocatedByteSize());
      }
    }
    return sizes.entrySet().stream()
        .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
            .thenComparing(Map.Entry.comparingByKey()))
        .map(e -> HealthDetail.of(formatBytes(e.getValue()) + " allocated on disk", e.getKey())).toList();
  }

  /**
   * How much disk space the caches say they are using.
   *
   * <p>This could be less or more than they are really using.
   *
   * @return the disk space used in megabytes as reported by the caches.
   */
  private long reportedUsedDiskSpaceMB() {
    StatisticsService statistics = CacheProvider.statisticsService();
    long totalUsed = 0;
    for (String name : CacheProvider.cacheNames()) {
      CacheStatistics cacheStatistics = statistics.getCacheStatistics(name);
      Map<String, TierStatistics> tierStatistics = cacheStatistics.getTierStatistics();
      for (Map.Entry<String, TierStatistics> tier : tierStatistics.entrySet()) {
        TierStatistics stats = tier.getValue();
        // Every tier is added, not only the disk tier, so memory tiers count toward this figure
        // too.
        totalUsed += stats.getAllocatedByteSize();
      }
    }
    // Integer division truncates, so less than one megabyte in total reports 0.
    return totalUsed / (1024 * 1024);
  }

  /**
   * How much disk space the files in the cache directory are actually using.
   *
   * @return the disk space used in megabytes as reported by the file system.
   *
   * @throws IOException if the cache directory cannot be read
   */
  private long actuallyUsedDiskSpaceMB() throws IOException {
    Path root = CacheProvider.getPersistenceDirectory();

    // If cache directory not there, that means ObvaVik is not using any space.
    if (!Files.exists(root)) return 0;

    long totalBytes;
    // try-with-resources closes the stream, which releases the open directory handles Files.walk
    // holds.
    try (Stream<Path> paths = Files.walk(root)) {
      totalBytes = paths
        .filter(Files::isRegularFile)
        .mapToLong(this::safeFileSize)
        .sum();
    }
    return totalBytes / (1024 * 1024);
  }

  /**
   * A file that vanishes or cannot be read between the walk and the size call counts as zero bytes
   * instead of aborting the whole sum.
   */
  private long safeFileSize(Path path) {
    try {
      return Files.size(path);
    } catch (IOException ex) {
      return 0L;
    }
  }

  /**
   * How much free disk space is available in the cache directory's partition.
   *
   * <p>Important: this is the entire partition free space, which may also be used by other software.
   *
   * @return the available space on the disk in megabytes
   */
  private long usableDiskSpaceMB() {
    Path dir = CacheProvider.getPersistenceDirectory().toAbsolutePath();
    while (dir != null && !Files.exists(dir)) dir = dir.getParent();
    if (dir == null) return 0;
    return dir.toFile().getUsableSpace() / (1024 * 1024);
  }

  private String formatBytes(long bytes) {
    if (bytes < 1024 * 1024) {
      // Sizes under one megabyte are shown as rounded kilobytes, never below 1KB. For example, 300
      // bytes rounds to 0 and shows as 1KB, and 600000 bytes shows as 586KB.
      return Math.max(1, Math.round(bytes / 1024.0)) + "KB";
    }
    // Larger sizes are truncated to whole megabytes and passed on to format.
    return format(bytes / (1024 * 1024));
  }

  /**
   * Takes megabytes. Under 1024 the result is a plain MB count. Above that it gives gigabytes,
   * with no decimal when rounding to one decimal lands on the integer part. For example, 2090 is
   * 2.04 and shows as 2GB, while 1536 is 1.5 and shows as 1.5GB.
   */
  private String format(long size) {
    if (size < 1024) {
      return String.format("%dMB", size);
    }
    double gb = size / 1024.0;
    double rounded = Math.round(gb * 10) / 10.0;
    return (rounded == Math.floor(gb))
        ? String.format("%.0fGB", gb)
        : String.format("%.1fGB", gb);
  }

}
