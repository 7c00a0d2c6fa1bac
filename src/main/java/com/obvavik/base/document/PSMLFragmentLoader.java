package com.obvavik.base.document;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loader for fragment content.
 *
 */
public class PSMLFragmentLoader extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * Holds the details of each fragment while parsing the content.
   */
  private final Map<String, FragmentDetails> fragments = new HashMap<>();

  /**
   * The fragment currently being processed.
   */
  private String currentFragID = null;

  /**
   * The destination.
   */
  private XMLWriter myOutput = null;

  /**
   * Whether we are within a locator.
   */
  private boolean inLocator = false;

  /**
   * Whether we are within a block/notes elements.
   */
  private boolean inNotes = false;

  /**
   * Recording of namespaces.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  // SAX ContentHandler methods
  // ==============================================================================================

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Namespaces in scope are recorded so each writer created later can redeclare them. A writer
    // that is already open also gets the new mapping at once.
    this.namespaces.put(prefix, uri);
    if (this.myOutput != null)
      this.myOutput.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    // Only the record is updated; a writer that is already open keeps the mapping.
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // A fragment marked deleted="true" starts no capture, so nothing of it is stored under its ID.
    if (PSMLContentUtils.isFragmentElement(localName) && !"true".equals(atts.getValue("deleted"))) {
      this.currentFragID = atts.getValue("id");
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
    } else if ("locator".equals(localName)) {
      this.inLocator = true;
      // The locator's fragment attribute picks the entry that labels and notes attach to. A fresh
      // details entry is put under that ID.
      this.currentFragID = atts.getValue("fragment");
      if (this.currentFragID != null) {
        this.fragments.put(this.currentFragID, new FragmentDetails());
      }
    } else if (this.inLocator && "notes".equals(localName)) {
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
      this.inNotes = true;
    }
    if (this.myOutput != null) {
      try {
        this.myOutput.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          // Inside a locator, the id attribute of note elements is left out of the captured notes.
          // Every other attribute is copied, with an empty namespace written as none.
          if (!this.inLocator || !"note".equals(localName) || !"id".equals(atts.getLocalName(i)))
            this.myOutput.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+localName, ex);
      }
    }
    // This writer is created after the open step, so the captured labels exclude the labels start
    // tag and hold only its content.
    if (this.inLocator && !this.inNotes && "labels".equals(localName)) {
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
    }
  }

  @Override
  public void characters(char [] ch, int start, int length) throws SAXException {
    if (this.myOutput != null) {
      try {
        this.myOutput.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (this.inLocator && !this.inNotes && "labels".equals(localName) && this.currentFragID != null) {
      // The string is taken and the writer cleared before the close step, so the labels end tag is
      // not captured either. Empty labels are not stored, so getLabels returns null for them.
      String labels = this.myOutput.toString();
      this.myOutput = null;
      if (!labels.isEmpty()) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.labels = labels;
      }
    }
    if (this.myOutput != null) {
      try {
        this.myOutput.closeElement();
      }catch (IOException ex) {
        throw new SAXException("Failed to close element "+localName, ex);
      }
      // Unlike labels, the stored fragment XML includes the fragment element itself. An entry
      // already created by a locator keeps its labels and notes.
      if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragID != null) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        if (details == null) {
          details = new FragmentDetails();
        }
        details.xmlContent = this.myOutput.toString();
        this.fragments.put(this.currentFragID, details);
        this.myOutput = null;
        this.currentFragID = null;
      } else if (this.inLocator && "notes".equals(localName)  && this.currentFragID != null) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.xmlNotes = this.myOutput.toString();
        this.myOutput = null;
        this.inNotes = false;
      }
    } else if ("locator".equals(localName)) {
      this.inLocator = false;
      this.currentFragID = null;
    }
  }

  // public methods
  // ==============================================================================================

  /**
   * Returns the content of the fragment.
   *
   * @param fragment The fragment to retrieve
   *
   * @return the XML document for that fragment or <code>null</code> if none.
   */
  @Override
  public final String getFragmentContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    // Empty captured content is reported as null, the same as no fragment.
    return details != null && details.xmlContent != null && !details.xmlContent.isEmpty()? details.xmlContent : null;
  }

  /**
   * Returns the content of the fragment.
   * Note that this can be the labels if no notes have been specified.
   *
   * @param fragment The fragment to retrieve
   *
   * @return the XML document for that fragment or <code>null</code> if none.
   */
  @Override
  public final String getLocatorContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null) return null;
    // Without labels, the result is just the notes, which may be null. With labels, it is a labels
    // element holding the label string, followed by the notes.
    if (details.labels == null) return details.xmlNotes;
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.element("labels", details.labels);
      if (details.xmlNotes != null) {
        xml.writeXML(details.xmlNotes);
      }
    } catch (IOException ex) {
      throw new UnforeseenException(ex);
    }
    return xml.toString();
  }

  /**
   * Returns a comma-separated concatenation of the IDs of the labels referenced by this fragment.
   *
   *
   * @param fragment The ID of the fragment to retrieve.
   *
   * @return The ID of the labels or <code>null</code> if no labels referenced.
   */
  @Override
  public final String getLabels(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null) return null;
    return details.labels;
  }

  @Override
  public final Collection<String> getFragments() {
    // This is the map's key set, not a copy, in no particular order.
    return this.fragments.keySet();
  }

  /**
   * Basic structure to hold the details of a fragment.
   */
  private static class FragmentDetails {
    String xmlContent;
    protected String labels;
    String xmlNotes;
  }

}
