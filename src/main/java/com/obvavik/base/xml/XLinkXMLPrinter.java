/*
 * Renders XLink objects as XML text and prints that text to the PrintWriter given at construction.
 * Each serialise variant builds the whole output in an in-memory StringWriter through an
 * XMLWriterImpl, and prints it to the target only after flushing. If writing fails partway,
 * nothing reaches the target. The list and iterator forms wrap their items in an "xlinks" root
 * element, while the single-item form prints one bare "xlink" element. The static toXML does the
 * per-item work, and any caller that already holds an XMLWriter can reuse it.
 */
package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class XLinkXMLPrinter implements XMLPrinter<XLink> {

  /** The writer receiving the XML */
  private final PrintWriter _out;

  /**
   * Creates a new XLinkXMLPrinter sending the XML to the given writer.
   *
   * @param out The writer sending the XML to.
   */
  public XLinkXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(List<XLink> xls) throws IOException {
    // Buffering in a StringWriter means _out only ever receives complete output, because an
    // exception from toXML is thrown before the print call.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    for (XLink xl : xls) {
      XLinkXMLPrinter.toXML(xl, xml);
    }
    xml.closeElement();
    // Flushing before reading sw makes sure everything written so far is in the buffer.
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Iterator<XLink> xls) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    // The iterator is consumed here, so passing the same exhausted iterator again produces an
    // empty "xlinks" root.
    while (xls.hasNext()) {
      XLinkXMLPrinter.toXML(xls.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(XLink xl) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(xl, xml);
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Converts an XLink to an XML element using the given writer.
   *
   * @param xl  The XLink.
   * @param xml The XML writer.
   * @throws IOException Should an error be thrown by the XMLWriter.
   * @see XLink
   */
  public static void toXML(XLink xl, XMLWriter xml) throws IOException {
    xml.openElement("xlink", true);
    // The id is always written, turned into text by string concatenation. Every later field is
    // written only when non-null, so an absent value leaves out the element rather than writing an
    // empty one.
    xml.element("id", ""+xl.getId());
    if (xl.getContentTitle() != null) {
      xml.element("contenttitle", xl.getContentTitle());
    }
    if (xl.getContentRole() != null) {
      xml.element("contentrole", xl.getContentRole());
    }
    if (xl.getPriority() != null) {
      xml.element("priority", xl.getPriority());
    }
    if (xl.getStatus() != null) {
      xml.element("status", xl.getStatus());
    }
    if (xl.getAuthorEmail() != null) {
      xml.element("authoremail", xl.getAuthorEmail());
    }
    if (xl.getAuthorName() != null) {
      xml.element("authorname", xl.getAuthorName());
    }
    if (xl.getProperties() != null) {
      xml.element("properties", xl.getProperties());
    }
    if (xl.getExternalUserId() != null) {
      xml.element("externaluserid", xl.getExternalUserId());
    }
    if (xl.getAccepted() != null) {
      // The Boolean becomes the literal text "true" or "false".
      xml.element("accepted", xl.getAccepted()?"true":"false");
    }
    if (xl.getAssignedDate() != null) {
      // Each date is passed as its millisecond time from getTime() and formatted as an ISO 8601
      // date-time.
      xml.element("assigneddate", ISO8601.format(xl.getAssignedDate().getTime(), ISO8601.DATETIME));
    }
    if (xl.getDate() != null) {
      xml.element("date", ISO8601.format(xl.getDate().getTime(), ISO8601.DATETIME));
    }
    if (xl.getDueDate() != null) {
      xml.element("duedate", ISO8601.format(xl.getDueDate().getTime(), ISO8601.DATETIME));
    }
    if (xl.getModifiedDate() != null) {
      xml.element("modifieddate", ISO8601.format(xl.getModifiedDate().getTime(), ISO8601.DATETIME));
    }
    if (xl.getStatusChangedDate() != null) {
      xml.element("statuschangeddate", ISO8601.format(xl.getStatusChangedDate().getTime(), ISO8601.DATETIME));
    }
    // Labels are joined with commas and no spaces, so {"a", "b"} becomes "a,b". A null array
    // leaves out the element, while an empty array writes an empty "labels" element.
    String[] labels = Labels.getLabels(xl);
    if (labels != null) {
      StringBuilder labelsAsString = new StringBuilder();
      for (int i=0; i<labels.length; i++) {
        labelsAsString.append((i == 0 ? "" : ",") + labels[i]);
      }
      xml.element("labels", labelsAsString.toString());
    }
    // Related members are written only as their numeric id, not as nested elements.
    if (xl.getMember() != null) {
      xml.element("member", String.valueOf(xl.getMember().getId()));
    }
    if (xl.getStatusChangedBy() != null) {
      xml.element("statuschangedby", String.valueOf(xl.getStatusChangedBy().getId()));
    }
    if (xl.getModifiedBy() != null) {
      xml.element("modifiedby", String.valueOf(xl.getModifiedBy().getId()));
    }
    if (xl.getAssignedTo() != null) {
      xml.element("assignedto", String.valueOf(xl.getAssignedTo().getId()));
    }
    xml.closeElement();
  }
  
}
