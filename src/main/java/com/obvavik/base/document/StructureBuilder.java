/*
 * Parses a PSML document and builds a stripped-down outline of it as un-namespaced XML, readable
 * afterwards through getStructureXML. The outline keeps only document, section, title and toc
 * elements, the text that sits directly in a title, and an empty fragment-ref for each fragment.
 * Everything inside a compare or compareto element is skipped.
 */
package com.obvavik.base.document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructureBuilder extends DefaultHandler {

  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  private boolean outputContentToStructure = false;

  /**
   * Set from the start of a compare or compareto element until the first end tag of either. While
   * it is set, start and end events return early, so nothing inside is written.
   */
  protected boolean inCompare = false;

  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Returns the outline written so far, so it is only complete once the parse has ended.
   */
  public String getStructureXML() {
    return this.structureXML.toString();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    this.namespaces.put(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    // The flag is set before the early return, so the compare element itself is also left out of
    // the outline.
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = true;
    }

    if (this.inCompare)
      return;

    // A fragment without an id, or one marked deleted="true", leaves no trace. Any other fragment
    // becomes an empty fragment-ref carrying just its id, without its content.
    if (isFragment && !"true".equals(atts.getValue("deleted"))) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        if (id != null) {
          try {
            this.structureXML.openElement("fragment-ref");
            this.structureXML.attribute("id",  id);
            this.structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment "+id+": "+ex.getMessage(), ex);
          }
        }
      }
    }
    // Reset on every start tag, so only text before a title's first child is copied. For <title>A
    // <b>B</b> C</title>, only "A " reaches the outline.
    this.outputContentToStructure = "title".equals(localName);
    boolean isDocument = "document".equals(localName);
    if (isDocument || "section".equals(localName) || "title".equals(localName) || "toc".equals(localName)) {
      // output the start element
      try {
        this.structureXML.openElement(localName);
        // The document element keeps only edit and lockstructure. Section, title and toc copy
        // every attribute by local name, with any namespace URI dropped.
        if (isDocument) {
          String editable = atts.getValue("edit");
          if (editable != null) {
            this.structureXML.attribute("edit", editable);
          }
          String lockstructure = atts.getValue("lockstructure");
          if (lockstructure != null) {
            this.structureXML.attribute("lockstructure", lockstructure);
          }
        } else {
          for (int i = 0; i < atts.getLength(); i++) {
            this.structureXML.attribute(atts.getLocalName(i), atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element "+localName+": "+ex.getMessage(), ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = false;
      return;
    }
    if (this.inCompare)
      return;
    // Cleared on every end tag, so text that follows a closed element is never copied.
    this.outputContentToStructure = false;
    if ("document".equals(localName) || "section".equals(localName) || "title".equals(localName) || "toc".equals(localName)) {
      // close the element(s)
      try {
        this.structureXML.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close structure element "+localName+": "+ex.getMessage(), ex);
      }
    }
  }

  // characters method (variant with char[])
  // ==============================================================================================

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.outputContentToStructure && this.structureXML != null) {
      try {
        this.structureXML.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to output structure content: "+ex.getMessage(), ex);
      }
    }
  }
}
