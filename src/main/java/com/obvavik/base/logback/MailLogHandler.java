/*
 * Copies one page of mail events from a day's XML logs. parseDayLogs finds the day's .xlog files,
 * opens an events element, and runs one handler over every file, so event positions keep counting
 * across files. The handler counts event elements from 1 and writes those inside the page window,
 * with their children, attributes and text. It sets hasMore on meeting any element past the
 * window, and a more element is then added before events is closed.
 */
package com.obvavik.base.logback;

import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler only copying the events (mail sent) between given positions to the output.
 *
 * <p>It is used to provide paginated lists of mails for a day without creating temporary files.
 *
 * <p>The handler skips <code>&lt;event&gt;</code> elements positioned up to {@link #start},
 * copies the following ones and their child elements up to {@link #end} (included), and notes
 * whether more events follow. Content outside events is never copied.
 *
 * <p>Events are copied with their original element names and attributes.
 */
public class MailLogHandler extends DefaultHandler {

  private final XMLWriter xml;
  private final long start;
  private final long end;

  /**
   * 1-based index of the current event across all the day's files; advanced when an event closes.
   */
  private long currentPosition = 1;
  private boolean hasMore = false;
  /**
   * Turned on at the first event and off when the events element closes, so content before the
   * first event and after the list is never copied.
   */
  private boolean started = false;

  public MailLogHandler(XMLWriter xml, long page, long pagesize) {
    this.xml = xml;
    // Page 2 with pagesize 10 gives start 10 and end 20, so positions 11 to 20 are copied; page 1
    // starts at 0.
    this.start = (page - 1) * pagesize;
    this.end = start + pagesize;
  }

  /**
   * Parses the log files of a day and copies only the requested events (mails) to the output.
   *
   * <p>A day log may contain several log files. This method parses each of these files, adding at
   * most <code>pagesize</code> events of the given <code>page</code>, and marks the resulting log
   * with <code>&lt;more&gt;true&lt;/more&gt;</code> if more events exist.
   *
   * @param date     the date of the messages to find.
   * @param xml      where to copy the events
   * @param page     the page of events to include (1-based)
   * @param pagesize the number of events per page
   *
   * @throws ParserConfigurationException if the SAX parser cannot be configured
   * @throws SAXException                 if the SAX parser cannot be initialised or parsing fails
   * @throws IOException                  if a log file cannot be read
   */
  public static void parseDayLogs(Date date, XMLWriter xml, long page, long pagesize)
      throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();

    // get the list of log files for that day
    List<File> xlogs = LogArchives.getFiles(MailLogger.getInstance().getDirectory(), date, ".xlog");
    // No files means nothing is written, not even an empty events element.
    if (xlogs.isEmpty()) return;

    MailLogHandler handler = new MailLogHandler(xml, page, pagesize);
    xml.openElement("events");
    for (File xlog : xlogs) {
      // Positions and hasMore carry over between files, so a page can span the end of one file and
      // the start of the next.
      XLogs.parse(xlog, parser, handler);
    }
    if (handler.hasMore){
      xml.element("more", "true");
    }
    xml.closeElement();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if ("event".equals(qName)) {
      started = true;
    }
    try {
      // Start and end tags use the same validPosition test, so each copied start has a matching
      // end; past the window, only hasMore is set and nothing is written.
      if (validPosition()) {
        xml.openElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
          String name = attributes.getQName(i);
          String value = attributes.getValue(i);
          xml.attribute(name, value);
        }
      } else if (currentPosition > end) {
        // Event after end of the wanted events
        hasMore = true;
      }
    } catch (IOException ex) {
      throw new SAXException("Error while filtering log content", ex);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("events".equals(qName)) {
      started = false;
    }
    if (validPosition()) {
      try {
        xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }
    // The increment comes after the close, so an event's own end tag is still written at its
    // position.
    if ("event".equals(qName)) {
      currentPosition++;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (validPosition()) {
      try {
        xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }
  }

  /**
   * Whether the handler is within the part of the content that needs to be copied.
   *
   * @return true if the current position is between the start and end positions;
   *         otherwise false.
   */
  private boolean validPosition() {
    // An end below 0, which a negative page size can produce, removes the upper limit, so every
    // event after start is copied.
    return this.started && currentPosition > this.start && (end < 0 || currentPosition <= this.end);
  }

}
