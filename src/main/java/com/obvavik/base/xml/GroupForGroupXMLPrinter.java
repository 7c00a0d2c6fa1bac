/*
 * Writes subgroup links (GroupForGroup) as "subgroup" elements. Each element carries the link's
 * own attributes and then the member group, written by GroupXMLPrinter. The list and iterator
 * forms write through an XMLWriterImpl into a StringWriter inside a "subgroups" wrapper. The
 * single form uses an XMLStringWriter and turns an IOException into an UnforeseenException.
 */
package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Serialise subgroups as XML.
 */
public final class GroupForGroupXMLPrinter implements XMLPrinter<GroupForGroup> {

  /** Where to write the result. */
  private final PrintWriter _out;

  /**
   * Creates a GroupForGroupXMLPrinter thar will send all data to the print writer specified.
   *
   * @param out The writer where all data should be sent.
   */
  public GroupForGroupXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(List<GroupForGroup> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("subgroups");
    for (GroupForGroup g : groups) {
      toXML(g, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Iterator<GroupForGroup> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("subgroups");
    while (groups.hasNext()) {
      toXML(groups.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(GroupForGroup group) {
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      toXML(group, xml);
      xml.flush();
      this._out.print(xml.toString());

    } catch (IOException ex) {
      // The exception is wrapped because this override declares no IOException.
      throw new UnforeseenException(ex);
    }
  }

  public static void toXML(GroupForGroup group, XMLWriter xml) throws IOException {
    toXML(group, xml, true);
  }

  /**
   * With close set to false the subgroup element stays open, so the caller can add children and
   * must close it itself.
   */
  public static void toXML(GroupForGroup group, XMLWriter xml, boolean close) throws IOException {
    xml.openElement("subgroup", true);
    attributes(group, xml);
    GroupXMLPrinter.toXML(group.getMemberGroup(), xml);
    if ( close ) xml.closeElement();
  }

  public static void attributes(GroupForGroup group, XMLWriter xml) throws IOException {
    xml.attribute("id", Long.toString(group.getId()));
    // Each of listed, role and notification falls back to "inherit" when unset, so all three
    // attributes are always present.
    if (group.getListed() != null) {
      xml.attribute("listed", group.getListed().toString());
    } else {
      xml.attribute("listed", "inherit");
    }

    if (group.getRoleFlags() != null) {
      // The stored role flags are converted through SubGroupRole to their attribute text.
      xml.attribute("role", SubGroupRole.forGroupForGroupFlags(group.getRoleFlags()).attribute());
    } else {
      xml.attribute("role", "inherit");
    }

    if (group.getNotification() != null) {
      // The notification value is written in lower case.
      xml.attribute("notification", group.getNotification().toLowerCase());
    } else {
      xml.attribute("notification", "inherit");
    }
  }

}
