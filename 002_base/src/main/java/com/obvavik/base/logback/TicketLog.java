package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Retrieves a (filtered) log using a specific ticket ID.
 */
public final class TicketLog implements XMLWritable {
  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TicketLog.class);

  /**
   * The maximum number of results by default.
   */
  private static final int MAX_RESULTS = 10000;

  /**
   * Mainly used for sorting using age.
   */
  private static final Comparator<File> FILE_AGE =
      (File o1, File o2) -> {
        // Returns the sign instead of the difference, because casting a long difference of
        // modification times to int could overflow and flip the sign. Files sort oldest first.
        long diff = o1.lastModified() - o2.lastModified();
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
      };

  /**
   * Directory to query for log files.
   */
  private final File directory;

  /**
   * ID of the ticket.
   */
  private final String id;

  /**
   * ID of the group.
   */
  private final @Nullable Long groupid;

  /**
   * Name of the group.
   */
  private final @Nullable String groupname;

  /**
   * Whether log is an "access level" log.
   */
  private boolean accessLogs = false;

  /**
   * The date of the ticket.
   */
  private Date date;

  /**
   * The current result page for pagination.
   */
  private int page = 1;

  /**
   * The event datetime to start filtering from.
   */
  private @Nullable LocalDateTime fromDateTime = null;

  /**
   * The event datetime to stop filtering at.
   */
  private @Nullable LocalDateTime toDateTime = null;

  /**
   * List of log types to include.
   */
  private final List<String> includeTypes = new ArrayList<>();

  /**
   * List of log types to exclude.
   */
  private final List<String> excludeTypes = new ArrayList<>();

  /**
   * Number of results displayed per page.
   */
  private int results = MAX_RESULTS;

  /**
   * Whether pagination is across multiple days.
   */
  private boolean multipleDays = false;

  /**
   * Whether to continue looking for events after a date with no events.
   * Only applies to a single (possibly default) date.
   */
  private boolean singleDayContinueAfterNoEventsFound = false;

  /**
   * Create this collection for the specified ticket ID.
   *
   * @param xlogger The xlogger to access the directory from
   * @param id      The ticket ID
   * @param groupId    The group id
   * @param groupName  The group name
   *
   * @throws NullPointerException If the ticket ID is <code>null</code>.
   */
  public TicketLog(XLoggerAdaptor xlogger, String id, @Nullable Long groupId, @Nullable String groupName) {
    this.id = Objects.requireNonNull(id, "Ticket ID");
    this.directory  = xlogger.getDirectory();
    this.date = new Date();
    this.groupid = groupId;
    this.groupname = groupName;
  }

  /**
   * Set a date for this collection of logs.
   *
   * If no date is provided, current date will be used.
   *
   * @param date The date for this collection of logs
   */
  public void setDate(@Nullable Date date) {
    this.date = date != null? date : new Date();
  }

  /**
   * Set the datetime limits.
   *
   * @param from The datetime to start filtering from.
   * @param to The datetime to stop filtering after.
   */
  public void setLimits(LocalDateTime from, LocalDateTime to) {
    this.fromDateTime = from;
    this.toDateTime = to;
  }

  /**
   * Load from access log file.
   *
   * @param accessLogs Whether to load from an access log.
   */
  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  /**
   * Show pagination across multiple days.
   *
   * @param multipleDays Whether to display pagination across multiple days.
   */
  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * Specify the log type to include.
   *
   * @param type The log type to include.
   */
  public void addIncludeType(@Nullable String type) {
    if (type != null) includeTypes.add(type.toLowerCase());
  }

  /**
   * Specify the log type to exclude.
   *
   * @param type The log type to exclude.
   */
  public void addExcludeType(@Nullable String type) {
    if (type != null) excludeTypes.add(type.toLowerCase());
  }

  /**
   * Specify whether to continue looking for events after a date with no events.
   *
   * Note: Only applies to a single (possibly default) date.
   *
   * @param keepGoing Whether the process should continue even when no events could be found for a date. Default is false.
   */
  public void serSingleDayContinueAfterNoEventsFound(boolean keepGoing) {
    this.singleDayContinueAfterNoEventsFound = keepGoing;
  }

  /**
   * Set the pagination.
   *
   * @param page The current page.
   * @param results Number of results per page.
   */
  public void setPagination(int page, int results) {
    if (page > 0) this.page = page;
    if (results > 0) this.results = results;
  }

  public void setDate(String date) throws ParseException {
    this.date = ISO8601.parseAuto(date);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    XLoggerAdaptor.ensureRollover();

    xml.openElement("events", true);
    xml.attribute("ticket", this.id);
    if (this.groupid != null) {
      xml.attribute("groupid", String.valueOf(this.groupid));
    }
    if (this.groupname != null) {
      xml.attribute("groupname", this.groupname);
    }
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    // Positions are 1-based and the page spans from exclusive to to inclusive. For example, page 3
    // with 50 results gives from 100 and to 150, so events 101 to 150 are written.
    int from = (this.page - 1) * this.results;
    int to = from + this.results;
    // Events go to a buffer first because the "more" attribute is only known after filtering, and
    // attributes must be written before any child content of the events element.
    XMLStringWriter temp = new XMLStringWriter(XML.NamespaceAware.No);
    TicketFilter filter = new TicketFilter(temp, this.id, this.groupid, this.groupname, from, to, this.fromDateTime, this.toDateTime, this.accessLogs);
    // Types were already lowercased when added, so they match the lowercased level in the filter.
    filter.excludeTypes.addAll(this.excludeTypes);
    filter.includeTypes.addAll(this.includeTypes);
    try {
      parseDayLogs(filter, this.date);
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("unable to filter logs", ex);
      throw new IOException(ex);
    }
    if (filter.hasMore()) {
      xml.attribute("more", "true");
    }
    // write content
    xml.writeXML(temp.toString());
    xml.closeElement();
  }

  private void parseDayLogs(TicketFilter filter, Date date) throws ParserConfigurationException, SAXException, IOException {
    // Create new SAX parser instance
    SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();

    // List logs for date
    File[] xlogs = this.directory.listFiles(new DailyLogFileFilter(date, ".xlog"));
    // listFiles returns null when the directory does not exist or cannot be read.
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");
    Arrays.sort(xlogs, FILE_AGE);
    // A day with no log files ends the search, including the day-by-day recursion.
    if (xlogs.length == 0) return;

    // Look for logs
    boolean foundEvents = false;
    for (File xlog : xlogs) {
      XLogs.parse(xlog, parser, filter);
      // Set up the loop so that if the process is for a single day (e.g. today) then no extra investigation will take place
      boolean keepgoing = singleDayContinueAfterNoEventsFound && !multipleDays;
      // Always stop at the end ticket. Otherwise stop at the first file without events once an
      // earlier file had some, unless continuing is enabled for a single day.
      if (filter.endReached || (!keepgoing && foundEvents && !filter.foundEvents)) {
        break;
      }
      if (filter.foundEvents) foundEvents = true;
    }

    // If we are trying to get logs for a ticket over multiple days
    if (this.multipleDays && !filter.endReached && filter.foundEvents) {
      Calendar tomorrow = Calendar.getInstance();
      tomorrow.setTime(date);
      tomorrow.add(Calendar.DATE,  1);
      parseDayLogs(filter, tomorrow.getTime());
    }
  }

  private static int hourFromTimestamp(long timestamp) {
    // Uses the server's default time zone, so the hour suffix follows local time.
    return LocalDateTime.ofInstant(new Date(timestamp).toInstant(), ZoneId.systemDefault()).getHour();
  }


  private static class TicketFilter extends DefaultHandler {

    private final String startId;
    private final String endId;
    private final @Nullable String groupName;
    private final @Nullable Long groupId;
    private final XMLWriter xml;
    private final int from;
    private final int to;
    private final @Nullable LocalDateTime fromDateTime;
    private final @Nullable LocalDateTime toDateTime;
    private final boolean accessLogs;

    private boolean insideRange;
    private boolean include;
    private boolean endReached;
    private boolean foundEvents;
    private int currentPosition = 0;
    private boolean hasMore = false;

    private final List<String> includeTypes = new ArrayList<>();
    private final List<String> excludeTypes = new ArrayList<>();

    public TicketFilter(XMLWriter xml, String id, @Nullable Long groupId, @Nullable String groupName, int from, int to, @Nullable LocalDateTime fromT, @Nullable LocalDateTime toT, boolean accessLogs) {
      this.xml = xml;
      // an ID of the form "start.end" defines a range of tickets
      if (id.indexOf('.') == -1) {
        this.startId = id;
        this.endId = id;
      } else {
        String[] both = id.split("\\.");
        this.startId = both[0];
        this.endId = both[1];
      }
      this.groupId = groupId;
      this.groupName = groupName;
      this.from = from;
      this.to = to;
      this.fromDateTime = fromT;
      this.toDateTime = toT;
      this.accessLogs = accessLogs;
    }

    @Override
    public void startDocument() {
      // State is reset for each file. This lets the caller check endReached and foundEvents per
      // file.
      this.endReached = false;
      this.foundEvents = false;
      this.insideRange = false; // reset for each log file
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        if ("event".equals(qName)) {

          String ticket = attributes.getValue("ticket");
          String timestamp = attributes.getValue("timestamp");
          // Access log tickets are suffixed with the hour number.
          if (this.accessLogs && timestamp != null) {
            ticket = ticket + "-" + hourFromTimestamp(Long.parseLong(timestamp));
          }
          // In a range, insideRange stays true across events of other tickets until the end ticket
          // completes.
          if (this.startId.equals(ticket)) {
            this.insideRange = true;
          }
          // if we're just after a single ticket (i.e., start and end are the same)
          if (this.startId.equals(this.endId) && !this.startId.equals(ticket)) {
            this.insideRange = false;
          }
          // detect if we've reached the end
          if (this.endId.equals(ticket) && "complete".equals(attributes.getValue("type"))) {
            this.endReached = true;
          }
          if (this.insideRange) {
            // The group ID takes precedence over the group name. When neither is set, every group
            // matches.
            boolean correctGroup = this.groupId != null ? String.valueOf(this.groupId).equals(attributes.getValue("groupid")) : this.groupName == null || this.groupName.equals(attributes.getValue("group"));
            String level = attributes.getValue("level");
            // Events without a level pass both type filters. Matching ignores case.
            boolean correctLevel = level == null || ((this.includeTypes.isEmpty() || this.includeTypes.contains(level.toLowerCase())) && (this.excludeTypes.isEmpty() || !this.excludeTypes.contains(level.toLowerCase())));
            // by default, accept the log if there's no date range
            boolean correctTime = true;
            if (this.fromDateTime != null || this.toDateTime != null) {
              LocalDateTime eventDateTime = LocalDateTime.parse(attributes.getValue("datetime"), DateTimeFormatter.ISO_DATE_TIME);
              // Both bounds are exclusive, so an event exactly at the from or to datetime is left
              // out.
              correctTime = (this.fromDateTime == null || this.fromDateTime.isBefore(eventDateTime)) && (this.toDateTime == null || this.toDateTime.isAfter(eventDateTime));
            }
            this.include = correctGroup && correctLevel && correctTime;
            // Set for any event in range, even one filtered out, so paging decisions see the
            // ticket as active.
            this.foundEvents = true;
          }
        }

        // include stays set until the event closes, so nested elements and text of an included
        // event are copied as well.
        if (this.include) {
          if ("event".equals(qName)) {
            // Only included events are counted, so pages hold filtered events.
            this.currentPosition++;
          }
          if (this.validPosition()) {
            this.xml.openElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
              String name = attributes.getQName(i);
              String value = attributes.getValue(i);
              this.xml.attribute(name, value);
            }
          } else if (this.currentPosition > this.to) {
            // Any included event beyond the page marks that more results exist.
            this.hasMore = true;
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (!this.insideRange) return;
      try {
        if (this.include && this.validPosition()) {
          this.xml.closeElement();
        }
        if ("event".equals(qName)) {
          this.include = false;
          if (this.endReached) {
            // The range closes only after the completing event has closed, so its own content is
            // still written.
            this.insideRange = false;
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.include) {
        if (validPosition()) {
          try {
            this.xml.writeText(ch, start, length);
          } catch (IOException ex) {
            throw new SAXException("Error while filtering log content", ex);
          }
        }
      }
    }


    /**
     * Return true if the current event is for a valid page,
     * that is after the offset and with the maximum number of results.
     *
     * @return <code>true</code> if the event can be reported.
     */
    private boolean validPosition() {
      // A negative to means no upper limit.
      return this.currentPosition > this.from && (this.to < 0 || this.currentPosition <= this.to);
    }

    public boolean hasMore() {
      return this.hasMore;
    }
  }

}
