/*
 * Writes client records as XML text to the PrintWriter given at construction. Each serialise
 * method builds the whole document in an in-memory XMLStringWriter and prints it with one call.
 * The list and iterator forms wrap the items in a "clients" element, while the single form writes
 * one bare element. The static toXML does the work for each client and can be called on any writer
 * that is already positioned inside a parent element.
 */
package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.db.oauth.Client;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Serialise a client into XML.
 */
public final class ClientXMLPrinter implements XMLPrinter<Client> {

  /** Where to write the result. */
  private final PrintWriter _out;

  /**
   * Creates a ClientXMLPrinter that will send all data to the print writer specified.
   *
   * @param out The writer where all data should be sent.
   */
  public ClientXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(List<Client> clients) throws IOException {
    // Output is buffered in memory, so nothing reaches _out until the final print; an IOException
    // part-way through leaves _out untouched.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("clients");
    for (Client client : clients) {
      toXML(client, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Iterator<Client> clients) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("clients");
    while (clients.hasNext()) {
      toXML(clients.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Client client) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // Without the "clients" wrapper the printed text is a single "client" element rather than a
    // list.
    toXML(client, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  public static void toXML(Client client, XMLWriter xml) throws IOException {
    xml.openElement("client", true);

    // Attributes
    client.toXMLAttributes(xml);

    // Elements
    if (client.getMember() != null) {
      // The member is nested inside the client element and is left out entirely when the client
      // has none.
      MemberXMLPrinter.toXML(client.getMember(), xml);
    }

    xml.closeElement();
  }
}
