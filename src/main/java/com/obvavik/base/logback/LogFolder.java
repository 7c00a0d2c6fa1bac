/*
 * Enumerates the log folders, each with the extension of its log files and the history setting
 * that drives its retention. A folder's name, directory and current log file name are all derived
 * from the lower-cased constant name. forDirectory maps a directory back to its constant by that
 * name alone.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;
import com.obvavik.base.logback.config.LogHistory;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The folders in which the log files are located.
 *
 * <p>Each folder has its log file, named after the folder, with a <code>.log</code> or
 * <code>.xlog</code> extension, and a log history setting used for its retention.</p>
 */
public enum LogFolder {

  /**
   * Only GENERAL and SECURITY use .log; the other folders use .xlog.
   */
  GENERAL(".log", LogHistory.Log.GENERAL),
  SECURITY(".log", LogHistory.Log.SECURITY),
  ACCESS(".xlog", LogHistory.Log.ACCESS),
  /**
   * INDEX, PROCESS, PUBLISH and MAIL share the DEFAULT history setting.
   */
  INDEX(".xlog", LogHistory.Log.DEFAULT),
  PROCESS(".xlog", LogHistory.Log.DEFAULT),
  PUBLISH(".xlog", LogHistory.Log.DEFAULT),
  MAIL(".xlog", LogHistory.Log.DEFAULT);

  /** The logger for the log folder helpers. */
  private static final Logger LOGGER = LoggerFactory.getLogger(LogFolder.class);

  /**
   * The extension of the log files in the folder.
   */
  private final String extension;

  /**
   * The log history setting used for the retention of the folder.
   */
  private final LogHistory.Log history;

  LogFolder(String extension, LogHistory.Log history) {
    this.extension = extension;
    this.history = history;
  }

  /**
   * @return the name of this folder in the logs folder.
   */
  public String folderName() {
    // Locale.ROOT keeps the result independent of the default locale; under a Turkish locale, for
    // instance, INDEX would not lower-case to index.
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * @return the extension of the log files of this folder, <code>.log</code> or <code>.xlog</code>.
   */
  public String extension() {
    return this.extension;
  }

  /**
   * @return the name of the current log file of this folder, for instance <code>general.log</code>
   *         or <code>access.xlog</code>
   */
  public String logFileName() {
    // Example: ACCESS gives access plus .xlog, that is access.xlog.
    return folderName() + this.extension;
  }

  /**
   * @return The log history setting used for the retention of the folder.
   */
  public LogHistory.Log history() {
    return this.history;
  }

  /**
   * @return the folder where the log archives are located, with the current settings
   */
  public File directory() {
    // Location.getFolder is queried on every call rather than stored in the enum.
    return directory(Location.getFolder());
  }

  /**
   * @param logs The home folder of all the logs
   *
   * @return the folder where the log archives of this folder are located, within the provided folder.
   */
  public File directory(File logs) {
    return new File(logs, folderName());
  }

  /**
   * @return The number of days the logs of this folder are kept.
   */
  public int retentionDays() {
    // The day count comes from LogHistory.resolve, given this folder's history setting,
    // GlobalSettings lookups and this enum's logger for warnings.
    return LogHistory.resolve(this.history, GlobalSettings::get, LOGGER::warn);
  }

  /**
   * @param directory A folder of the logs
   *
   * @return the log folder matching the name of the provided directory, if any.
   */
  @Nullable
  public static LogFolder forDirectory(File directory) {
    for (LogFolder folder : LogFolder.values()) {
      // Only the last path element is compared, and case-sensitively, so any directory named
      // access maps to ACCESS wherever it is located.
      if (folder.folderName().equals(directory.getName()))
        return folder;
    }
    // Null for any directory whose name is not one of the folder names, such as the logs root
    // itself.
    return null;
  }

}
