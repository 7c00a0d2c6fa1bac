/*
 * Parses an xlog file with a given SAX parser and handler. The file is read through
 * LogArchives.open as UTF-8 text and wrapped in a synthetic root element, because the file holds a
 * sequence of event elements with no single root; the handler therefore sees one document per file
 * and gets its start and end document callbacks once per file.
 */
package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utilities to parse xlog files.
 *
 */
public final class XLogs {

  private XLogs() {}

  /**
   * Parses an XLog.
   *
   * <p>The content of the log is read as UTF-8 and wrapped in an {@code events}
   * element so that it can be parsed as a single XML document.
   *
   * @param log     the log file.
   * @param parser  the SAX parser to use.
   * @param handler the handler to use.
   *
   * @throws SAXException if unable to parse the log.
   * @throws IOException  if unable to open or read the file.
   */
  public static void parse(File log, SAXParser parser, DefaultHandler handler) throws SAXException, IOException {
    // The stream is closed by try-with-resources once parsing ends, including when the parser
    // throws.
    try (InputStream in = LogArchives.open(log)) {
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    }
  }

}
