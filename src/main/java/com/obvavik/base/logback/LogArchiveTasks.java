/*
 * Schedules log housekeeping on one daemon thread: a maintenance run two minutes after start, then
 * one every day at 02:30 local time, plus a follow-up for each folder after a roll-over. The
 * follow-up polls every second until the archives being compressed no longer exist, or five
 * minutes pass. It then applies retention and, if compression finished, builds the daily summaries
 * that are still missing. PENDING is shared between afterRollover and the polling task, so only
 * one follow-up runs for a folder at a time. All tasks share one thread, so they never overlap.
 */
package com.obvavik.base.logback;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies retention to log archives and builds missing log summaries.
 *
 * <p>After a roll-over, this component waits for the archives of the rolled over folder to be
 * compressed, then applies retention and builds the summaries of that folder. A periodic
 * maintenance also applies retention to all the log folders and builds the summaries that are
 * missing. A single-threaded scheduler runs these tasks, shortly after start up and daily
 * afterwards.</p>
 */
public final class LogArchiveTasks {

  /**
   * The logger for log archive tasks.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LogArchiveTasks.class);

  /**
   * Time in milliseconds between two checks of whether a compression has finished.
   */
  private static final long POLL_MS = 1000L;

  /**
   * How long after start up the first maintenance runs.
   */
  private static final Duration STARTUP_DELAY = Duration.ofMinutes(2);

  /**
   * How long the executor waits for a running task before forcing shutdown, in seconds.
   */
  private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

  /**
   * The time at which the periodic maintenance runs.
   */
  private static final LocalTime MAINTENANCE_TIME = LocalTime.of(2, 30);

  /**
   * The single thread that runs the tasks.
   */
  private static final ScheduledExecutorService EXECUTOR =
      Executors.newSingleThreadScheduledExecutor(
          Thread.ofPlatform().name("ps-log-archives").daemon().factory());

  /**
   * The absolute path of the folders for which a roll-over summary is pending.
   */
  private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

  private LogArchiveTasks() {
  }

