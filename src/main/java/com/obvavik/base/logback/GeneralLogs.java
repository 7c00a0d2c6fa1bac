/*
 * Locates the general log folder under the configured logs location and lists that folder's files
 * for a given day, in reading order.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Methods to fetch the general log files.
 */
public final class GeneralLogs {

  /**
   * The sub-folder in which the general logs are stored.
   */
  private static final String GENERAL = "general";

  private GeneralLogs() {
  }

  /**
   * @return the folder where the general log files are located.
   */
  public static File getFolder() {
    final File logs = Location.getFolder();
    return new File(logs, GENERAL);
  }

  /**
   * Returns the general log files in reading order for the specified date.
   *
   * @param directory The directory of the general logs
   * @param date      The date of the log files to fetch
   *
   * @return The list of files located for that date
   */
  public static List<File> getFiles(File directory, Date date) {
    // The filter is built from the date and the .log extension, and it alone decides which files
    // are returned.
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    File[] logFiles = directory.listFiles(filter);
    // File.listFiles returns null when the path does not exist, is not a directory or cannot be
    // read, and that case is reported as an IllegalArgumentException.
    if (logFiles == null)
      throw new IllegalArgumentException("Unable to list files in general log directory!");
    // Reading order lists an archive under compression once and sorts by date, then by rotation
    // index.
    return LogArchives.inReadingOrder(logFiles);
  }

}
