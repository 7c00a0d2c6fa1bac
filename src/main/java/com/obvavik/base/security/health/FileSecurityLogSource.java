/*
 * Gives health checks access to the security log folder: whether it can be read, whether a day has
 * log files, the event counts per day, and each parsed event of a day. The files method finds a
 * day's files by listing the security logs for the start of that day in the system time zone.
 * forEachEvent opens each of those files with LogArchives.newReader and passes every event that
 * parses to the consumer.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.logback.LogArchives;
import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityLogSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The {@link SecurityLogSource} reading the security log files of the Bridge.
 */
public final class FileSecurityLogSource implements SecurityLogSource {

  @Override
  public void checkAvailable() throws IOException {
    File folder = SecurityLog.getFolder();
    if (!folder.isDirectory()) {
      // The message holds only the folder name, not its full path.
      throw new IOException("Security log folder " + folder.getName() + " does not exist");
    } else if (!folder.canRead()) {
      throw new IOException("Security log folder " + folder.getName() + " is not readable");
    }
  }

  @Override
  public boolean hasLogs(LocalDate date) throws IOException {
    return !files(date).isEmpty();
  }

  @Override
  public boolean isSummaryReadable(LocalDate date) {
    File file = new SecurityLogSummary(date).getFile();
    if (!file.exists()) {
      // A day without a summary file counts as readable; only an existing file that fails to parse
      // or parses to null counts as unreadable.
      return true;
    }
    try {
      return SecurityLogSummary.parse(file) != null;
    } catch (IOException ex) {
      return false;
    }
  }

  @Override
  public Map<SecurityLog.EventType, LogDaySummary> counts(LocalDate date) throws IOException {
    return SecurityLogSummary.get(date).getCounts();
  }

  @Override
  public void forEachEvent(LocalDate date, Consumer<SecurityEvent> consumer) throws IOException {
    for (File log : files(date)) {
      try (BufferedReader reader = LogArchives.newReader(log)) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines that do not parse into an event are skipped, so the consumer receives only
          // parsed events.
          SecurityEvent event = SecurityEvent.parse(line);
          if (event != null) {
            consumer.accept(event);
          }
        }
      }
    }
  }

  /**
   * @param date The day of the logs
   *
   * @return The files with the security events recorded during the given day.
   *
   * @throws IOException If the security logs cannot be read
   */
  private static List<File> files(LocalDate date) throws IOException {
    try {
      // The day starts at midnight in the system default zone. An IllegalArgumentException from
      // the listing is rethrown as IOException, so callers handle a single failure type.
      return SecurityLog.getFiles(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    } catch (IllegalArgumentException ex) {
      throw new IOException("Unable to list security log files", ex);
    }
  }
}
