/*
 * Enforces log retention on disk for each log folder. applyAll goes through every LogFolder whose
 * directory exists and runs two steps on it. First it deletes the partial .gz files left by
 * interrupted compressions, then it deletes archives dated before the folder's retention window.
 * Both steps get their file lists from LogArchives. When one file cannot be deleted, both steps
 * log it and continue rather than throw. Each step can also be called on its own, and the deletion
 * step takes the current day as a parameter.
 */
package com.obvavik.base.logback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the configured log retention policy.
 *
 * <p>Expired compressed logs are deleted and the incomplete archives left by interrupted
 * compressions are cleaned up.
 *
 * <p>Retention is expressed in days.
 *
 * @see LogArchives#getInterruptedCompressions(java.io.File)
 */
public final class LogRetention {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogRetention.class);

  private LogRetention() {}

  /**
   * Applies the log retention policy to all of the log folders.
   *
   * <p>Interrupted compressions are recovered and expired logs (archives older than the configured
   * retention of their log folder) are deleted for every folder.
   */
  public static void applyAll() {
    // Read once, so every folder is judged against the same day even if the loop runs past
    // midnight.
    LocalDate today = LocalDate.now();
    for (final LogFolder folder : LogFolder.values()) {
      final File directory = folder.directory();
      if (directory.isDirectory()) {
        // A RuntimeException from either step is logged and the loop moves on to the next folder;
        // IOExceptions on single files are already handled inside the steps.
        try {
          recoverInterruptedCompressions(directory, folder.logFileName());
          deleteExpiredArchives(directory, folder.logFileName(), folder.retentionDays(), today);
        } catch (RuntimeException ex) {
          LOGGER.error("Unable to apply retention to {} logs", folder.folderName(), ex);
        }
      }
    }
  }

  /**
   * Deletes expired compressed archives, keeping the requested number of days of logs.
   *
   * <p>Archives older than {@code retentionDays} days (before the current day) are deleted. Files
   * that cannot be deleted are logged and skipped.
   *
   * @param directory     the folder containing the logs (e.g., /logs/emails)
   * @param logFileName   the log file name (e.g., emails.xlog)
   * @param retentionDays the number of days of logs to keep (must be >= 1)
   * @param today         the current day (a parameter to allow testing)
   *
   * @return the number of archives that were deleted
   *
   * @throws IllegalArgumentException if the retention is below one day
   */
  public static int deleteExpiredArchives(File directory, String logFileName, int retentionDays,
      LocalDate today) {
    if (retentionDays < 1) throw new IllegalArgumentException("Retention must be at least one day");
    // Archives dated strictly before this day are expired: with retentionDays 7 and today D,
    // oldestKept is D-7 and headMap excludes it, so the seven days D-7 to D-1 are kept.
    LocalDate oldestKept = today.minusDays(retentionDays);
    SortedMap<LocalDate, List<File>> expired =
        LogArchives.getArchivesByDate(directory, logFileName).headMap(oldestKept);
    // Returning early also skips the summary log, whose firstKey and lastKey calls need a
    // non-empty map.
    if (expired.isEmpty()) return 0;
    int deleted = 0;
    long bytes = 0;
    for (List<File> files : expired.values()) {
      for (File file : files) {
        // The size is read before the delete, because File.length reports 0 once the file is gone.
        long size = file.length();
        try {
          Files.deleteIfExists(file.toPath());
          deleted++;
          bytes += size;
          LOGGER.debug("Deleted expired log archive {}", file.getName());
        } catch (IOException ex) {
          LOGGER.warn("Unable to delete expired log archive {}", file.getName(), ex);
        }
      }
    }
    // bytes / 1024 is integer division, so less than 1024 bytes shows as 0 KB; the range printed
    // is the span of archive days in the expired map.
    LOGGER.info("Deleted {} {} log archives ({} KB) from {} to {}, older than {} days",
        deleted, directory.getName(), bytes / 1024, expired.firstKey(), expired.lastKey(), retentionDays);
    return deleted;
  }

  /**
   * Deletes the incomplete archives left by interrupted compressions.
   *
   * @param directory   the folder containing the logs (e.g., /logs/emails)
   * @param logFileName the log file name (e.g., emails.xlog)
   *
   * @return the number of interrupted compressions recovered
   */
  public static int recoverInterruptedCompressions(File directory, String logFileName) {
    // logFileName must contain a dot; for emails.xlog the prefix is emails-, which narrows the
    // folder-wide list of interrupted compressions to this log's own files.
    String prefix = logFileName.substring(0, logFileName.indexOf('.')) + "-"; // e.g., emails-
    int recovered = 0;
    for (File source : LogArchives.getInterruptedCompressions(directory)) {
      if (!source.getName().startsWith(prefix)) continue;
      // Only the partial archive next to the source, named after the source plus .gz, is deleted;
      // the source file itself is left in place.
      File incomplete = new File(directory, source.getName() + ".gz");
      try {
        Files.deleteIfExists(incomplete.toPath());
        recovered++;
        LOGGER.warn("Recovered log archive {} from interrupted compression, deleting incomplete {}",
            source.getName(), incomplete.getName());
      } catch (IOException ex) {
        LOGGER.error("Unable to delete incomplete log archive {}", incomplete.getName(), ex);
      }
    }
    return recovered;
  }

}
