package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints persistent tokens as XML to the given writer. Each call builds the whole fragment in
 * memory first, so an IOException partway leaves _out untouched.
 */
public final class PersistentTokenXMLPrinter implements XMLPrinter<PersistentToken> {

  /** The writer receiving the XML */
  private final PrintWriter _out;

  /**
   * Creates a new PersistentTokenXMLPrinter sending the XML to the given writer.
   *
   * @param out The writer sending the XML to.
   */
  public PersistentTokenXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(List<PersistentToken> tokens) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // An empty list still yields the wrapper element.
    xml.openElement("persistent-tokens");
    for (PersistentToken token : tokens) {
      PersistentTokenXMLPrinter.toXML(token, xml);
    }
    xml.closeElement();
    xml.flush();
    // Only prints; _out is not flushed here.
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Iterator<PersistentToken> tokens) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("persistent-tokens");
    while (tokens.hasNext()) {
      PersistentTokenXMLPrinter.toXML(tokens.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(PersistentToken token) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // A single token is printed without the persistent-tokens wrapper.
    toXML(token, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * Converts a PersistentToken to an XML element using the given writer.
   *
   * @param token   The persistent token.
   * @param xml     The XML writer.
   *
   * @throws IOException Should an error be thrown by the XMLWriter.
   */
  public static void toXML(PersistentToken token, XMLWriter xml) throws IOException {
    // Includes the token by default.
    toXML(token, true, xml);
  }

  /**
   * Converts a PersistentToken to an XML element using the given writer.
   *
   * @param token   The persistent token.
   * @param xml     The XML writer.
   * @param includeToken Whether to include the token in the fragment.
   * @throws IOException Should an error be thrown by the XMLWriter.
   */
  public static void toXML(PersistentToken token, boolean includeToken, XMLWriter xml) throws IOException {
    xml.openElement("persistent-token", true);
    // Attributes must be written before the child elements below.
    token.toXMLAttributes(xml, includeToken);
    // A null client or member is omitted rather than written empty.
    if (token.getClient() != null) ClientXMLPrinter.toXML(token.getClient(), xml);
    if (token.getMember() != null) MemberXMLPrinter.toXML(token.getMember(), xml);
    xml.closeElement();
  }
  
}
