package com.obvavik.base.xml;

import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints a group as an XML element, in the format of the universal printer's group.
 */
public final class GroupXMLPrinter {

  private GroupXMLPrinter() {}

  /**
   * Writes a "group" element with the group's attributes.
   *
   * @param group The group to write.
   * @param xml   The XML to write to.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public static void toXML(Group group, XMLWriter xml) throws IOException {
    xml.openElement("group", false);
    xml.attribute("id", group.getId().longValue());
    xml.attribute("name", group.getName());
    if (group.getTitle() != null) xml.attribute("title", group.getTitle());
    if (group.getDescription() != null) xml.attribute("description", group.getDescription());
    if (group.getOwner() != null) xml.attribute("owner", group.getOwner());
    // 'p' in the flags gives public access, 'm' a common group
    xml.attribute("access", group.hasFlag('p') ? "public" : "member");
    xml.attribute("common", Boolean.toString(group.hasFlag('m')));
    if (group.getHomeURL() != null) xml.attribute("relatedurl", group.getHomeURL());
    xml.closeElement();
  }

  /**
   * Writes the group that a location of the "add groups" kind (a general URI naming the group)
   * stands for, as a "group" element.
   *
   * @param group The group to write.
   * @param xml   The XML to write to.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public static void toXMLForAddgroups(Group group, XMLWriter xml) throws IOException {
    toXML(group, xml);
  }
}
