/*
 * Builds the XML summary of one log folder across days, optionally limited to one group. build
 * must run first: it rolls the logs over if needed and goes through each past day that has .xlog
 * files. For each such day it uses the cached totals, or writes a daily summary file when none
 * exists. It then computes today's summary from the cache or from the logs, and caches it if it is
 * not empty. toXML writes, under a root element, today's summary, the cached past days, and then
 * every other saved summary file. Each such file either has its matching groups copied through
 * GroupFilter or is deleted when that day's archives are gone. group, todaySummary and
 * pastSummaries are the state shared between the two calls.
 */
package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class OverallSummaryBuilder implements XMLWritable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OverallSummaryBuilder.class);

  /** Sort files from oldest to newest */
  private static final Comparator<File> FILE_AGE = (f1, f2) -> {
    long diff = f1.lastModified() - f2.lastModified();
    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
  };

  /** Filename filter to return only the summary files. */
  public static final FilenameFilter SUMMARY_FILTER = (dir, name) -> name.startsWith("summary") && name.endsWith(".xml");

  /** The folder containing the log files from which summaries are generated. */
  private final File directory;

  /** The name of the corresponding log files. */
  private final String logFileName;

  /** the type of log (folder) used by the cache */
  private final String logType;

  /** Used to identify a group of logs (by sequence ID). */
  private @Nullable Long group = null;

  /** summary of today's messages */
  private @Nullable DailySummaryView todaySummary = null;

  /** summary of past messages, keyed by date */
  private final Map<String, DailySummaryView> pastSummaries = new HashMap<>();

  /**
   * Create new summary generator for the given type of log.
   *
   * @param xlogger     the {@link XLoggerAdaptor}
   */
  public OverallSummaryBuilder(XLoggerAdaptor xlogger) {
    this.directory = xlogger.getDirectory();
    this.logFileName = xlogger.getLogFileName();
    this.logType = xlogger.getLogDirectory();
  }

  /**
   * Set the group of logs to consider when generating the summary
   */
  public void setGroup(Long group) {
    // Must be set before build, since build keys the cache lookups and today's summary on it.
    this.group = group;
  }

  /**
   * @return the group of logs used to generate the summary or null if include all groups of logs.
   */
  public @Nullable Long getGroup() {
    return this.group;
  }

  /**
   * Creates the daily summary files if necessary, and the overall summary.
   *
   * @throws XLogException If a problem occurs when generating the summaries
   */
  public void build() throws XLogException {

    // verify if need to roll over
    XLoggerAdaptor.ensureRollover();

    // get the unsorted list of files in that dir
    List<String> dates = getLogFileDates(this.directory);

    // prepare the summary XML
    this.pastSummaries.clear();
    // Only days found in the cache go into pastSummaries; days with a saved file, including one
    // just written here, are read from that file in toXML instead.
    for (String date : dates) {
      File f = DailySummary.getSummaryFile(this.directory, date);
      LocalDate pastDate = LocalDate.parse(date);
      Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(this.logType, pastDate, this.group);
      if (cached.isPresent()) {
        // cached avoids work on older logs
        pastSummaries.put(date, new CachedDailyTotals(cached.get(), pastDate, this.group));
      } else if (!f.exists()) {
        LOGGER.info("Generating daily summary for {} in {}", date, this.directory.getName());
        // force creation of the summary for that date
        DailySummary daily = new DailySummary(this.directory);
        // The daily file is built with hourly grouping and no group set; filtering by group
        // happens later, when the file is read through GroupFilter.
        daily.setCanGroupByHour(true);
        // The access log is summed up in its own form, as the archive tasks save it
        if (LogFolder.forDirectory(this.directory) == LogFolder.ACCESS) daily.setAccessLogs();
        try {
          // Parse and save failures are both wrapped in XLogException, so one bad day stops the
          // whole build.
          daily.setDate(ISO8601.parseAuto(date));
          daily.build();
          daily.save();
        } catch (ParseException ex) {
          throw new XLogException(ex);
        } catch (IOException ex) {
          throw new XLogException("Unable to save the summary for " + date, ex);
        }
      }

    }

    // add today's summary if not saved yet
    LocalDate today = LocalDate.now();
    Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(this.logType, today, this.group);
    if (cached.isPresent()) {
      this.todaySummary = new CachedDailyTotals(cached.get(), today, this.group);
    } else {
      // Today has no saved summary file; it is rebuilt from the logs whenever the cache has
      // nothing for it.
      DailySummary todays = new DailySummary(this.directory);
      todays.setGroup(this.group);
      todays.build();
      this.todaySummary = todays;
      // don't cache summary for empty day
      if (!todays.isEmpty()) {
        LogSummaryCache.INSTANCE.populate(this.logType, this.group, todays.toLogDaySummary());
      }
    }

  }

  /**
   * List of dates with log files
   */
  private List<String> getLogFileDates(File directory) {
    List<String> dates = new ArrayList<>();
    // Today is excluded, so no daily summary file is written for a day that is still being logged.
    String today = ISO8601.today(); // as yyyy-mm-dd
    String[] logFiles = directory.list();
    // directory.list gives null when the directory cannot be read, which is treated as an error
    // rather than as an empty result.
    if (logFiles == null) {
      throw new IllegalStateException("Unable to list files in log directory!");
    }
    for (String name : logFiles) {
      // For emails-yyyy-mm-dd.xlog, the text between the first dash and the first dot is
      // yyyy-mm-dd.
      int dashIndex = name.indexOf('-');
      // Log files are named after their date: <name>-<yyyy-mm-dd>.<extension>
      if (LogArchives.isLogFile(name, ".xlog") && dashIndex > 0) {
        // Just get the date part between the first dash and the first dot
        String date = name.substring(dashIndex + 1, name.indexOf('.'));
        // creates date summary for ALL dates but today
        if (!dates.contains(date) && !today.equals(date)) {
          // A day can have several log files, so each date is added only once.
          dates.add(date);
        }
      }
    }
    return dates;
  }

  // INTERFACE IMPLEMENTATION

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // open enclosing element
    xml.openElement("root", true);

    // add overall summary
    File[] summaries = this.directory.listFiles(SUMMARY_FILTER);
    if (summaries == null) {
      throw new IllegalStateException("Unable to list file in log directory!");
    }
    // Oldest first by last modification time, which is the order the saved summaries are written
    // in.
    Arrays.sort(summaries, FILE_AGE);

    // One filter serves all files; each file's summary and group elements reset its date and
    // include state.
    GroupFilter collector = new GroupFilter(xml, this.group);
    try {
      // add today's summary
      if (this.todaySummary != null && !this.todaySummary.isEmpty()) {
        // Written only when build has produced it and it is not empty.
        this.todaySummary.toXML(xml); // add today's
      }

      // add summaries for past days
      for (DailySummaryView cached : pastSummaries.values()) {
        if (!cached.isEmpty()) {
          cached.toXML(xml);
        }
      }

      // A failure creating the parser is logged and skips every saved summary, but the root
      // element is still closed.
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();

      // add the saved summaries of the days not already added
      for (File summary : summaries) {
        // Days already written from the cache are skipped, so each day appears once.
        String date = getSummaryDate(summary);
        // check we have not already added that summary
        if (!pastSummaries.containsKey(date)) {
          // check if we actually have log files for that date
          if (LogArchives.hasArchives(this.directory, this.logFileName, date)) {
            parse(summary, parser, collector);
          } else {
            // no log files exist anymore, delete summary then
            LOGGER.debug("Deleting summary log file {} as no log file exists for {}", summary.getName(), date);
            // A summary whose day has no archives left is removed, so saved summaries follow the
            // retention of the logs.
            deleteOldSummary(summary);
          }
        }
      }
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to generate log summary", ex);
    }

    // close enclosing element
    xml.closeElement();
  }

  public static String getSummaryDate(File summary) {
    // Takes the text between the first dash and the first dot: summary-yyyy-mm-dd.xml gives
    // yyyy-mm-dd.
    int dash = summary.getName().indexOf('-');
    return summary.getName().substring(dash + 1, summary.getName().indexOf('.'));
  }

  private void deleteOldSummary(File summary) {
    try {
      // Files.delete throws if the file is missing or locked; the failure is only logged.
      Files.delete(summary.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Failed to delete summary log file {}", summary.getName(), ex);
    }
  }

  /**
   * Parse an existing summary file.
   *
   * @param xlog    the summary file
   * @param parser  the SAX parser to use
   * @param handler the handler used for parsing
   *
   * @throws IOException if the file cannot be read
   */
  private static void parse(File xlog, SAXParser parser, DefaultHandler handler) throws IOException {
    // Set up reader and handler
    try (FileInputStream in = new FileInputStream(xlog)) {
      // The file is read as UTF-8 through a WrappingReader given an opening and a closing events
      // tag, so its content is parsed under a single events element.
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8),
            "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } catch (SAXException ex) {
      // A malformed file is logged and parsing moves on to the next saved summary.
      LOGGER.error("unable to generate log summary", ex);
    }
  }

  /**
   * A SAX handler parsing the old/saved version of the daily summary and copying
   * only the part about the group of logs this object is interested in.
   * <br>
   * The handler will parse the file until the first element matching
   * <code>&lt;group&nbsp;id="&lt;groupID&gt;"&gt;</code>, or <code>&lt;access&gt;</code> of the access
   * log when all the groups are included. When it finds this tag, it will copy the summary metadata
   * into the XML stream passed in the constructor and will copy until its closing element.
   */
  private static class GroupFilter extends DefaultHandler {

    /** The stream to use to copy content. */
    private final XMLWriter xml;

    /** Which group to include in the summary */
    private final @Nullable String groupId;

    /** Summary date */
    private @Nullable String date;

    /** Keep track of where we are. */
    private final Deque<String> elements = new ArrayDeque<>();

    /** Whether we have found the group we're looking for. */
    private boolean include;

    /** Whether we are parsing metadata from the summary. */
    private boolean inSummary;

    /**
     * A new filter on a given group.
     *
     * @param xml   Where to copy the XML events matching the group.
     * @param group can be null to include all the groups and all data
     */
    public GroupFilter(XMLWriter xml, @Nullable Long group) {
      this.xml = xml;
      // Stored as text, to compare with each group element's id attribute.
      this.groupId = group != null ? group.toString() : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      try {
        if ("summary".equals(qName)) {
          // Kept for the summary element written when a matching group is found; a summary with no
          // matching group writes nothing at all.
          date = attributes.getValue("date");

        } else if (("group".equals(qName) || "access".equals(qName))
            && (this.groupId == null || this.groupId.equals(attributes.getValue("id")))) {
          // Set before the copy below, so the matching group element itself is copied too.
          include = true;
          if (!inSummary) {
            // Opened at most once per input summary, on its first matching group, and closed when
            // that summary ends.
            xml.openElement("summary", true);
            xml.attribute("date", date);
            inSummary = true;
          }
        }

        if (include) {
          xml.openElement(qName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            xml.attribute(name, value);
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
      // Pushed for every element, copied or not, so that characters can see the innermost open
      // element.
      this.elements.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // remove takes the head of the deque, which is the element pushed last.
      this.elements.remove();
      try {
        if (include) {
          xml.closeElement();
        }
        if ("group".equals(qName) || "access".equals(qName)) {
          // Cleared after the closeElement above, so the group's own end tag is still written.
          include = false;
        } else if (inSummary && "summary".equals(qName)) {
          xml.closeElement();
          inSummary = false;
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String element = this.elements.peek();
      // Text directly inside a group element is dropped, while the text of its descendants is
      // copied.
      if (include && !"group".equals(element) && !"access".equals(element)) {
        try {
          xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Error while filtering log content", ex);
        }
      }
    }

  }

}
