/*
 * Pages through one day's security log events for display. build lists the day's files in reading
 * order, and load reads each file line by line, parsing only the lines inside the requested page
 * window of 1000. toXML writes the page, the date, a more flag and the events, or a comment if
 * build has not run yet. State is held between calls, so setDate and setPage must come before
 * build for them to take effect.
 */
package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A log viewer for ObvaVik's security logs.
 *
 * <p>
 * It performs actions in the following order:
 * <ol>
 * <li>List all the log files for the specified day.
 * <li>Load the log events for the current page.
 * </ol>
 *
 * <p>Not thread safe.
 *
 */
public final class SecurityLogViewer implements XMLWritable {

  /**
   * The log directory.
   */
  private final File directory;

  /**
   * The date of the logs to display.
   */
  private Date date = new Date();

  /**
   * The page to display.
   */
  private int page = 1;

  /**
   * The filtered log messages.
   */
  private @Nullable List<SecurityEvent> events = null;

  /**
   * Whether there are more events available.
   */
  private boolean hasMore = false;

  /**
   * Default page size.
   */
  private static final int DEFAULT_PAGE_SIZE = 1000;

  /**
   * The folder is fixed when the viewer is built. build itself lists files through
   * SecurityLog.getFiles, not through this field.
   */
  public SecurityLogViewer() {
    this.directory = SecurityLog.getFolder();
  }

  public File getDirectory() {
    return this.directory;
  }

  /**
   * Specify the date of the log files to display.
   *
   * @param date The date to view.
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Specify the page of the filtered events to view.
   *
   * @param page The page to view.
   */
  public void setPage(int page) {
    this.page = page;
  }

  public Date getDate() {
    return this.date;
  }

  /**
   * Builds the log messages for the page specified.
   *
   * @throws IOException Should an I/O error occur while reading the log file.
   */
  public void build() throws IOException {

    // Make sure we're up to date with logger rollovers
    XLoggerAdaptor.ensureRollover();

    // Get all the corresponding logs
    List<File> logs = SecurityLog.getFiles(this.date);
    this.hasMore = false;
    int count = 0;
    // The collected events replace this.events only after every file is read, so an IOException
    // leaves the earlier result in place.
    List<SecurityEvent> events = new ArrayList<>();

    // Load all the messages, also determine whether the search should continue
    for (File log : logs) {
      count = load(log, events, count);
      // Stops opening more files once the end of the page window has been reached.
      if (this.hasMore) {
        break;
      }
    }

    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("page", this.page);
    // The date is written as a calendar date taken from the Date's millisecond time.
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    // The more attribute appears only when true.
    if (this.hasMore) {
      xml.attribute("more", "true");
    }
    if (this.events != null) {
      for (SecurityEvent e : this.events) {
        e.toXML(xml);
      }
    } else {
      xml.writeComment("No events loaded yet!");
    }
    xml.closeElement();
  }

  /**
   * Load log messages from the file specified.
   *
   * @param log    The file to parse.
   * @param events The list of events to add messages to. This must never be NULL.
   * @param count  The number of lines in the day's earlier files.
   *
   * @return The number of lines read, those of this file included.
   *
   * @throws IOException          Should an error occur while reading the file.
   */
  private int load(File log, List<SecurityEvent> events, int count) throws IOException {
    int from = (this.page - 1) * DEFAULT_PAGE_SIZE;
    int to = (this.page * DEFAULT_PAGE_SIZE) + 1; // +1 is enough, we just need to know if there are more
    try (BufferedReader reader = LogArchives.newReader(log)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // For a faster implementation, we're only going to parse the line when we know we'll need it
        if (++count > from && count < to) {
          SecurityEvent e = SecurityEvent.parse(line);
          if (e != null) {
            events.add(e);
          }
        }
        if (count == to) {
          this.hasMore = true;
          break; // No need to continue
        }
      }
    }
    return count;
  }

}
