/*
 * Loads one page of general log events for a given day and writes them as XML. The caller sets the
 * date and the page, then build reads the day's general log files in reading order and passes a
 * shared list to load. load keeps the events whose position falls inside the page and attaches
 * non-event lines to the preceding event's throwable. When a file holds an event past the page,
 * hasMore is set and reported by toXML, which needs build to have run first.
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
 * A dedicated class to load and display general log events.
 *
 * <p>On a general log, a record will have:</p>
 * <pre>
 *   date  level      message
 *   [.......]
 *   class       message                                         exception
 *            y  .......................................      | x ..........
 *                         class                    message
 *                                        y    ...............
 *
 * Where level = INFO | DEBUG | ERROR | WARN
 *       class = com.acme.SomeClass
 * </pre>
 */
public final class GeneralLogViewer implements XMLWritable {

  /**
   * Where the log files are located.
   */
  private final File directory;

  /**
   * The date for which to load the logs.
   */
  private @Nullable Date date = null;

  /**
   * The expected page to display
   */
  private int page = 1;

  /**
   * The buffer used to store the log data
   */
  private @Nullable List<GeneralEvent> events = null;

  /**
   * If there are more logs.
   */
  private boolean hasMore = false;

  /**
   * The default page size.
   */
  private static final int DEFAULT_PAGE_SIZE = 1000;

  public GeneralLogViewer() {
    this.directory = GeneralLogs.getFolder();
  }

  public GeneralLogViewer(File directory) {
    this.directory = directory;
  }

  public File getDirectory() {
    return this.directory;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setPage(int page) {
    // Pages are numbered from 1; page 1 covers events 1 to 1000 of the day.
    this.page = page;
  }

  public @Nullable Date getDate() {
    return this.date;
  }

  public void build() throws IOException {
    XLoggerAdaptor.ensureRollover();
    List<File> logs = GeneralLogs.getFiles(this.directory, this.date);
    List<GeneralEvent> events = new ArrayList<>();
    this.hasMore = false;
    int count = 0;
    for (File log : logs) {
      count = load(log, events, count);
      // Further files are read until an event past the page is found.
      if (this.hasMore) break;
    }
    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("page", this.page);
    // Only the calendar-date part of the date is written, because a whole day is paged through.
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    if (this.hasMore) {
      xml.attribute("more", "true");
    }
    for (GeneralEvent e : this.events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }


  /**
   * Load the events from the specific log file.
   *
   * @param log    The log to load
   * @param events The where to accumulate events
   * @param count  How many records we've seen in the day's earlier files
   *
   * @return how many records we've seen, those of this file included
   *
   * @throws IOException If thrown while opening the file
   */
  private int load(File log, List<GeneralEvent> events, int count) throws IOException {
    // The previous processed event
    GeneralEvent previous = null;
    // The bounds of the page (both exclusive)
    int from = (this.page -1) * DEFAULT_PAGE_SIZE;
    // Example for page 2: from is 1000 and to is 2001, so the events counted 1001 to 2000 are
    // kept, and reaching count 2001 ends the read with hasMore set.
    int to = this.page * DEFAULT_PAGE_SIZE + 1;
    try (BufferedReader reader = LogArchives.newReader(log)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Increment if it looks like it
        if (GeneralEvent.isProbablyEvent(line)) {
          // Continuation lines do not increase count, so they fall on the same page as the event
          // above them.
          count++;
        }
        // Process the line
        if (count > from && count < to) {
          GeneralEvent e = GeneralEvent.parse(line);
          if (e != null) {
            previous = e;
            // Push the event in the buffer
            events.add(e);
          } else if (previous != null) {
            // A continuation line at the very start of the page belongs to an event on the
            // previous page; with no previous event it is dropped.
            previous.appendToThrowable(line);
          }
        }
        // Enough for the page
        if (count == to) {
          // The first event line after the page shows that more events exist; it is not parsed.
          this.hasMore = true;
          break;
        }
      } // while has lines
    }
    return count;
  }

}