  /**
   * Starts the scheduler.
   */
  public static void start() {
    LocalDateTime now = LocalDateTime.now();
    LocalDateTime next = now.toLocalDate().atTime(MAINTENANCE_TIME);
    // Example: at 02:30 exactly or later, today's slot has passed and the first daily run is
    // tomorrow; at 01:00 it is 90 minutes away.
    if (!next.isAfter(now))
      next = next.plusDays(1);
    long untilNext = Duration.between(now, next).toMillis();
    try {
      EXECUTOR.schedule(LogArchiveTasks::maintenance,
          STARTUP_DELAY.toMillis(), TimeUnit.MILLISECONDS);
      // The period is a fixed 24 hours of elapsed time, so the runs stay at 02:30 only while the
      // offset of the local time zone does not change.
      EXECUTOR.scheduleAtFixedRate(LogArchiveTasks::maintenance,
          untilNext, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ex) {
      // Scheduling is rejected once shutdown has been called, because a shut-down executor cannot
      // be restarted.
      LOGGER.warn("Log archive tasks have been shut down");
    }
  }

  /**
   * Shuts down the scheduler.
   */
  public static void shutdown() {
    // shutdownNow interrupts a running task and drops the queued ones, including pending polls and
    // the daily run.
    EXECUTOR.shutdownNow();
    try {
      if (!EXECUTOR.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS))
        LOGGER.warn("Log archive tasks did not stop within {} seconds", SHUTDOWN_TIMEOUT_SECONDS);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so that the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Tracks the compression of the archives of a folder that was just rolled over.
   *
   * <p>Once the compression is done, retention is applied and the log summaries of the folder
   * are built. Only one tracking is performed for a folder at a time.</p>
   *
   * @param directory   The folder that was just rolled over
   * @param compressing The archives that had to be compressed
   */
  public static void afterRollover(File directory, Set<File> compressing) {
    // add returns false when the folder is already tracked, so a second roll-over during the wait
    // does not start another poll.
    if (!PENDING.add(directory.getAbsolutePath()))
      return;
    // The deadline is fixed once, here, so all the later polls share the same five-minute limit.
    long deadline = System.currentTimeMillis() + LogArchives.COMPRESSION_TIMEOUT_MS;
    try {
      EXECUTOR.schedule(() -> waitForCompression(directory, compressing, deadline),
          POLL_MS, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ex) {
      // Without this removal the folder would stay pending, and every later roll-over of it would
      // be ignored.
      PENDING.remove(directory.getAbsolutePath());
    }
  }

  /**
   * Waits for the files of an archive compression to be deleted, then finishes the tasks of
   * this folder.
   */
  private static void waitForCompression(File directory, Set<File> compressing, long deadline) {
    // Compression counts as finished once every source file has been deleted; an empty set counts
    // as finished at once.
    boolean done = compressing.stream().noneMatch(File::exists);
    if (!done && System.currentTimeMillis() < deadline) {
      try {
        EXECUTOR.schedule(() -> waitForCompression(directory, compressing, deadline),
            POLL_MS, TimeUnit.MILLISECONDS);
      } catch (RejectedExecutionException ex) {
        PENDING.remove(directory.getAbsolutePath());
      }
      return;
    }
    // Removed before the work below, so a roll-over that arrives meanwhile can schedule its own
    // follow-up.
    PENDING.remove(directory.getAbsolutePath());
    LogFolder folder = LogFolder.forDirectory(directory);
    // Directories whose name matches no LogFolder get neither retention nor summaries.
    if (folder == null)
      return;
    LocalDate today = LocalDate.now();
    try {
      // Retention is applied even when compression timed out; only the summaries depend on it
      // finishing.
      LogRetention.deleteExpiredArchives(directory, folder.logFileName(), folder.retentionDays(), today);
    } catch (RuntimeException ex) {
      LOGGER.error("Unable to apply retention to {} logs", folder.folderName(), ex);
    }
    // Summaries are not built while the archives may still be compressing
    if (!done) {
      LOGGER.warn("Compression of {} log archive did not finish within {} seconds, summaries not built",
          directory.getName(), LogArchives.COMPRESSION_TIMEOUT_MS / 1000);
      return;
    }
    buildMissingSummaries(folder, directory, today);
  }

  /**
   * Periodic maintenance. Applies the retention of all the log folders and builds the summaries
   * that are missing, for folders that are not being compressed at the moment.
   */
  private static void maintenance() {
    try {
      LogRetention.applyAll();
      LocalDate today = LocalDate.now();
      for (LogFolder folder : LogFolder.values()) {
        File directory = folder.directory();
        // Folders still compressing after a recent roll-over are skipped here; their own follow-up
        // builds their summaries.
        if (directory.isDirectory() && !LogArchives.isCompressing(directory))
          buildMissingSummaries(folder, directory, today);
      }
    } catch (RuntimeException ex) {
      // The catch matters because the executor suppresses all later runs of a periodic task once
      // it throws.
      LOGGER.error("Log archive maintenance failed", ex);
    }
  }

  /**
   * Builds the log summaries that are missing for a log folder, for the days before today.
   *
   * @param folder    The folder of the logs
   * @param directory The folder where the logs and summaries are located
   * @param today     The current date, archives of this day and later are ignored
   */
  static void buildMissingSummaries(LogFolder folder, File directory, LocalDate today) {
    // General logs have no summaries, so nothing is built for them.
    if (folder == LogFolder.GENERAL)
      return;
    // headMap(today) keeps only dates strictly before today, so the day still being written is
    // never summarised.
    for (LocalDate date : LogArchives.getArchivesByDate(directory, folder.logFileName()).headMap(today).keySet()) {
      try {
        if (folder == LogFolder.SECURITY) {
          SecurityLogSummary summary = new SecurityLogSummary(date);
          // A saved security summary is detected through isAvailable, so each day is built only
          // once.
          if (!summary.isAvailable()) {
            summary.build();
            summary.save();
            LOGGER.debug("Saved security log summary for {}", date);
          }
        } else if (!DailySummary.getSummaryFile(directory, date.toString()).exists()) {
          // For the other folders, an existing summary file for the date makes the day be skipped.
          DailySummary summary = new DailySummary(directory);
          if (folder == LogFolder.ACCESS) {
            summary.setAccessLogs();
          }
          summary.setCanGroupByHour(true);
          // The day starts at midnight in the JVM's default time zone.
          summary.setDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
          summary.build();
          summary.save();
          LOGGER.debug("Saved {} log summary for {}", folder.folderName(), date);
        }
      } catch (IOException | XLogException | RuntimeException ex) {
        // Failures are logged for each date separately, so one bad day does not stop the remaining
        // dates.
        LOGGER.warn("Unable to build {} log summary for {}", folder.folderName(), date, ex);
      }
    }
  }

}
