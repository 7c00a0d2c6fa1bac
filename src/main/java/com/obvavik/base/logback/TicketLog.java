/*
 * Builds an XML "events" element listing the logged events of one ticket, or of a start/end ticket
 * pair, read from the xlog files in a logger's directory for a chosen day. Callers set the date,
 * time limits, type, permission and method filters, pagination and multi-day traversal before
 * calling toXML. toXML forces a rollover, then parseDayLogs runs every xlog file of the day
 * through one SAX TicketFilter, which copies matching events into a temporary string writer and
 * may recurse into the following days. The filter keeps its event counter and "more" flag across
 * files and days, so one page can span several of them. Only after parsing is the buffered content
 * written inside the element, with more="true" when events past the page were seen.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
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
 * A representation of a ticket log that make writing to XML and parsing only what is
 * needed easier.
 *
 */
public final class TicketLog implements XMLWritable {

  /**
   * Returns the hour in the system default time zone from a timestamp.
   */
  private static int hourFromTimestamp(long timestamp) {
    // Converts epoch milliseconds to the hour of day in the JVM's default time zone, so the same
    // timestamp can give different hours on differently configured servers.
    return LocalDateTime.ofInstant(new Date(timestamp).toInstant(), ZoneId.systemDefault()).getHour();
  }

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TicketLog.class);

  /**
   * Max number of results to prevent reading from possibly very big files.
   */
  private static final int MAX_RESULTS = 10000;

  /**
   * The directory where to access this.
   */
  private final File directory;

  /**
   * The ID of the ticket to get events for.
   */
   private final String id;

   /**
    * The ID of the group for events.
    */
   private final @Nullable Long groupid;

   /**
    * The name of the group for events.
    */
   private final @Nullable String groupname;

   /**
    * When set, each event's ticket is compared as ticket + "-" + hour of its timestamp, so the
    * requested ID must carry that suffix, e.g. "abc-14".
    */
   private boolean accessLogs = false;

   /**
    * Date to get internal for.
    */
   private Date date;

   /**
    * One-based page number, combined with results to give the range of event positions kept.
    */
   private int page = 1;

   /**
    * Exclusive lower bound on an event's datetime attribute; null leaves this side open.
    */
   private @Nullable LocalDateTime fromDateTime = null;

   /**
    * Exclusive upper bound on an event's datetime attribute; null leaves this side open.
    */
   private @Nullable LocalDateTime toDateTime = null;

   /**
    * Keep specific types only.
    */
   private final List<String> includeTypes = new ArrayList<>();

   /**
    * Ignore specific types.
    */
   private final List<String> excludeTypes = new ArrayList<>();

  /**
   * The list of permissions to filter on.
   */
  private List<String> permissions = new ArrayList<>();

  /**
   * The list of methods to filter on.
   */
  private List<String> methods = new ArrayList<>();

   /**
    * Events per page; it defaults to MAX_RESULTS, so without pagination at most that many events
    * are output.
    */
   private int results = MAX_RESULTS;

   /**
    * When set, parsing continues into the next calendar day as long as the last file read had
    * events in range and the end ticket was not reached.
    */
   private boolean multipleDays = false;

   /**
    * Keeps reading later files of the same day even after a file with no matching events; it has
    * no effect when multipleDays is set.
    */
   private boolean singleDayContinueAfterNoEventsFound = false;

   /**
    * Creates a new ticker log for a particular ticket.
    *
    * @param xlogger   the xlog to use
    * @param ticketid  the target ticket ID
    * @param groupId   optional group ID
    * @param groupName optional group name
    */
  public TicketLog(XLoggerAdaptor xlogger, String ticketid, @Nullable Long groupId, @Nullable String groupName) {
    // The ticket ID is required; group ID and name may be null, which widens the group check in
    // the filter.
    this.id        = Objects.requireNonNull(ticketid, "Ticket ID");
    this.directory = xlogger.getDirectory();
    // Defaults to the current day until setDate is called.
    this.date      = new Date();
    this.groupid   = groupId;
    this.groupname = groupName;
  }

  public void setDate(@Nullable Date date) {
    // A null date resets to the current time instead of leaving the previous value.
    this.date = date != null? date : new Date();
  }

  /**
   * Both bounds are exclusive: an event exactly at from or to is left out.
   */
  public void setLimits(@Nullable LocalDateTime from, @Nullable LocalDateTime to) {
    this.fromDateTime = from;
    this.toDateTime = to;
  }

  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * Adds a level to include in filter.
   *
   * @param type      the type
   */
  public void addIncludeType(@Nullable String type) {
    if (type != null) {
      // Stored in lower case because the filter lower-cases each event's level before comparing,
      // which makes the check case-insensitive.
      this.includeTypes.add(type.toLowerCase());
    }
  }

  /**
   * Adds a level to exclude from filter.
   *
   * @param type      the type
   */
  public void addExcludeType(@Nullable String type) {
    if (type != null) {
      this.excludeTypes.add(type.toLowerCase());
    }
  }

  /**
   * Sets the list of permissions to filter on.
   */
  public void setPermissions(List<String> permissions) {
    // The list is kept by reference and compared against lower-cased permission values, so only
    // lower-case entries can match; an empty list disables this filter.
    this.permissions = permissions;
  }

  /**
   * Sets the list of methods to filter on.
   */
  public void setMethods(List<String> methods) {
    // As with permissions, entries are compared against lower-cased method values and an empty
    // list disables the filter.
    this.methods = methods;
  }

  public void serSingleDayContinueAfterNoEventsFound(boolean keepGoing) {
    this.singleDayContinueAfterNoEventsFound = keepGoing;
  }

  /**
   * Set pagination parameters for this log.
   *
   * @param page the page number
   * @param results the number of results per page
   */
  public void setPagination(int page, int results) {
    // Zero or negative values are ignored and the previous setting is kept.
    if (page > 0) this.page = page;
    if (results > 0) this.results = results;
  }

  public void setDate(String date) throws ParseException {
    // Unlike the other setter, a date that cannot be parsed throws and leaves the current date
    // unchanged.
    this.date = ISO8601.parseAuto(date);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // Force rollover
    XLoggerAdaptor.ensureRollover();

    xml.openElement("events", true);
    xml.attribute("ticket", this.id);
    if (this.groupid != null) xml.attribute("groupid", String.valueOf(this.groupid));
    if (this.groupname != null) xml.attribute("groupname", this.groupname);
    // The attribute is always the start date, even when the parse moves on to later days.
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    // E.g. page 3 with 20 results gives from 40 and to 60, so events at positions 41 to 60 are
    // output.
    int from = (page - 1) * results;
    int to = from + results;
    // Use a writer to temporarily store the result
    // -- allows to stop parsing at the max results
    XMLStringWriter temp = new XMLStringWriter(XML.NamespaceAware.No);
    // The filter writes to a temporary writer rather than to xml because the "more" attribute is
    // only known after parsing and must be added before any child content.
    TicketFilter filter = new TicketFilter(temp, this.id, this.groupid, this.groupname, from, to, this.fromDateTime, this.toDateTime, accessLogs, permissions, methods);
    // The type lists are copied into the filter's own lists, which start empty in its constructor.
    filter.excludeTypes.addAll(this.excludeTypes);
    filter.includeTypes.addAll(this.includeTypes);
    try {
      parseDayLogs(filter, this.date);
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("unable to filter logs", ex);
      // toXML only declares IOException, so parser errors are logged and wrapped.
      throw new IOException(ex);
    }
    // Discover if we need to add 'more' attribute
    if (filter.hasMore()) {
      xml.attribute("more", "true");
    }
    // The buffered events are inserted as raw XML inside the open events element.
    xml.writeXML(temp.toString());
    xml.closeElement();
  }

  /**
   * A new parser is built for each day, including each recursive call for a following day.
   */
  private void parseDayLogs(TicketFilter filter, Date date) throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();

    // parse existing files (be defensive and check date)
    List<File> xlogs = LogArchives.getFiles(this.directory, date, ".xlog");
    // A day with no xlog files ends the traversal; with multipleDays, no later day is tried.
    if (xlogs.isEmpty()) return;

    boolean foundEvents = false;
    for (File xlog : xlogs) {
      // TicketFilter resets endReached, foundEvents and insideRange at each document start, so
      // those flags describe only the file just parsed, while the position counter and hasMore
      // carry over.
      XLogs.parse(xlog, parser, filter);
      boolean keepgoing = this.singleDayContinueAfterNoEventsFound && !this.multipleDays; // be nice and keep traversing any subsequent file? Regardless of found results?
      // The loop stops once the end ticket completed, or when an earlier file had events and this
      // one had none (unless keepgoing); e.g. with files A, B and C where only A has events, C is
      // never read.
      if (filter.endReached || (!keepgoing && foundEvents && !filter.foundEvents)) {
        // ticket event range found so there is no need for traversing subsequent files
        break;
      }
      if (filter.foundEvents) {
        foundEvents = true;
      }
    }

    // check if should go to next day
    if (this.multipleDays && !filter.endReached) {
      // filter.foundEvents reflects only the last file parsed, so the next day is read only if
      // that file still held events for the ticket.
      if (filter.foundEvents) {
        Calendar nextDay = Calendar.getInstance();
        // Calendar uses the default time zone and adds one calendar day to the given date.
        nextDay.setTime(date);
        nextDay.add(Calendar.DATE, 1);
        parseDayLogs(filter, nextDay.getTime());
      }
    }
  }

  /**
    * Ticket log file filter.
    */
  private static class TicketFilter extends DefaultHandler {

    /**
     * startId and endId are the same for a single ID; an ID containing '.' gives the parts before
     * and after the first dot.
     */
    private final String startId;
    private final String endId;

    private final @Nullable String groupName;
    private final @Nullable Long groupId;
    private final XMLWriter xml;
    /**
     * Buffer for the event currently being copied; it stays null for events outside the page or
     * removed by the access filter, and then nothing of that event is output.
     */
    private @Nullable XMLStringWriter temp = null;
    private final int from;
    private final int to;
    private final @Nullable LocalDateTime fromDateTime;
    private final @Nullable LocalDateTime toDateTime;
    private final boolean accessLogs;

    /**
     * insideRange is set between the start ticket's event and the end of the end ticket's
     * "complete" event; include applies to the current event and its children.
     */
    private boolean insideRange;
    private boolean include;
    private boolean endReached;
    private boolean foundEvents;
    /**
     * Counts events that passed all filters, across every file and day of one toXML call.
     */
    private int currentPosition = 0;
    private boolean hasMore = false;

    private final List<String> includeTypes = new ArrayList<>();
    private final List<String> excludeTypes = new ArrayList<>();
    private final List<String> methods;
    private final List<String> permissions;

    public TicketFilter(XMLWriter xml, String id, @Nullable Long groupId, @Nullable String groupName, int from, int to, @Nullable LocalDateTime fromT, @Nullable LocalDateTime toT, boolean accessLogs, List<String> permissions, List<String> methods) {
      this.xml = xml;

      // Try to support 11.751 syntax for export (e.g. from workflow)
      if (id.indexOf('.') == -1) {
        this.startId = id;
        this.endId   = id;
      } else {
        // Only the first two parts of the split are used.
        String[] both = id.split("\\.");
        this.startId = both[0];
        this.endId   = both[1];
      }

      this.groupId = groupId;
      this.groupName = groupName;
      this.from = from;
      this.to = to;
      this.fromDateTime = fromT;
      this.toDateTime = toT;
      this.accessLogs = accessLogs;
      this.permissions = permissions;
      this.methods = methods;
    }

    /**
     * currentPosition, hasMore and include are not reset here, so pagination continues across
     * files.
     */
    @Override
    public void startDocument() {
      this.endReached = false;
      this.foundEvents = false;
      this.insideRange = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // is it starting here?
      if ("event".equals(qName)) {
        String ticket = attributes.getValue("ticket");
        String timestamp = attributes.getValue("timestamp");

        // For access logs, the hour of the event is added to the ticket so each hour is matched as
        // its own ticket.
        if (this.accessLogs && timestamp != null) {
          ticket = ticket + "-" + hourFromTimestamp(Long.parseLong(timestamp));
        }

        if (this.startId.equals(ticket)) {
          this.insideRange = true;
        }

        // need to avoid problems with 11.751 export syntax, just check a different ID that it is none of them
        if (this.startId.equals(this.endId) && !this.startId.equals(ticket)) {
          this.insideRange = false;
        }
    
        // is it end reporting time?
        if (this.endId.equals(ticket) && "complete".equals(attributes.getValue("type"))) {
          this.endReached = true;
        }
    
        if (this.insideRange) {
          // check group
          String groupIdAtt = attributes.getValue("groupid");
          // With a group ID, the groupid attribute must equal it, or the ID is 0 and the event has
          // no groupid; without one, a null group name accepts every event and otherwise the
          // "group" attribute must equal the name.
          boolean correctGroup = this.groupId != null? String.valueOf(this.groupId).equals(groupIdAtt) || this.groupId == 0 && groupIdAtt == null : this.groupName == null || this.groupName.equals(attributes.getValue("group"));
          // check type
          String level = attributes.getValue("level");
          // Events without a level always pass; otherwise the level must be in the include list
          // when it is not empty, and not in the exclude list.
          boolean correctLevel = level == null || (this.includeTypes.isEmpty() || this.includeTypes.contains(level.toLowerCase())) && (this.excludeTypes.isEmpty() || !this.excludeTypes.contains(level.toLowerCase()));
          //check time
          boolean correctTime = true;
          if (this.fromDateTime != null || this.toDateTime != null) {
              // Both time bounds compare against the event's datetime attribute, read in ISO
              // date-time format.
              LocalDateTime eventDateTime = LocalDateTime.parse(attributes.getValue("datetime"), DateTimeFormatter.ISO_DATE_TIME);
              correctTime = this.fromDateTime == null || fromDateTime.isBefore(eventDateTime);
              correctTime = correctTime && (this.toDateTime == null || toDateTime.isAfter(eventDateTime));
          }
          // include in filter
          this.include = correctGroup && correctLevel && correctTime;
          // some feedback
          this.foundEvents = true;
        }
      }

      // optional access part
      else if ("access".equals(localName) || "access".equals(qName)) {
        // access
        String permission = attributes.getValue("permission");
        String method = attributes.getValue("method");
        // Dropping temp discards the event already buffered, and its later elements are no longer
        // stored; the event's count toward currentPosition is taken back.
        if ((!this.permissions.isEmpty() && permission != null && !this.permissions.contains(permission.toLowerCase())) ||
            !this.methods.isEmpty() && method != null && !this.methods.contains(method.toLowerCase())) {
          this.temp = null; // filter out permission and let TicketLog ignore the whole event
          if (this.include) {
            this.currentPosition--;
            if (this.currentPosition <= this.to) this.hasMore = false;
            this.include = false;
          }
        }
      }

      // include is set at the event start, so child elements of an included event are copied as
      // well.
      if (include) {
        if ("event".equals(qName)) {
          // Events before the page are counted but not buffered; a fresh writer is created only
          // for positions inside the page.
          this.currentPosition++;
          if (validPosition())
            this.temp = new XMLStringWriter(XML.NamespaceAware.No);
        }
        // store content in temporary writer
        if (this.temp != null) {
          temp.openElement(qName);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.temp.attribute(name, value);
          }
        } else if (this.currentPosition > to) {
          this.hasMore = true;
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Outside the range no element was opened in temp, so there is nothing to close or flush.
      if (!this.insideRange) return;

      try {
        // Closes each element opened in temp, keeping the buffered event well formed.
        if (this.temp != null)
          this.temp.closeElement();
        if ("event".equals(qName)) {
          if (this.temp != null) {
            this.temp.flush();
            // The finished event is appended to the shared temporary writer that toXML later
            // writes inside the events element.
            this.xml.writeXML(this.temp.toString());
            this.temp = null; // reset
          }
          this.include = false; // reset so don't start in the middle of another ignored element that has same ID
    
          // Once the end ticket's event closes, later events are ignored until a start ticket
          // event opens the range again.
          if (this.endReached) {
            this.insideRange = false;
          }
        }
      } catch (IOException ex) {
        // SAX callbacks can only throw SAXException, so write errors are wrapped.
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text is kept only for events being buffered, so text of skipped or filtered events is
      // dropped.
      if (include && validPosition() && this.temp != null) {
        // store in temporary writer (discarded when invalid start tag)
        this.temp.writeText(ch, start, length);
      }
    }

    /**
     * Returns {@code true} if currentPos is in range for pagination (based on from and to); {@code false} otherwise.
     */
    private boolean validPosition() {
      // A negative to leaves the page without an upper bound; with from 40 and to 60, positions 41
      // to 60 pass.
      return this.currentPosition > this.from && (this.to < 0 || this.currentPosition <= this.to);
    }

    public boolean hasMore() {
      return this.hasMore;
    }
  }
}
