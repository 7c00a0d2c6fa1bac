package com.obvavik.base.xml;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints a member as an XML element, in the format of the universal printer's member: the names
 * and IDs as attributes and the full name as an element.
 */
public final class MemberXMLPrinter {

  private MemberXMLPrinter() {}

  /**
   * Writes a "member" element without the email.
   *
   * @param member The member to write.
   * @param xml    The XML to write to.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public static void toXML(Member member, XMLWriter xml) throws IOException {
    toXML(member, xml, false, "member", null);
  }

  /**
   * Writes a member under the specified element name, for example "author" or "assignedto".
   *
   * @param member  The member to write.
   * @param xml     The XML to write to.
   * @param emails  Whether to include the member's email.
   * @param element The name of the element.
   * @param date    A date to add as the "date" attribute (may be <code>null</code>).
   *
   * @throws IOException If thrown by the XML writer.
   */
  public static void toXML(Member member, XMLWriter xml, boolean emails, String element, Date date) throws IOException {
    xml.openElement(element, true);
    xml.attribute("id", member.getId().longValue());
    if (member.getFirstName() != null) xml.attribute("firstname", member.getFirstName());
    if (member.getSurname() != null) xml.attribute("surname", member.getSurname());
    if (member.getUsername() != null) xml.attribute("username", member.getUsername());
    if (member.getExternalUserId() != null) xml.attribute("externalid", member.getExternalUserId());
    if (emails && member.getEmail() != null) xml.attribute("email", member.getEmail());
    if (date != null) xml.attribute("date", ISO8601.format(date.getTime(), ISO8601.DATETIME));
    String first = member.getFirstName() != null ? member.getFirstName().trim() : "";
    String surname = member.getSurname() != null ? member.getSurname().trim() : "";
    xml.element("fullname", (first + ' ' + surname).trim());
    xml.closeElement();
  }
}
