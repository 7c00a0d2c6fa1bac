/*
 * Health check over the logs root folder. For each LogFolder that exists, execute reports its size
 * and number of archive days. It flags three problems per folder: yesterday's archives far above
 * the median of the seven days before, interrupted compressions still present, and archives older
 * than their retention plus one day. It then reads the free space on the root's volume; below the
 * fail thresholds it fails at once, while low space or any folder problem gives a warning, and
 * anything else passes. The root, the current day and the retention source are injected, so tests
 * can fix them.
 */
package com.obvavik.base.logback;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * A health check evaluating the storage used by the logs, and whether the logging looks healthy.
 *
 * <p>Yesterday's logs are compared to the median of the previous week: a day weighing multiple
 * times more usually means that something started logging intensely (and should be checked in the
 * general log). Lingering interrupted compressions and archives older than their retention are
 * signs that the automatic maintenance is failing.
 *
 * <p>The disk level only looks at the volume where the logs live.
 */
public final class LogStorageCheck implements HealthCheckAction {

  public static final String ID = "log-storage";

  /**
   * Disk thresholds: free space under 256 MB or under 1% fails, and under 1024 MB or under 10%
   * warns; either test alone is enough to trigger.
   */
  static final long FAIL_FREE_MB = 256;
  static final int FAIL_FREE_PERCENT = 1;
  static final long WARN_FREE_MB = 1024;
  static final int WARN_FREE_PERCENT = 10;
  /**
   * Growth is flagged when yesterday's archives exceed both 50 MB and five times the median of the
   * seven days before it.
   */
  static final int GROWTH_FACTOR = 5;
  static final int GROWTH_DAYS = 7;
  static final long GROWTH_MIN_MB = 50;

  /**
   * Multiplied with the long thresholds, so the products stay in long arithmetic.
   */
  private static final long MB = 1024 * 1024;

  private final File logs;
  private final LocalDate today;
  private final ToIntFunction<LogFolder> retention;

  /**
   * today and retention are fixed for the life of the instance; fromSettings captures the current
   * day at creation, so an instance kept past midnight still compares against the earlier day.
   */
  LogStorageCheck(File logs, LocalDate today, ToIntFunction<LogFolder> retention) {
    this.logs = logs;
    this.today = today;
    this.retention = retention;
  }

  public static LogStorageCheck fromSettings() {
    return new LogStorageCheck(Location.getFolder(), LocalDate.now(), LogFolder::retentionDays);
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Log storage";
  }

  @Override
  public String category() {
    return "logs";
  }

