/*
 * Counts one day's security events per type and level, and stores the result as summary-DATE.xml
 * in the security log folder. get chooses a source in this order: the summary cache, then a fresh
 * scan of today's logs that also seeds the cache, then a saved XML file for past days, and finally
 * a scan that is saved only when no compression is running in the folder. build parses every line
 * with SecurityEvent.parse. load and parse read the XML back with a SAX handler that accepts only
 * summary and events elements. Counts are held as TypeSummary entries, one for each event type
 * seen.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.util.XMLHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Allows to read and store a security log summary.
 *
 */
public final class SecurityLogSummary implements XMLWritable {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityLogSummary.class);

  /**
   * The date of the summary.
   */
  private final LocalDate date;

  /**
   * The data summary.
   */
  private List<TypeSummary> typeSummaries = new ArrayList<>();

  /**
   * Creates a new summary for the specified day.
   *
   * @param date The day, in the local time zone.
   */
  public SecurityLogSummary(LocalDate date) {
    this.date = date;
  }

  public LocalDate getDate() {
    return this.date;
  }

  /**
   * Types with no entry are absent, not zero. The map iterates in enum order and cannot be
   * modified.
   */
  public Map<EventType, LogDaySummary> getCounts() {
    EnumMap<EventType, LogDaySummary> counts = new EnumMap<>(EventType.class);
    for (TypeSummary summary : this.typeSummaries) {
      counts.put(summary.type, summary.toLogDaySummary());
    }
    return Collections.unmodifiableMap(counts);
  }

  /**
   * @return The file associated with this summary.
   */
  public File getFile() {
    // LocalDate.toString gives the ISO form yyyy-MM-dd used in the file name.
    return new File(SecurityLog.getFolder(), "summary-" + this.date + ".xml");
  }

  public boolean isAvailable() {
    return getFile().exists();
  }

  /**
   * Returns the summary for the specified day.
   *
   * @param date The day of the summary.
   *
   * @return The summary.
   *
   * @throws IOException Should any I/O error happen.
   */
  public static SecurityLogSummary get(LocalDate date) throws IOException {

    // Try reading from cache first
    SecurityLogSummary summary = getCached(date);
    if (summary != null)
      return summary;

    summary = new SecurityLogSummary(date);
    // LocalDate.now() uses the system zone, the same zone build uses to find the day's files.
    // Today's summary is rebuilt and cached but never written to a file.
    if (date.equals(LocalDate.now())) {
      // Today's file: read from log files
      summary.build();
      summary.populateCache();
    } else {
      // A past day without a saved file is rebuilt from the logs. It is saved only if LogArchives
      // reports no compression in progress in the security folder.
      if (summary.isAvailable()) {
        // An existing summary exists
        summary.load();
      } else {
        // Not cached, try to build from log files
        summary.build();

        // The log summary may be still processed, do not save it
        if (!LogArchives.isCompressing(SecurityLog.getFolder())) {
          // The log is not being compressed, it's safe enough to save the summary for later viewing
          summary.save();
        }
      }
    }

    return summary;
  }

  /**
   * Returns the cached log summary for the specified date or <code>null</code>
   * if it is not found or there are issues.
   *
   * @param date The date
   *
   * @return the corresponding summary or <code>null</code>.
   *
   * @throws IOException Should any I/O error happen.
   */
  private static @Nullable SecurityLogSummary getCached(LocalDate date) throws IOException {
    // The entry with a null type key holds the day's totals. Without it the cache counts as empty
    // for this date and null is returned.
    if (LogSummaryCache.INSTANCE.get(SecurityLog.NAME, date, null).isEmpty())
      return null;
    SecurityLogSummary summary = new SecurityLogSummary(date);
    EnumMap<EventType, TypeSummary> counters = new EnumMap<>(EventType.class);
    for (EventType type : EventType.values()) {
      // Cached counts are longs and are narrowed to int by the casts below.
      Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(SecurityLog.NAME, date, type.code());
      if (!cached.isEmpty()) {
        TypeSummary counter = counters.computeIfAbsent(type, TypeSummary::new);
        counter.setInfos((int)cached.get().infos());
        counter.setWarnings((int)cached.get().warnings());
        counter.setErrors((int)cached.get().errors());
      }
    }
    // The values come out in enum declaration order.
    summary.typeSummaries = new ArrayList<>(counters.values());
    return summary;
  }

  /**
   * Populates the cache with the values of this summary.
   *
   * @throws IOException Should any I/O error happen.
   */
  private void populateCache() throws IOException {
    // Writes one cache entry per type, then a total under the null key, which is the entry
    // getCached checks first.
    int infos = 0;
    int warnings = 0;
    int errors = 0;
    for (TypeSummary summary : this.typeSummaries) {
      LogSummaryCache.INSTANCE.populate(SecurityLog.NAME, summary.type.code(), summary.toLogDaySummary());
      infos += summary.infos;
      warnings += summary.warnings;
      errors += summary.errors;
    }
    // For example, types with (infos, warnings, errors) of (2,1,0) and (3,0,1) give a total of
    // (5,1,1).
    LogSummaryCache.INSTANCE.populate(SecurityLog.NAME, null, new LogDaySummary(infos, warnings, errors));
  }

  /**
   * Builds the summary form log files.
   *
   * @throws IOException Should any I/O error happen.
   */
  public void build() throws IOException {
    // Midnight at the start of the day in the system zone, as a Date for SecurityLog.getFiles.
    Date localDate = Date.from(this.date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    List<File> logs = SecurityLog.getFiles(localDate);
    EnumMap<EventType, TypeSummary> counters = new EnumMap<>(EventType.class);
    for (File log : logs) {
      // An IOException on any file aborts the build. typeSummaries is assigned only at the end, so
      // the previous counts stay in place.
      try (BufferedReader reader = LogArchives.newReader(log)) {
        String line;
        while ((line = reader.readLine()) != null) {
          SecurityEvent e = SecurityEvent.parse(line);
          if (e != null) {
            TypeSummary counter = counters.computeIfAbsent(e.getEventType(), TypeSummary::new);
            // computeIfAbsent runs before this switch, so a type seen only at another level such
            // as DEBUG still gets an entry with all counts zero.
            switch(e.getLevel()) {
              case "INFO":
                counter.infos++;
                break;
              case "WARN":
                counter.warnings++;
                break;
              case "ERROR":
                counter.errors++;
                break;
            }
          }
        }
      }
    }

    this.typeSummaries = new ArrayList<>(counters.values());
  }

  /**
   * Saves the summary to a file.
   *
   * @throws IOException Should any I/O error happen.
   */
  public synchronized void save() throws IOException {
    // Overwrites any existing file for the date. Synchronization is on this instance only.
    File file = getFile();
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      XMLWriterImpl xml = new XMLWriterImpl(writer);
      toXML(xml);
      // Flushes the XML writer before try-with-resources closes the underlying writer.
      xml.flush();
    }
  }

  /**
   * Loads the summary from the current file.
   *
   * @throws IOException Should any I/O error happen.
   */
  public void load() throws IOException {
    // The current counts are kept when the file cannot be parsed or holds a different date.
    // IOException still propagates.
    SecurityLogSummary summary = parse(getFile());
    if (summary != null && summary.getDate().equals(this.date)) {
      this.typeSummaries.clear();
      this.typeSummaries.addAll(summary.typeSummaries);
    }
  }

  /**
   * XML errors are logged and give null, while I/O errors propagate. The result is also null when
   * the document has no summary element.
   */
  public static @Nullable SecurityLogSummary parse(File file) throws IOException {
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      Handler handler = new Handler();
      factory.newSAXParser().parse(file, handler);
      return handler.getLogSummary();
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to load security log summary", ex);
    }
    return null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", this.date.toString());
    for (TypeSummary summary : this.typeSummaries) {
      summary.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * Mutable int counters for one event type. They are filled by build, by the cache and by the SAX
   * handler.
   */
  private static class TypeSummary implements XMLWritable {

    private final EventType type;
    private int infos;
    private int warnings;
    private int errors;

    public TypeSummary(EventType type) {
      this.type = type;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("events", true);
      xml.attribute("type", this.type.id());
      xml.attribute("infos", this.infos);
      xml.attribute("warnings", this.warnings);
      xml.attribute("errors", this.errors);
      xml.closeElement();
    }

    public void setInfos(int infos) {
      this.infos = infos;
    }

    public void setWarnings(int warnings) {
      this.warnings = warnings;
    }

    public void setErrors(int errors) {
      this.errors = errors;
    }

    public LogDaySummary toLogDaySummary() {
      return new LogDaySummary(infos, warnings, errors);
    }

  }

  /**
   * A handler to parser a SAX event.
   */
  private static class Handler extends DefaultHandler {

    private @Nullable SecurityLogSummary summary;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Any other element name stops parsing with a SAXException, which parse turns into a null
      // result.
      switch(qName) {
        case "summary":
          startSummary(attributes);
          break;
        case "events":
          startEvents(attributes);
          break;
        default:
          throw new SAXException("Invalid element: " + qName);
      }
    }

    /**
     * A badly formed date becomes a SAXException. A later summary element would replace the
     * summary and drop the events collected so far.
     */
    void startSummary(Attributes attributes) throws SAXException {
      try {
        String date = attributes.getValue("date");
        this.summary = new SecurityLogSummary(LocalDate.parse(date));
      } catch (DateTimeException ex) {
        throw new SAXException("Invalid date value");
      }
    }

    /**
     * An unknown or missing type falls back to OTHER. A count that is not a number throws
     * NumberFormatException, a subclass of IllegalArgumentException, and is reported as an invalid
     * value. Events that come before any summary element are discarded.
     */
    void startEvents(Attributes attributes) throws SAXException {
      try {
        EventType type = EventType.fromId(attributes.getValue("type"));
        TypeSummary typeSummary = new TypeSummary(type);
        typeSummary.setInfos(Integer.parseInt(attributes.getValue("infos")));
        typeSummary.setWarnings(Integer.parseInt(attributes.getValue("warnings")));
        typeSummary.setErrors(Integer.parseInt(attributes.getValue("errors")));
        if (this.summary != null) {
          this.summary.typeSummaries.add(typeSummary);
        }
      } catch (NullPointerException ex) {
        throw new SAXException("Missing attribute value");
      } catch (IllegalArgumentException ex) {
        throw new SAXException("Invalid attribute value");
      }
    }

    public @Nullable SecurityLogSummary getLogSummary() {
      return this.summary;
    }

  }

}
