package com.obvavik.base.document;

import com.obvavik.common.util.ISO8601;

import java.util.Date;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Metadata on a document such as its description, last modified date and size.
 */
public final class DocumentMetadata {

  /**
   * A size of -1 means unknown. Null fields also mean unknown. toXML omits both, so unset values
   * never reach the output.
   */
  private long _size = -1;
  private Date _lastModified = null;
  private String _mimeType = null;

  private String _description = null;
  private String _url = null;

  private Date _dueDate = null;
  private String _priority = null;
  private String _assignedTo = null;
  private Date _statusChangedDate = null;

  /**
   * Set document last modified date
   *
   * @param lastModified Date when document was last updated. Null if unknown
   */
  public void setLastModified(Date lastModified) {
    _lastModified = lastModified;
  }

  /**
   * Set size of document in bytes.
   *
   * @param size Size in bytes. -1 if unknown.
   */
  public void setSize(long size) {
    _size = size;
  }

  /**
   * Set mime type of document.
   *
   * @param mimeType MIME Media Type of document.
   */
  public void setMimeType(String mimeType) {
    _mimeType = mimeType;
  }

  public Date getDueDate() {
    return _dueDate;
  }

  public void setDueDate(Date dueDate) {
    _dueDate = dueDate;
  }

  public String getPriority() {
    return _priority;
  }

  public void setPriority(String priority) {
    _priority = priority;
  }

  public String getAssignedTo() {
    return _assignedTo;
  }

  public void setAssignedTo(String assignedTo) {
    _assignedTo = assignedTo;
  }

  public Date getStatusChangedDate() {
    return _statusChangedDate;
  }

  public void setStatusChangedDate(Date statusChangedDate) {
    _statusChangedDate = statusChangedDate;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public void setURL(String url) {
    _url = url;
  }

  public String getURL() {
    return _url;
  }

  public String getDescription() {
    return _description;
  }

  /**
   * Return size of document.
   *
   * @return long size of document in bytes or -1 if unknown.
   */
  public long getSize() {
    return _size;
  }

  /**
   * Return the date document was last modified or null if unknown.
   *
   * @return Date Date document was last updated. Null if unknown
   */
  public Date getLastModified() {
    return _lastModified;
  }

  /**
   * Return the MIME type of the document.
   *
   * @return String MIME type of document.
   */
  public String getMimeType() {
    return _mimeType;
  }

  /**
   * Generate XML representing this Document Metadata.
   *
   * @param xml StringBuilder to contain XML representing this Document Metadata.
   */
  public void toXML(StringBuilder xml) {
    this.toXML(xml, "metadata");
  }

  /**
   * Appends to the builder without clearing it. Elements always come in this fixed order, dates
   * are ISO 8601 date-times, and the assignee is wrapped as assignedto/fullname. Only a size and
   * type gives <metadata><size>120</size><mediatype>text/plain</mediatype></metadata>.
   */
  public void toXML(StringBuilder xml, String elementName) {
    XMLStringWriter xw = new XMLStringWriter(XML.NamespaceAware.No);
    xw.openElement(elementName);
    if (_lastModified != null) xw.element("lastmodified", ISO8601.DATETIME.format(_lastModified.getTime()));
    if (_size >= 0) xw.element("size", String.valueOf(_size));
    if (_description != null) xw.element("description", _description);
    if (_url != null) xw.element("url", _url);
    if (_mimeType != null) xw.element("mediatype", _mimeType);
    if (_dueDate != null) xw.element("duedate", ISO8601.DATETIME.format(_dueDate.getTime()));
    if (_priority != null) xw.element("priority", _priority);
    if (_assignedTo != null) {
      xw.openElement("assignedto");
      xw.element("fullname", _assignedTo);
      xw.closeElement();
    }
    if (_statusChangedDate != null) xw.element("statuschangeddate", ISO8601.DATETIME.format(_statusChangedDate.getTime()));
    xw.closeElement();
    xml.append(xw.toString());
  }

}
