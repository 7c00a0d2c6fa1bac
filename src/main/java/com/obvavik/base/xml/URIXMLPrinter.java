package com.obvavik.base.xml;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints a URI to an XML format.
 *
 * @deprecated Use the universal version.
 */
@Deprecated
public final class URIXMLPrinter {

  /**
   * Print the URI to an XML format.
   *
   * @param uri The URI to translate to XML
   * @param xml The XML to write to.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXML(URI uri, XMLWriter xml) throws IOException {
    // Defaults: the element is closed once written, and no database is passed.
    toXML(uri, xml, true, null);
  }

  /**
   * Print the URI to an XML format.
   *
   * @param uri   The URI to translate to XML
   * @param xml   The XML to write to.
   * @param close whether to close the element once written.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXML(URI uri, XMLWriter xml, boolean close) throws IOException {
    // No database is passed to the printer here, so anything it would read from one is not
    // available.
    toXML(uri, xml, close, null);
  }

  /**
   * Print the URI to an XML format.
   *
   * @param uri   The URI to translate to XML
   * @param xml   The XML to write to.
   * @param close whether to close the element once written.
   * @param db    The database.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXML(URI uri, XMLWriter xml, boolean close, Database db) throws IOException {
    // A new printer is built for every call around the caller's writer, so no printer state
    // carries over between calls.
    UniversalPrinter out = new UniversalPrinter(
      new XMLOutputPrinter(xml));
    out.writeURI(uri, close, db);
  }

  /**
   * Print the external URI to an XML format.
   *
   * @param uri The URI to translate to XML
   * @param gfu The group for the URI.
   * @param xml The XML to write to.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml) throws IOException {
    // By default the element is closed once written.
    toXMLExternal(uri, gfu, xml, true);
  }

  /**
   * Print the external URI to an XML format.
   *
   * @param uri   The URI to translate to XML
   * @param gfu   The group for the URI.
   * @param xml   The XML to write to.
   * @param close whether to close the element once written.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml,
      boolean close) throws IOException {
    UniversalPrinter out = new UniversalPrinter(
      new XMLOutputPrinter(xml));
    // When close is false the element is left open, so the caller can write more content into it
    // and must close it afterwards.
    out.writeExternalURI(uri, gfu, close);
  }

  /**
   * Print the URI in the format of the universal printer.
   *
   * @param uri   The URI to translate to XML
   * @param xml   The XML to write to.
   * @param close whether to close the element once written.
   *
   * @throws IOException If an exception occurred while writing the XML.
   */
  public static void toXMLNewFormat(URI uri, XMLWriter xml, boolean close) throws IOException {
    toXML(uri, xml, close, null);
  }

}
