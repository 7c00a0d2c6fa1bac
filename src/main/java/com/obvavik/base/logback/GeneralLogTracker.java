/*
 * Gathers the general log events surrounding a target date and time and writes them as XML. The
 * caller sets the date, then build lists that day's general log files in reading order and feeds
 * each one to load. All the files share a single queue that holds at most 100 events, up to 50 of
 * them later than the target. Lines that do not parse as events are appended to the preceding
 * event's throwable. toXML reads both the date and the queue, so setDate and build must run before
 * it.
 */
package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A tracker for general log events.
 *
 * <p>This class allows to fetch the rows (each of them is a {@link GeneralEvent})
 * nearby the date provided.</p>
 */
public final class GeneralLogTracker implements XMLWritable {

  /**
   * Where the log files are located.
   */
  private final File directory;

  /**
   * The target date.
   */
  private Date date = null;

  /**
   * The buffer used to store the log data
   */
  private Queue<GeneralEvent> events = null;

  /**
   * How many events to keep at or before the target; together with AFTER it caps the queue at 100.
   */
  private static final int BEFORE = 50;

  /**
   * How many events to keep from the first event later than the target, that event included.
   */
  private static final int AFTER = 50;

  public GeneralLogTracker() {
    this.directory = GeneralLogs.getFolder();
  }

  public GeneralLogTracker(File directory) {
    this.directory = directory;
  }

  public File getDirectory() {
    return this.directory;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return this.date;
  }

  /**
   * Parse the events.
   *
   * @throws IOException If thrown while creating the input streams or reading the file
   */
  public void build() throws IOException {
    XLoggerAdaptor.ensureRollover();
    List<File> logs = GeneralLogs.getFiles(this.directory, this.date);
    Queue<GeneralEvent> events = new LinkedList<>();
    int after = AFTER;
    for (File log : logs) {
      // The same queue is passed to each file, so events of earlier files are trimmed away as
      // later files add theirs.
      after = load(log, this.date, events, after);
      if (after == 0)
        break;
    }
    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("target", ISO8601.DATETIME.format(this.date.getTime()));
    for (GeneralEvent e : this.events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }


  /**
   * Load the events from the specific log file.
   *
   * @param log    The log to load
   * @param date   The target date
   * @param events The queue to use to load events (end of the queue)
   * @param after  How many events later than the target are still to load
   *
   * @return how many events later than the target are left to load from the next files
   *
   * @throws IOException If thrown while opening the file
   */
  private static int load(File log, Date date, Queue<GeneralEvent> events, int after) throws IOException {
    // We're using string for comparison
    String target = ISO8601.DATETIME.format(date.getTime()).substring(0, 19);
    // The previous processed event
    GeneralEvent previous = null;
    // The maximum number of events kept in the queue (before and after the target)
    int queueSize = BEFORE + AFTER;
    // Track how many events we've seen
    int count = 0;
    // The count of the last event to load after the target (-1 = target not found yet)
    int upto = -1;
    try (BufferedReader reader = LogArchives.newReader(log)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Increment if it looks like it
        if (GeneralEvent.isProbablyEvent(line)) {
          if (upto < 0) {
            // The first 19 characters of the line are compared as a string with those of the
            // formatted target, which follows chronological order only while both use the same
            // fixed-width layout.
            String datetime = line.substring(0, 19);
            if (datetime.compareTo(target) > 0) {
              // Example: if the first later event is met while count is 120, upto becomes 169, so
              // events counted 120 to 169 (50 of them) are kept, and the event counted 170 stops
              // the read before it is queued.
              upto = (count + after) - 1;
            }
          } else if (count > upto) {
            // The break comes before parsing, so the first event beyond the window is never
            // queued, while the continuation lines of the last kept event have already been
            // appended.
            break;
          }
          count++;
        }
        // Process the line
        GeneralEvent e = GeneralEvent.parse(line);
        if (e != null) {
          previous = e;
          // Push the event in the buffer and trim it if necessary
          events.add(e);
          if (events.size() > queueSize) {
            // Dropping the head keeps the most recent 100 events, so the queue slides forward
            // through the file until the target is found.
            events.remove();
          }
        } else if (previous != null) {
          // Lines before the first parsed event of a file have no event to attach to and are
          // dropped, since previous starts as null for each file.
          previous.appendToThrowable(line);
        }
      } // while has lines
    }
    return upto < 0 ? after : upto + 1 - count;
  }

}
