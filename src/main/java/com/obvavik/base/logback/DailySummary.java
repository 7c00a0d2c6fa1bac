package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates a summary of the daily logs.
 *
 */
public final class DailySummary implements DailySummaryView {

  private static final Logger LOGGER = LoggerFactory.getLogger(DailySummary.class);

  /**
   * Orders files oldest-modified first. It compares the sign of the difference rather than casting
   * the long difference to int, which could overflow and flip the order.
   */
  private final static Comparator<File> FILE_AGE = (o1, o2) -> {
    long diff = o1.lastModified() - o2.lastModified();
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  /**
   * Orders tickets by start time, earliest first, using the same sign comparison as FILE_AGE.
   */
  private static final Comparator<TicketSummary> TICKETS_AGE = (o1, o2) -> {
    long diff = o1.started - o2.started;
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  /**
   * The log directory.
   */
  private final File directory;

  /**
   * The date of the summary.
   */
  private Date date;

  /**
   * The tickets to start and end with (included).
   */
  private @Nullable String from = null, to = null;

  /**
   * -1 means tickets from all hours are included.
   */
  private int hour = -1;

  /**
   * The group to include.
   */
  private @Nullable String group = null;

  /**
   * The group ID.
   */
  private @Nullable Long groupId = null;

  /**
   * Whether the logs are access logs.
   */
  private boolean accessLogs = false;

  /**
   * The tickets by group ID.
   */
  private @Nullable Map<Long, List<TicketSummary>> tickets = null;

  /**
   * Can this be grouped by hour?
   */
  private boolean canGroup = false;

  /**
   * Create a new summarizer given a Loggger.
   *
   * @param xlogger The casted logger.
   */
  public DailySummary(XLoggerAdaptor xlogger) {
    this.directory = xlogger.getDirectory();
    this.date = new Date();
  }

  /**
   * Create a new summarizer given a directory of logs.
   *
   * @param directory The directory containing the logs.
   */
  public DailySummary(File directory) {
    this.directory = directory;
    this.date = new Date();
  }

  public void setRange(String from, String to) {
    this.from = from;
    this.to = to;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public void setAccessLogs() {
    this.accessLogs = true;
  }

  public void setCanGroupByHour(boolean canGroup) {
    this.canGroup = canGroup;
  }

  /**
   * Set the date of this summary.
   *
   * @param date the date (must not be <code>null</code>).
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Set the date of this summary from an ISO8601 formatted date.
   *
   * @param date The date to parse (must not be <code>null</code>).
   * @throws ParseException If unable to parse the date into a date.
   */
  public void setDate(String date) throws ParseException {
    this.date = ISO8601.parseAuto(date);
  }

  /**
   * Set the group to include.
   *
   * @param group The group to include, or <code>null</code>.
   */
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Set the group ID to include.
   *
   * @param group The group ID to include, or <code>null</code>.
   */
  public void setGroup(@Nullable Long group) {
    this.groupId = group;
  }

  public void forServer() {
    this.groupId = 0L;
  }

  /**
   * Returns false until build() has run, because tickets is only assigned there.
   */
  public boolean isEmpty() {
    return this.tickets != null && this.tickets.isEmpty();
  }

  /**
   * @return the number of events of this summary at each level, once built.
   */
  public LogDaySummary toLogDaySummary() {
    long infos = 0, warnings = 0, errors = 0;
    for (List<TicketSummary> list : this.tickets.values()) {
      for (TicketSummary t : list) { infos += t.infos; warnings += t.warnings; errors += t.errors; }
    }
    return new LogDaySummary(infos, warnings, errors);
  }

  /**
   * Write this summary as XML.
   *
   * @param xml The XML Writer to use for XML generation.
   * @throws IOException If the XML Writer thrown an exception.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // Must be called after build(), since the ticket map is only set there.
    xml.openElement("summary", true);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    for (Map.Entry<Long, List<TicketSummary>> e : this.tickets.entrySet()) {
      xml.openElement(this.accessLogs? "access" : "group", true);
      // still need to set the group name
      if (!this.accessLogs) {
        // Each list holds at least one ticket, because lists are only created when a ticket is
        // added to them.
        TicketSummary first = e.getValue().get(0);
        if (first.getGroupId() != null) xml.attribute("id", first.getGroupId().toString());
        if (first.getGroupName() != null) xml.attribute("name", first.getGroupName());
      }
      // now list all the tickets for this group
      for (TicketSummary ticket : e.getValue()) {
        ticket.toXML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Generate the summary of the tickets for the stored date.
   *
   * @throws XLogException If something went wrong parsing the logs or the saved summary.
   */
  public void build() throws XLogException {
    XLoggerAdaptor.ensureRollover(); // make sure the rollover has been done
    // Access logs without a ticket range are always grouped by hour, whatever canGroup says.
    boolean mustGroup = this.accessLogs && this.from == null && this.to == null;

    // A saved summary is only reused when grouping applies, because save() writes the grouped form
    // produced below.
    if ((mustGroup || this.canGroup) && this.date != null) {
      File saved = getSummaryFile();
      if (saved.exists()) {
        this.tickets = parseSummary(saved, this.groupId, this.group, this.from, this.to);
        return;
      }
    }
    // otherwise we need to generate the summary
    this.tickets = build(this.directory, this.date, this.groupId, this.group, this.hour, this.from, this.to, this.accessLogs);

    // should we collapse all groups of tickets into one?
    if (this.canGroup || mustGroup) {
      Map<Long, List<TicketSummary>> grouped = new HashMap<>();
      for (Map.Entry<Long, List<TicketSummary>> entry : this.tickets.entrySet()) {
        List<TicketSummary> groupTickets = entry.getValue();
        // Groups with at most MAX_TICKETS (20) tickets are kept as individual tickets unless
        // grouping is forced.
        if (groupTickets.size() <= MAX_TICKETS && !mustGroup) {
          grouped.put(entry.getKey(), groupTickets);
        } else {
          // we need to group by hour
          Map<Integer, List<TicketSummary>> hourTickets = new HashMap<>();
          for (TicketSummary summary : groupTickets) {
            // The hour is taken in the JVM default time zone.
            int startHour = hourFromTimestamp(summary.started);
            hourTickets.computeIfAbsent(startHour, k->new ArrayList<>()).add(summary);

            // now for access logs, we need to also add the ticket into the hours it spanned
            if (accessLogs) {
              int endHour = hourFromTimestamp(summary.ended);
              // A ticket from 9:40 to 11:10 is added to hours 9, 10 and 11. If the end hour is
              // earlier than the start hour, for example across midnight, only the start hour is
              // used.
              for (int i = startHour + 1; i <= endHour; i++) {
                hourTickets.computeIfAbsent(i, k->new ArrayList<>()).add(summary);
              }
            }
          }
          List<TicketSummary> newGroupTickets = new ArrayList<>();
          // The hour map has no defined order, so the result is sorted again after this loop.
          for (int hour : hourTickets.keySet()) {
            List<TicketSummary>sorted = hourTickets.get(hour);
            // Sorting makes the first ticket the earliest, which gives the merged ticket its start
            // time and the first part of its ID.
            sorted.sort(TICKETS_AGE);
            TicketSummary first = sorted.get(0);
            if (sorted.size() == 1) {
              // If only one ticket in this hour, we simply add the ticket without modification
              // except for access logs where we add the hour of the start of the activity
              if (accessLogs) {
                // For example hour 9 gives "9:00 - 10:00 : 1 ticket". The start time stays that of
                // the ticket, not the top of the hour.
                String title = hour + ":00 - " + (hour +1) + ":00 : 1 ticket";
                TicketSummary hourTicket = new TicketSummary(first.id, first.started, title, first.groupId, first.groupName, first.username, 1);
                hourTicket.infos = first.infos;
                hourTicket.errors = first.errors;
                hourTicket.warnings = first.warnings;
                hourTicket.startedToday = first.startedToday;
                hourTicket.endedToday = first.endedToday;
                hourTicket.ended = first.ended;
                newGroupTickets.add(hourTicket);
              } else {
                newGroupTickets.add(first);
              }
            } else {

              // Create a summary ticket for all those tickets over the hour
              String id = first.id + "." + sorted.get(sorted.size() -1).id;
              String title = hour + ":00 - " + (hour +1) + ":00 : " + sorted.size() + " tickets";
              // There is no single author for a merged ticket, and size counts tickets, not
              // events.
              TicketSummary hourTicket = new TicketSummary(id, first.started, title, first.groupId, first.groupName, null, sorted.size());
              hourTicket.startedToday = first.startedToday;
              for (TicketSummary t : sorted) {
                hourTicket.infos += t.infos;
                hourTicket.errors += t.errors;
                hourTicket.warnings += t.warnings;
                // The end values come from the ticket that started last, which may not be the one
                // that ended last.
                hourTicket.endedToday = t.endedToday;
                hourTicket.ended = t.ended;
              }

              // Add the collapsed ticket to the group list
              newGroupTickets.add(hourTicket);
            }
          }
          // Restores chronological order across hours.
          newGroupTickets.sort(TICKETS_AGE);
          grouped.put(entry.getKey(), newGroupTickets);
        }
      }
      this.tickets = grouped;
    }
  }

  /**
   * Returns the actual file containing, or to contain the daily summary for this date.
   *
   * @return the log file.
   */
  public File getSummaryFile() {
    // The summary file name is derived from the calendar-date form of the summary date.
    String iso = ISO8601.CALENDAR_DATE.format(this.date.getTime());
    return getSummaryFile(this.directory , iso);
  }

  /**
   * Save this summary, assumes the summary has already been built.
   *
   * @throws IOException If thrown by generating the output.
   */
  public void save() throws IOException {
    save(false);
  }

  /**
   * Save this summary, assumes the summary has already been built.
   *
   * @param overwrite If <code>false</code>, doesn't overwrite the file if it exists already.
   * @throws IOException If thrown by generating the output.
   */
  public void save(boolean overwrite) throws IOException {
    File summary = getSummaryFile();
    // An existing summary is kept unless overwrite is requested.
    if (!summary.exists() || overwrite) {
      try (FileOutputStream os = new FileOutputStream(summary)) {
        // Closing the file stream does not flush the writers wrapped around it, so the XML is
        // flushed explicitly before the try block ends.
        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        XMLWriter xml = new XMLWriterImpl(writer, true);
        toXML(xml);
        xml.flush();
      }
    }
  }

  /**
   * Returns the actual file containing the daily summary for this date.
   *
   * @param directory the directory containing the daily logs.
   * @param date      the date of the summary.
   *
   * @return the summary file.
   */
  public static File getSummaryFile(File directory, String date) {
    // The file name is "summary-" followed by the date and ".xml", inside the log directory.
    return new File(directory , "summary-" + date + ".xml");
  }

  /**
   * Return the hour from the specified timestamp assuming the JVM is set up
   * with the correct timezone
   *
   * @param timestamp A Long representing a timestamp (in milliseconds)
   * @return The hour (0-23)
   */
  private static int hourFromTimestamp(long timestamp) {
    // The result depends on the JVM default time zone, so summaries from different zones disagree
    // on hours.
    return LocalDateTime.ofInstant(new Date(timestamp).toInstant(), ZoneId.systemDefault()).getHour();
  }

  /**
   * Generate the summary from an existing XML file (snapshot).
   *
   * @param summaryFile The file containing the summary.
   * @param id          The group id.
   * @param group       The group name.
   * @param from        The ticket to start with (included)
   * @param to          The ticket to end with (included)
   *
   * @throws XLogException If something went wrong.
   */
  private static Map<Long, List<TicketSummary>> parseSummary(File summaryFile, @Nullable Long id, String group, String from, String to) throws XLogException {
    // A group ID takes precedence over a group name when both are set.
    SummaryParser collector = id != null? new SummaryParser(id, from, to) : new SummaryParser(group, from, to);
    try {
      // The parser is not namespace aware, so the handlers match on qName as well as localName.
      SAXParserFactory factory  = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      XLogs.parse(summaryFile, factory.newSAXParser(), collector);
    } catch (SAXException | ParserConfigurationException | IOException ex) {
      LOGGER.error("Unable to generate log summary for {}", summaryFile.getName(), ex);
      throw new XLogException(ex);
    }
    return collector.getData();
  }

  /**
   * Generate the summary.
   *
   * @param directory    The directory containing the logs.
   * @param date         The date compatible with the logs.
   * @param id           The ID of the group.
   * @param group        The name of the group.
   * @param hour         The hour to restrict the tickets to, or -1 for all hours.
   * @param from         The ID of the ticket to start from (included). If <code>null</code> start from the beginning.
   * @param to           The ID of the ticket to end at (included). If <code>null</code> process until the end.
   * @param accessLogs   If logs are access logs
   *
   * @throws XLogException If something went wrong parsing the XML logs.
   */
  private static Map<Long, List<TicketSummary>> build(File directory, Date date, @Nullable Long id, String group, int hour, String from, String to, boolean accessLogs) throws XLogException {
    // List files, sort by date
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".xlog");
    File[] xlogs = directory.listFiles(filter);
    // listFiles returns null when the path is not a readable directory.
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");
    // Files are parsed oldest first, so events arrive in order and tickets left open in one file
    // can be completed in a later one.
    Arrays.sort(xlogs, FILE_AGE);

    // Parse files one at a time
    SummaryCollector collector = id != null? new SummaryCollector(id, from, to, hour, accessLogs) : new SummaryCollector(group, from, to, hour, accessLogs);
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // One parser is reused for every file, and the collector keeps its state across files.
      SAXParser parser = factory.newSAXParser();
      for (File xlog : xlogs) {
        try {
          XLogs.parse(xlog, parser, collector);
        } catch (SAXException | IOException ex) {
          LOGGER.error("Unable to generate log summary for {}", xlog.getName(), ex);
          throw new XLogException(ex);
        }
      }
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to generate log summary", ex);
      throw new XLogException(ex);
    }

    return collector.getData();
  }

  /**
   * Summary of a ticket
   *
   */
  private static class TicketSummary implements XMLWritable, Comparable<TicketSummary> {

    private final String id;
    private final long started;
    private final @Nullable Long groupId;
    private final @Nullable String groupName;
    private final String title;
    private @Nullable String username;

    private long ended;
    private int errors = 0;
    private int warnings = 0;
    private int infos = 0;
    private int size;
    private boolean startedToday = false;
    private boolean endedToday = false;

    public TicketSummary(String id, long started, String title, Long groupId, String groupName, @Nullable String username, int size) {
      this.id = id;
      this.title = title;
      this.started = started;
      // The end starts equal to the start, so a ticket with one event has a duration of 0.
      this.ended = started;
      this.groupId = groupId;
      this.groupName = groupName;
      this.username = username;
      this.size = size;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("ticket");
      xml.attribute("id", this.id);
      xml.attribute("title", this.title);
      xml.attribute("infos", Integer.toString(this.infos));
      xml.attribute("warnings", Integer.toString(this.warnings));
      xml.attribute("errors", Integer.toString(this.errors));
      xml.attribute("started", ISO8601.format(this.started, ISO8601.DATETIME));
      xml.attribute("ended", ISO8601.format(this.ended, ISO8601.DATETIME));
      xml.attribute("duration", Long.toString(this.ended - this.started));
      xml.attribute("size", this.size);
      xml.attribute("hour", hourFromTimestamp(this.started));
      if (this.username != null) xml.attribute("author", this.username);
      if (this.groupId != null) xml.attribute("gid", this.groupId.toString());
      if (this.groupName != null) xml.attribute("gname", this.groupName);
      // Only false values are written, and SummaryParser reads a missing attribute as true.
      if (!this.startedToday) xml.attribute("start", "false");
      if (!this.endedToday) xml.attribute("complete", "false");
      xml.closeElement();
    }

    @Override
    public int compareTo(TicketSummary o) {
      long c = this.started - o.started;
      return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    public @Nullable Long getGroupId() {
      return this.groupId;
    }

    public @Nullable String getGroupName() {
      return this.groupName;
    }

  }
  /**
   * Above this many tickets, a group is collapsed into hourly tickets.
   */
  private static final int MAX_TICKETS = 20;

  /**
   * Parse the SAX events to generate the list of tickets
   *
   */
  private static class SummaryCollector extends DefaultHandler {

    private final boolean isGroupID;

    private boolean inError = false;
    private boolean lastInRange = false;
    private boolean inRange;
    private @Nullable String currentTicketID = null;

    private final @Nullable String group, from, to;
    private final int hour;
    private final boolean accessLogs;
    private final Map<Long, List<TicketSummary>> data = new HashMap<>();
    private final Map<String, TicketSummary> tickets = new HashMap<>();

    /**
     * Tickets that have started but not completed yet.
     */
    private final Collection<String> openTickets = new ArrayList<>();

    public SummaryCollector(@Nullable String group, @Nullable String from, @Nullable String to, int hour, boolean accessLogs) {
      this.group = group;
      this.isGroupID = false;
      this.from = from; this.to = to;
      this.hour = hour;
      this.accessLogs = accessLogs;
      // Without a start ticket collecting starts at once. Otherwise it waits until the ticket equal
      // to from is seen.
      this.inRange = this.from == null;
    }

    public SummaryCollector(@Nullable Long group, @Nullable String from, @Nullable String to, int hour, boolean accessLogs) {
      this.group = group != null? group.toString() : null;
      this.isGroupID = true;
      this.from = from; this.to = to;
      this.hour = hour;
      this.accessLogs = accessLogs;
      this.inRange = this.from == null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // optimisation to avoid parsing the log unnecessarily
      if (!this.inRange && this.openTickets.isEmpty() && !this.tickets.isEmpty()) return;
      // The early return above skips everything once the range has ended, no ticket is open and at
      // least one ticket was collected.
      if ("event".equals(localName) || "event".equals(qName)) {

        String level     = attributes.getValue("level");
        String groupName = attributes.getValue("group");
        String groupId   = attributes.getValue("groupid");
        String ticket    = attributes.getValue("ticket");
        String timestamp = attributes.getValue("timestamp");
        String username  = attributes.getValue("username");
        String type      = attributes.getValue("type");

        if (ticket == null || timestamp == null) return; // won't count partial info
        // The timestamp must be epoch milliseconds.
        long datetime = Long.parseLong(timestamp);

        int hour = -1;
        // For access logs each hour becomes a separate ticket, for example ticket "T" at 14:xx
        // becomes "T-14".
        if (this.accessLogs) {
          // if accessLogs we treat each hour as a separate ticket
          hour = hourFromTimestamp(datetime);
          ticket = ticket + "-" + hour;
        }

        // only track group ID if matching
        String group = this.isGroupID? groupId : groupName;
        // A missing or non-numeric group ID becomes -1. A missing group value is then treated as
        // "0", which is the ID forServer() filters on.
        Long groupID = groupId != null && groupId.matches("^\\d+$") ? Long.parseLong(groupId) : -1;

        if (group == null) group = "0";

        // Once the from ticket is seen, the range stays on until the to ticket completes.
        if (!this.inRange) {
          // make sure we should start this ticket
          this.inRange = ticket.equals(this.from);
        }

        // With an hour filter, each event decides the range on its own. The local hour is only
        // computed for access logs.
        if (this.hour > -1) {
          this.inRange = hour == this.hour;
        }

        // Continue only if in range or the ticket was started, and the group matches
        if ((this.inRange || this.openTickets.contains(ticket))
            && (this.accessLogs || this.group == null || group.equals(this.group))) {

          TicketSummary summary = this.tickets.get(ticket);
          if (summary == null) {
            String title = attributes.getValue("title");
            if (title == null)
              title = "[Untitled #"+ticket+"]"; // title could be null
            // Size starts at 0 because every event, including this first one, increments it below.
            summary = new TicketSummary(ticket, datetime, title, groupID, groupName, username, 0);
            this.tickets.put(ticket, summary);
            // All access-log tickets share the key 0.
            List<TicketSummary> list = this.data.computeIfAbsent(this.accessLogs?0L:groupID, k -> new ArrayList<>());
            list.add(summary);
            // Keeps each group's list in start-time order.
            Collections.sort(list);
            // The ticket stays open until a complete event, which lets later events pass the range
            // check. Access-log tickets are closed on the same event.
            this.openTickets.add(ticket);
          }

          // Log Summary
          if (Strings.isEmpty(summary.username) && !Strings.isEmpty(username)) summary.username = username;
          summary.size++;
          if ("INFO".equals(level)) summary.infos++;
          else if ("WARN".equals(level))  summary.warnings++;
          else if ("ERROR".equals(level)) { summary.errors++;  this.inError = true; }
          // Assumes events arrive in chronological order, so the last event seen gives the end
          // time.
          summary.ended = datetime;

          if ("start".equals(type)) summary.startedToday = true;
          if ("complete".equals(type) || accessLogs) {
            this.openTickets.remove(ticket);
            summary.endedToday = true;
            // The to ticket is inclusive. The range ends when that event element closes. For
            // access logs this only applies without an hour filter.
            if (ticket.equals(this.to) && (!accessLogs || this.hour == -1)) this.lastInRange = true;
          }
        }
        // Remembered so that a job element nested in this event can adjust the ticket's counts.
        this.currentTicketID = ticket;

      } else if ("job".equals(localName) || "job".equals(qName)) {

        // Don't count the error twice when a job failure is reported within an error event
        if (this.currentTicketID != null && this.inError && "FAIL".equals(attributes.getValue("type"))) {
          TicketSummary summary = this.tickets.get(this.currentTicketID);
          if (summary != null) summary.errors--;
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // optimisation to avoid unnecessary parsing
      if (!this.inRange && this.openTickets.isEmpty() && !this.tickets.isEmpty()) return;
      if ("event".equals(localName) || "event".equals(qName)) {
        // Per-event state is reset at the end of each event.
        this.currentTicketID = null;
        this.inError = false;
        if (this.lastInRange) this.inRange = false;
      }
    }

    public Map<Long, List<TicketSummary>> getData() {
      return this.data;
    }

    public Map<String, TicketSummary> getTickets() {
      return this.tickets;
    }
  }

  /**
   * Parse the SAX events to generate the list of tickets
   *
   */
  private static class SummaryParser extends DefaultHandler {

    private final boolean isGroupID;
    private boolean inRange;

    private @Nullable Long currentGroupID = null;
    private @Nullable String currentGroupName = null;
    private final @Nullable String group, from, to;
    private final Map<Long, List<TicketSummary>> data = new HashMap<>();

    public SummaryParser(@Nullable String group, @Nullable String from, @Nullable String to) {
      this.group = group;
      this.isGroupID = false;
      this.from = from; this.to = to;
      this.inRange = this.from == null;
    }

    public SummaryParser(@Nullable Long group, @Nullable String from, @Nullable String to) {
      this.group = group != null? group.toString() : null;
      this.isGroupID = true;
      this.from = from; this.to = to;
      this.inRange = this.from == null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // optimisation to avoid unnecessary parsing
      if (!this.inRange && !this.data.isEmpty()) return;
      if ("group".equals(localName) || "group".equals(qName)) {

        this.currentGroupName = attributes.getValue("name");
        String id = attributes.getValue("id");
        // Unlike event logs, negative group IDs are accepted here. A missing or non-numeric ID
        // becomes -1.
        this.currentGroupID = id != null && id.matches("^-?\\d+$") ? Long.parseLong(id) : -1;

      } else if ("access".equals(localName) || "access".equals(qName)) {

        // Access summaries are stored under group 0, matching the ID used by forServer().
        this.currentGroupID = 0L;

      } else if ("ticket".equals(localName) || "ticket".equals(qName)) {

        // Without a group filter, tickets outside any group or access element are skipped.
        if (this.group != null) {
          // only track group if matching: check the ID matches
          if (this.isGroupID && this.currentGroupID != null && !this.group.equals(this.currentGroupID.toString())) return;
          // check the name matches
          if (!this.isGroupID && !this.group.equals(this.currentGroupName)) return;
        } else if (this.currentGroupID == null) return;

        String id        = attributes.getValue("id");
        String title     = attributes.getValue("title");
        String username  = attributes.getValue("author");
        String infos     = attributes.getValue("infos");
        String warnings  = attributes.getValue("warnings");
        String errors    = attributes.getValue("errors");
        String started   = attributes.getValue("started");
        String ended     = attributes.getValue("ended");
        String gid       = attributes.getValue("gid");
        String gname     = attributes.getValue("gname");
        String size      = attributes.getValue("size");

        if (id == null || started == null) return; // won't count partial info

        // An unparseable start time is logged and left as 0.
        long startedTime = 0;
        try {
          startedTime = ISO8601.parseAuto(started).getTime();
        } catch (ParseException ex) {
          LOGGER.warn("Invalid started date {} for ticket {}", started, id, ex);
        }

        if (!this.inRange) {
          // make sure we should start this ticket
          this.inRange = id.equals(this.from);
        }

        // Continue only if in range
        if (this.inRange) {

          List<TicketSummary> list = this.data.computeIfAbsent(this.currentGroupID, k -> new ArrayList<>());

          // A missing size attribute gives -1.
          TicketSummary summary = new TicketSummary(id, startedTime, title, gid == null ? this.currentGroupID : Integer.parseInt(gid, 10), gname == null ? this.currentGroupName : gname, username, size == null ? -1 : Integer.parseInt(size));
          if (infos != null) summary.infos = Integer.parseInt(infos);
          if (warnings != null) summary.warnings = Integer.parseInt(warnings);
          if (errors != null) summary.errors= Integer.parseInt(errors);
          if (ended != null) {
            try {
              summary.ended = ISO8601.parseAuto(ended).getTime();
            } catch (ParseException ex) {
              LOGGER.warn("Invalid ended date {} for ticket {}", ended, id, ex);
            }
          }
          // A missing attribute counts as true, matching how toXML only writes false values.
          summary.startedToday = !"false".equals(attributes.getValue("start"));
          summary.endedToday = !"false".equals(attributes.getValue("complete"));

          list.add(summary);
          Collections.sort(list);
          // The to ticket is included. After it, the early return skips the rest of the file
          // because data is no longer empty.
          if (id.equals(this.to)) this.inRange = false;
        }
      }
    }

    public Map<Long, List<TicketSummary>> getData() {
      return this.data;
    }

  }

}
