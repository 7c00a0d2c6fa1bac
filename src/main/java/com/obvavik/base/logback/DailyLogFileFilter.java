/*
 * Selects, from a directory listing, the log files that belong to one calendar day. The date is
 * formatted once in the constructor and compared with today's date. accept keeps names that
 * LogArchives recognises as logs with the given extension and that contain that date string. For
 * today's date it also keeps names with no hyphen at all.
 */
package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Objects;

/**
 * A FileFilter to accept log files corresponding to a specific date.
 *
 */
public final class DailyLogFileFilter implements FilenameFilter {

  /**
   * <code>true</code> if the date is equals to today's date.
   */
  private final boolean isToday;

  private final String date;

  private final String extension;

  /**
   * Creates a new daily log file filter for the specified date.
   * 
   * @param date The file date, must be non-null.
   * @param extension the file extension
   */
  public DailyLogFileFilter(Date date, String extension) {
    Objects.requireNonNull(date);
    String iso = ISO8601.CALENDAR_DATE.format(date.getTime());
    this.date = iso;
    // isToday is fixed when the filter is built, so a filter kept past midnight still treats the
    // earlier day as today.
    this.isToday = iso.equals(ISO8601.today());
    this.extension = extension;
  }

  @Override
  public boolean accept(File dir, String name) {
    if (!LogArchives.isLogFile(name, this.extension)) return false;
    boolean include = name.contains(this.date);
    // Today's log file may have no date in its name
    if (!include && this.isToday) {
      // A name without a hyphen is treated as an undated file and is accepted only for today.
      include = name.indexOf('-') == -1;
    }
    return include;
  }

}