  @Override
  public String target() {
    return "logs";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // An unreadable root fails before any folder is examined, and the result has no details.
    if (!logs.isDirectory() || !logs.canRead()) {
      return fail(HealthLevel.STANDARD, "The logs folder cannot be read")
          .withRemediation("Check that the logs folder exists and is readable: "
              + logs.getAbsolutePath());
    }
    List<HealthDetail> details = new ArrayList<>();
    List<String> issues = new ArrayList<>();
    long total = 0;
    for (LogFolder folder : LogFolder.values()) {
      // Folders that don't exist are skipped without a detail; size counts only the files directly
      // inside each folder.
      File directory = folder.directory(logs);
      if (!directory.isDirectory()) continue;
      long size = size(directory);
      total += size;
      SortedMap<LocalDate, List<File>> archives =
          LogArchives.getArchivesByDate(directory, folder.logFileName());
      details.add(HealthDetail.of(
          format(size) + " in " + archives.size() + " days of archives", folder.folderName()));
      // a day weighing multiples of the previous ones: unusual logging
      long yesterday = bytes(archives.get(this.today.minusDays(1)));
      List<Long> previous = new ArrayList<>();
      // i from 2 to GROWTH_DAYS + 1 covers the seven days before yesterday.
      for (int i = 2; i <= GROWTH_DAYS + 1; i++) {
        List<File> files = archives.get(this.today.minusDays(i));
        if (files != null) previous.add(bytes(files));
      }
      long median = median(previous);
      // Example: previous days of 10, 20, 30 and 40 MB give a median of 25 MB, so yesterday must
      // exceed 125 MB (and 50 MB); with no earlier days, nothing is flagged however large
      // yesterday is.
      if (!previous.isEmpty() && yesterday > GROWTH_MIN_MB * MB && yesterday > median * GROWTH_FACTOR) {
        details.add(HealthDetail.of(
            "Grew " + format(yesterday) + " yesterday, usually " + format(median), folder.folderName()));
        issues.add(folder.folderName() + " logs grew unusually");
      }
      // a lingering interrupted compression
      List<File> stale = LogArchives.getInterruptedCompressions(directory);
      if (!stale.isEmpty()) {
        for (File file : stale) details.add(HealthDetail.of("Compression interrupted: " + file.getName(), folder.folderName()));
        issues.add("compression interrupted in " + folder.folderName() + " logs");
      }
      // archives older than the retention (which should have been deleted)
      int days = this.retention.applyAsInt(folder);
      // One day more lenient than deleteExpiredArchives: with 7 days and today D, deletion removes
      // D-8 and older, while only D-9 and older are flagged here, so an archive that has only just
      // become due is not reported.
      SortedMap<LocalDate, List<File>> expired = archives.headMap(this.today.minusDays(days + 1));
      if (!expired.isEmpty()) {
        details.add(HealthDetail.of(expired.size() + " days of archives older than " + days
            + " days, since " + expired.firstKey(), folder.folderName()));
        issues.add(folder.folderName() + " archives not deleted");
      }
    }
    long free = logs.getUsableSpace();
    long volume = logs.getTotalSpace();
    // Percentage rounded down by integer division, e.g. 5 GB free on a 200 GB volume gives 2; a
    // volume reporting a total of 0 is treated as 100% free.
    long percent = volume > 0 ? free * 100 / volume : 100;
    String usage = "Logs use " + format(total) + ", " + format(free) + " (" + percent
        + "%) free on their volume";
    // Failing returns before the folder issues are used, so in that case they appear only through
    // the details.
    if (free < FAIL_FREE_MB * MB || percent < FAIL_FREE_PERCENT) {
      return fail(HealthLevel.STANDARD, usage)
          .withRemediation("Free up disk space on the volume of the logs folder, or lower the log"
              + " history (logsDefaultHistory, logsAccessHistory, logsGeneralHistory) in global.properties"
              + " and reload the server properties.")
          .withDetails(details);
    }
    // Inserted at the front so that low disk space leads the list of issues in the message.
    if (free < WARN_FREE_MB * MB || percent < WARN_FREE_PERCENT) issues.add(0, "low disk space");
    if (!issues.isEmpty()) {
      return warn(HealthLevel.STANDARD, usage + ": " + String.join(", ", issues))
          .withRemediation("Check the general log for errors and unusual activity. Expired archives are"
              + " deleted after each rollover and every night at 2:30, when interrupted compressions are"
              + " also recovered; if they remain, check that ObvaVik can write to the logs folder.")
          .withDetails(details);
    }
    return pass(HealthLevel.STANDARD, usage).withDetails(details);
  }

  private static long size(File directory) {
    File[] files = directory.listFiles(File::isFile);
    return files != null ? Arrays.stream(files).mapToLong(File::length).sum() : 0;
  }

  private static long bytes(@Nullable List<File> files) {
    return files != null ? files.stream().mapToLong(File::length).sum() : 0;
  }

  /**
   * Sorts a copy in natural order; with an even count the two middle values are averaged by
   * integer division, and an empty list gives 0.
   */
  private static long median(List<Long> values) {
    if (values.isEmpty()) return 0;
    List<Long> sorted = new ArrayList<>(values);
    sorted.sort(null);
    int n = sorted.size();
    return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
  }

  static String format(long bytes) {
    // Below 1 MB sizes show as rounded KB, but never 0KB for a non-zero size: 500 bytes gives 1KB
    // and 1536 gives 2KB. Below 1 GB they show as rounded MB, and above that as GB with one
    // decimal in the default locale.
    if (bytes < MB) return Math.max(bytes > 0 ? 1 : 0, Math.round(bytes / 1024.0)) + "KB";
    if (bytes < 1024 * MB) return Math.round(bytes / (double) MB) + "MB";
    return String.format("%.1fGB", bytes / (double) (1024 * MB));
  }

}
