package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.diffx.ObvaVikDiffTool;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An handler used for comparing two versions of the same PSML document.
 * 
 * <p>Both versions are parsed from input streams, the old version first,
 * then the new version which is written to the output with the comparison results.
 * 
 */
public final class PSMLCompareHandler extends DefaultHandler {

  /**
   * To write log messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLCompareHandler.class);


  /** Default maximum number of diff events. */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  /** The element to indicate what we are comparing against in the compare output. */
  public static final String COMPARETO_ELEMENT = "compareto";

  /** The element to surround the comparison results in the compare output. */
  public static final String COMPARE_ELEMENT = "compare";

  /**
   * DB
   */
  private final Database database;

  /** 
   * URI being compared
   */
  private final URI uri;
  
  /** 
   * Group containing URI 
   */
  private final Long groupid;

  /**
   * Whether to run DiffX & include results in the compare output.
   */
  private final boolean runDiffX;

  /**
   * The version we are comparing the document with.
   * Null when comparing with the original or the current document.
   */
  private XLink compareVersion = null;

  /**
   * The current version of the latest version of the document
   * Null indicates the latest version (the URI).
   */
  private XLink currentVersion = null;

  /**
   * The output to send comparison SAX events to.
   */
  private XMLWriter output = null;

  /** max diffx events */
  private int maxEvents = DEFAULT_MAX_EVENTS;

  /**
   * List of fragments in the *new* version of the document
   */
  private final Map<String, Fragment> newFragments = new HashMap<String, Fragment>();

  /**
   * List of fragments in the *old* version of the document
   */
  private final Map<String, Fragment> oldFragments = new HashMap<String, Fragment>();

  /**
   * List of sections in the *old* version of the document
   */
  private final Map<String, Section> oldSections = new HashMap<String, Section>();

  /**
   * List of sections in the *new* version of the document
   */
  private final Stack<Section> newSections = new Stack<Section>();

  /**
   * Locators in the *new* version of the document keyed by fragment id
   */
  private final Map<String, String> newLocators = new HashMap<String, String>();

  /**
   * List of notes in the current version, keyed by fragment id
   */
  private Map<String, List<XLink>> notes = null;    
  
  /**
   * List of notes in the *original* version keyed by fragment id
   */
  private Map<String, String> originalNotes = new HashMap<String, String>();

  /**
   * Counter for any TOC (non-section) elements in the *new* document outside of sections
   */
  private int newTocs = 0;

  /**
   * Set when the compare id is 0. The old version is then reported as "original", and notes are
   * loaded from the document's creation instead of from a version date.
   */
  private boolean compareOriginal = false;

  // Old version data from URI table

  private String oldTitle = null;
  private String oldDocID = null;
  private String oldLabels = null;
  private String oldDescription = null;
  private StringBuilder text = null;
  private boolean inURI = false;

  // Old version data from Fragment (content)

  /** fragment id currently being processed. */
  private String currentLocatorFragment = null;

  /** fragment id currently being processed. */
  private String currentContentFragment = null;

  /** section currently being processed. */
  private Section currentSection = null;

  /** stores a fragment being processed. */
  private XMLWriter xml = null;

  /**
   * Routes SAX events to the old or the new handlers. The old content must be parsed first,
   * because writing the new version reads oldFragments, oldSections and structureXML.
   */
  private boolean parseOldContent;

  /**
   * Section, toc and fragment-ref outline of the old version only, written inside the compareto
   * element.
   */
  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  /** the editid of the metadata in the new version */
  private String metadataEditid = null;

  /** the modified date of the metadata in the new version */
  private String metadataModified = null;

  /**
   * Constructor.
   *  
   * @param u          the URI
   * @param gid        the group containing the URI
   * @param diffx      whether to  run DiffX and include the results in the compare output
   * @param db         the database to load versions and notes from
   */
  public PSMLCompareHandler(URI u, Long gid, boolean diffx, Database db) {

    uri = u;
    groupid = gid;
    database = db;
    runDiffX = diffx;
    // Upper bound on diff events passed to each ObvaVikDiffTool run; the "diffXMaxEvents"
    // setting overrides the 4000000 default.
    this.maxEvents = GlobalSettings.get("diffXMaxEvents", DEFAULT_MAX_EVENTS);
  }

  /**
   * Parses the old version; call before parseNewContent. A null compareId means comparing with the
   * current document, 0 means the original, and any other value is the id of a version XLink.
   */
  public void parseOldContent(InputStream content, Long compareId) throws URIException {

    this.parseOldContent = true;

    // the compare version / to version
    if (compareId != null && compareId == 0) {
      compareOriginal = true;
    } else if (compareId != null) {
      try {
        compareVersion = DatabaseQuery.getXLinkById(this.database, compareId);
      } catch (QueryFailedException ex ) { 
        LOGGER.error("Failed to parse compare version from DB", ex);
        throw new URIException("Failed to load compare version from DB", ex);
      }
    } 

    try {
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse old content for comparison", ex);
      throw new URIException("Failed to parse old content for comparison", ex);
    }
  }

  /**
   * Parses the new version and writes the merged result to psml. A null newId means the latest
   * document; otherwise its version XLink supplies the end date for notes.
   */
  public void parseNewContent(InputStream content, Long newId, XMLWriter psml) 
      throws URIException {

    this.parseOldContent = false;
    this.output = psml;

    // the current version / from version
    if (newId != null) {
      try {
        currentVersion = DatabaseQuery.getXLinkById(this.database, newId);
      } catch (QueryFailedException ex ) { 
        LOGGER.error("Failed to parse current version from DB", ex);
        throw new URIException("Failed to load current version from DB", ex);
      }
    } 
    
    try {
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse new content for comparison", ex);
      throw new URIException("Failed to parse new content for comparison", ex);
    }
  }

  // SAX methods ------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {

    // The structure outline is built only from the old version.
    if (parseOldContent){
      startStructureElement(localName, attributes);
      startOldElement(uri, localName, qName, attributes);
    } else {
      startNewElement(uri, localName, qName, attributes);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    if (parseOldContent){
      endStructureElement(localName);
      endOldElement(uri, localName, qName);
    } else {
      endNewElement(uri, localName, qName);
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {

    // Text goes to the text buffer before the XML buffer, and text outside both buffers is
    // dropped.
    if (this.text != null) {
      this.text.append(ch, start, length);
    } else if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  // Structure --------------------------------------------------------------

  public void startStructureElement(String localName, Attributes atts) throws SAXException {

    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    // sections/fragments/toc
    if (isFragment) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        if (id != null) {
          try {
            this.structureXML.openElement("fragment-ref");
            this.structureXML.attribute("id", id);
            this.structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment " 
                + id + ": " + ex.getMessage(), ex);
          }
        }
      }
    }
    // Fragments close immediately as empty refs, while section and toc stay open until their end
    // tag so that nested refs end up inside them.
    if ("section".equals(localName) || "toc".equals(localName)){
      try {
        this.structureXML.openElement(localName + "-ref");
        String id = atts.getValue("id");
        if (id != null) {
          this.structureXML.attribute("id", id);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " 
            + localName + ": " + ex.getMessage(), ex);
      }
    }
  }

  public void endStructureElement(String localName) throws SAXException {

    if ("section".equals(localName) || "toc".equals(localName)){
      try {
        this.structureXML.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close structure element " 
            + localName + ": " + ex.getMessage(), ex);
      }
    }
  }

  
  // New version---------------------------------------------
  
  /**
   * Handle element from new version which is being compared. 
   * Captures "editid" and buffers locators, sections and fragments.
   */
  public void startNewElement(String ns, String localName,
                              String qName, Attributes attributes)
      throws SAXException {

    if ("document".equals(localName)) { // document
      // just copy
      openElement(this.output, localName, attributes);
    } else if ("documentinfo".equals(localName)) {
      // The documentinfo element and its children are copied straight to the output. The compareto
      // block is appended before documentinfo closes.
      this.xml = this.output;
      
    } else if ("locator".equals(localName)) { // locator/begin - store the editid
      // Each locator is buffered on its own so it can be written later under fragmentinfo together
      // with its comparison.
      this.currentLocatorFragment = attributes.getValue("fragment");
      Fragment f = new Fragment();
      f.editid = attributes.getValue("editid");
      this.newFragments.put(currentLocatorFragment, f);
      // creating a new fragment
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    
    } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      // store the locator start tag for now
      this.newLocators.put(this.currentLocatorFragment, this.xml.toString());
      // the notes content is not copied
      this.xml = null;
      
    } else if ("section".equals(localName)) { // section 
      // mark start of section in a separate, hidden buffer
      XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
      openElement(section, localName, attributes);
      // The section start tag is kept as a string and written after fragmentinfo, because deleted
      // fragments are only known once every locator has been compared.
      newSections.push(new Section(attributes.getValue("id"), section.toString()));
      
    } else if ("toc".equals(localName)) { // toc 
      // A toc before any section is written before the first section. A later toc is counted
      // against the most recently opened section and written after that section closes.
      if (newSections.isEmpty()) {
        newTocs++;
      } else {
        Section s = newSections.peek();
        s.tocsAfter++;
      }
      
    } else if (PSMLContentUtils.isFragmentElement(localName) && ! newSections.isEmpty()) { // start of fragment
      // fragments outside sections are ignored, can happen for shortdoc's - they don't have <section> elements
      final String id = attributes.getValue("id");
      // store this as a fragment in this section
      Section s = newSections.peek();
      // Fragment ids are pushed in document order, which fixes the output order and lets the end
      // handler find the fragment with peek().
      s.fragments.add(id);
      // register the fragment if it has no locator
      Fragment f = newFragments.get(id);
      // A fragment with no locator is still registered so its content can be stored at its end
      // tag.
      if (f == null) {
        newFragments.put(id, new Fragment());
      }
      // creating a new fragment
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      
    } else if ("properties".equals(localName) && this.currentContentFragment == null) {
      // default "fragment" for properties elements before (not contained by) first section.
      this.currentContentFragment = "default";
      // Properties before the first section are stored under the key "default" and written out as
      // the metadata element.
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      
    } else if("metadata".equals(localName)) {
      this.metadataEditid = attributes.getValue("editid");  
      this.metadataModified = attributes.getValue("modified");
    }

    // This runs after the branches, so the start tag of the locator or fragment just begun is
    // copied too.
    if (this.xml != null) { // copy everything between fragment begin/end element
      openElement(this.xml, localName, attributes);
    }
  }

  public void endNewElement(String ns, String localName, String qName) throws SAXException {
    
    if ("documentinfo".equals(localName)) {
      try {
        // output <compareto> element
        xml.openElement("compareto");
        if (compareOriginal) {
          xml.attribute("version", "original");
          if (uri.getDateCreated() != null) {
            xml.attribute("date", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
          }
        } else if (compareVersion != null) {
          if (compareVersion.getContentTitle() != null) {
            xml.attribute("version", compareVersion.getContentTitle());
          }
          if (compareVersion.getDate() != null) {
            xml.attribute("date", ISO8601.format(compareVersion.getDate().getTime(), ISO8601.DATETIME));
          }
        } else {
          xml.attribute("version", "current");
          if (uri.getLastModified() != null) {
            xml.attribute("date", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
          }
        }
        // optionally add in these
        if (oldDocID != null && ! oldDocID.isEmpty()) {
          xml.attribute("docid", oldDocID);
        }
        if (oldTitle != null && ! oldTitle.isEmpty()) {
          xml.element("title", oldTitle);
        }
        if (oldDescription != null && ! oldDescription.isEmpty()) {
          xml.element("description", oldDescription);
        }
        if (oldLabels != null && ! oldLabels.isEmpty()) {
          xml.element("labels", oldLabels);
        }
        
        // write out the old metadata fragment
        Fragment metadata = oldFragments.get("default");
        if (metadata != null) {
          xml.openElement("metadata");
          xml.writeXML(metadata.content);
          xml.closeElement();
        }
        
        // write out the old static structure (the section structure of the content)
        xml.openElement("structure");
        xml.writeXML(structureXML.toString());
        xml.closeElement();
        
        // Closes compareto, then documentinfo, which was opened on the output at its start tag.
        xml.closeElement();
        xml.closeElement();
        // Stops copying to the output once documentinfo is finished.
        xml = null;
      } catch (IOException ex) {
        throw new SAXException("Failed to write compareto tag", ex);
      }
      
    } else if ("locator".equals(localName) && this.currentLocatorFragment != null) {
      // the new locator element for an old fragment
      // add in any notes
      addNotes(this.currentLocatorFragment, this.xml);
      // store output where it will be output when all fragments are output
      String existing = this.newLocators.get(this.currentLocatorFragment);
      // The buffered start tag may still lack its closing '>' because the writer could not yet
      // tell that no more attributes follow.
      if (existing != null && !existing.endsWith(">")) {
        existing = existing + '>'; // original
      }
      // Gives the locator start tag and pre-notes content, then the regenerated notes and any
      // content after the notes element. The closing tag is written raw when fragmentinfo is
      // output.
      this.newLocators.put(this.currentLocatorFragment, 
          (existing == null? "" : existing) + 
          this.xml.toString());
      // now we're finished with these
      this.xml = null;
      
    } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      // the new notes element for an old fragment

      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      
    } else if (PSMLContentUtils.isFragmentElement(localName) && ! newSections.isEmpty()) {
      try {
        // Closes the fragment element in its own buffer. The id at the top of the section stack is
        // this fragment, pushed at its start tag.
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      final Section currentSection = newSections.peek();
      String currentFragment = currentSection.fragments.isEmpty() ? null : currentSection.fragments.peek();
      if (currentFragment != null) {
        final Fragment fragment = this.newFragments.get(currentFragment);
        // may not have one if the fragment was deleted
        if (fragment != null) {
          fragment.content = this.xml.toString();
        }
      }
      this.xml = null;
      
    } else if ("properties".equals(localName) && 
        "default".equals(this.currentContentFragment)) {
      // end the properties locator
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      // store it
      Fragment f = new Fragment();
      this.newFragments.put(this.currentContentFragment, f);
      f.content = this.xml.toString();
      this.currentContentFragment = null;

      this.xml = null;
      
    } else if ("document".equals(localName)) { // ---------------- end document
      
      try {
        // Output order is fragmentinfo, new metadata, tocs outside sections, then sections.
        // deletedFragments must be filled by fragmentinfo before the sections are written.
        output.openElement("fragmentinfo");
        // fragments with old or new version
        for (String fragment : newLocators.keySet()) {
          // Every key here was also put into newFragments at the locator start, so newfrag below
          // is never null.
          final String start = newLocators.get(fragment);
          output.writeXML(start);
          if (! start.endsWith(">")) {
            output.writeXML(">");
          }
          
          final Fragment newfrag = newFragments.get(fragment);
          final Fragment oldfrag = oldFragments.get(fragment);
          // A locator without content in the new version marks a fragment deleted from its old
          // section.
          if (newfrag.content == null && oldfrag != null) {
            // old fragment deleted 
            if (oldfrag.section != null) {
              oldfrag.section.deletedFragments.add(fragment);
            }
          }
          // compare new and old to see where changes are
          addCompare(newfrag, oldfrag, fragment);
          
          // Written raw because the start tag was written raw from the buffer.
          output.writeXML("</locator>");
        }
        // fragments only in old version
        for (String fragment : oldFragments.keySet()) {
          // A fragment with no locator and no content in the new version is fully removed, so it
          // always gets a compare block.
          if (! newFragments.containsKey(fragment)) {
            output.openElement("locator");
            output.attribute("fragment", fragment);
            
            final Fragment f = oldFragments.get(fragment);
            addCompare(null, f, fragment);
            
            output.closeElement();
            if (f.section != null) {
              f.section.deletedFragments.add(fragment);
            }
          }
        }
        output.closeElement();
        
        // metadata fragment (currently at the end)
        Fragment metadata = newFragments.get("default");
        if (metadata != null) {
          output.openElement("metadata");
          if (this.metadataEditid != null) {
            output.attribute("editid", this.metadataEditid);
          }
          if (this.metadataModified != null) {
            output.attribute("modified", this.metadataModified);
          }
          output.writeXML(metadata.content);
          output.closeElement();
        }
        
        for (int i = 0; i < newTocs; i++) {
          output.emptyElement("toc");
        }
        
      } catch (IOException ex) {
        throw new SAXException("Failed to write fragmentinfo tag", ex);
      }
      
      // Stack iteration runs bottom to top, which is document order.
      for (Section section : newSections) {
        // find where the old sections deleted fragments will go...
        final Map<String, String> deletedlocation = findDeletedFragmentLocation(section);
        
        // section and fragments, with deleted fragments marked.
        try {
          output.writeXML(section.startTag);
          if (! section.startTag.endsWith(">")) {
            output.writeXML(">");
          }
          
          // deleted fragments without a location go at the start
          final Section oldsection = oldSections.get(section.id);
          if (oldsection != null) {
            for (String deleted : oldsection.deletedFragments) {
              // A deleted fragment with no surviving or deleted predecessor in the old section is
              // placed at the start of the section.
              if (! deletedlocation.containsValue(deleted)) {
                String chained = deleted;
                while (chained != null) {
                  output.openElement("fragment");
                  output.attribute("id", chained);
                  output.attribute("deleted", "true");
                  output.closeElement();
                  chained = deletedlocation.get(chained);
                }
              }
            }
          }
          
          for (String frag : section.fragments) {
            final Fragment f = newFragments.get(frag);
            if (f != null) {
              output.writeXML(f.content);
            }
            // see if we have a fragment to be deleted
            String deleted = deletedlocation.get(frag);
            // Deleted fragments chain, because a deleted fragment can itself be the anchor of the
            // next one. For example, old [a, b, c, d] and new [a, d] give a→b and b→c, so the
            // output is a, b (deleted), c (deleted), d.
            while (deleted != null) {
              output.openElement("fragment");
              output.attribute("id", deleted);
              output.attribute("deleted", "true");
              output.closeElement();
              
              deleted = deletedlocation.get(deleted);
            }
          }
          // Matches the raw section start tag.
          output.writeXML("</section>"); // close section
          for (int i = 0; i < section.tocsAfter; i++) {
            output.emptyElement("toc");
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to write fragmentinfo tag", ex);
        }
      }
      // finished
      try {
        output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close document tag", ex);
      }
      
    } else if (xml != null) {
      try {
        xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close tag " + localName, ex);
      }
    }
  }
  
  /**
   * Find where the old sections deleted fragments will go
   * 
   * @param section The section to check for (new) fragments/deleted fragments
   * 
   * @return a map of fragment id to the id of the deleted fragment following it
   */
  private Map<String, String> findDeletedFragmentLocation(Section section) {

    // find where the old deleted fragments will go...

    // fragment in between -> deleted fragment
    final Map<String, String> deletedlocation = new HashMap<String, String>();

    final Section oldsection = oldSections.get(section.id);
    if (oldsection != null) {
      for (String deleted : oldsection.deletedFragments) {
        // Walks the old section backwards from its end. Once the deleted id is found, the nearest
        // earlier fragment that is also deleted or still in the new section becomes its anchor.
        final ListIterator<String> oldfrags = oldsection.fragments.listIterator(oldsection.fragments.size());
        boolean found = false;
        while (oldfrags.hasPrevious()) {
          String oldfrag = oldfrags.previous();
          if (deleted.equals(oldfrag)) {
            found = true;
          } else if (found) { // after all yet?
            if (oldsection.deletedFragments.contains(oldfrag) ||
                section.fragments.contains(oldfrag)) { // ok to place
              deletedlocation.put(oldfrag, deleted);
              break; // inner
            }
          }
        }
      }
    }
    
    return deletedlocation;
  }

  // Old version ------------------------------------------------------------

  public void startOldElement(String ns, String localName, String qName,
                              Attributes attributes)
      throws SAXException {
          
    if ("uri".equals(localName)) {
      this.oldTitle = attributes.getValue("title");
      this.oldDocID = attributes.getValue("docid");
      this.inURI = true;
    
    // uri element content
    } else if (inURI && "labels".equals(localName)) {
      this.text = new StringBuilder();
    } else if (inURI && "description".equals(localName)) {
      this.text = new StringBuilder();

    } else if ("locator".equals(localName)) { // locator/begin - get the labels
      // Old locators supply the editid and labels used to decide whether a fragment changed.
      this.currentLocatorFragment = attributes.getValue("fragment");
      Fragment f = new Fragment();
      f.editid = attributes.getValue("editid");
      oldFragments.put(this.currentLocatorFragment, f);
    } else if (this.currentLocatorFragment != null && "labels".equals(localName)) {
      this.text = new StringBuilder();

    } else if ("section".equals(localName)) {
      // Old sections are keyed by id so new sections with the same id can find their deleted
      // fragments. Old sections keep no start tag.
      currentSection = new Section(attributes.getValue("id"), null);
      oldSections.put(attributes.getValue("id"), currentSection);
    } else if (PSMLContentUtils.isFragmentElement(localName)) {
      // Buffers the old fragment content, starting with its own start tag, which is copied below.
      currentContentFragment = attributes.getValue("id");
      xml = new XMLStringWriter(XML.NamespaceAware.No);
      
    } else if ("properties".equals(localName) && 
        this.currentContentFragment == null) {
      // default "fragment" for properties elements before (not contained by) first section.
      this.currentContentFragment = "default";
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    }
    
    if (this.xml != null) { // copy everything between fragment begin/end element
      openElement(this.xml, localName, attributes);
    }
  }

  public void endOldElement(String ns, String localName, String qName)
      throws SAXException {

    // uri element content
    if (inURI && "labels".equals(localName) && this.text != null) {
      this.oldLabels = this.text.toString();
      this.text = null;
    } else if (inURI && "description".equals(localName) && this.text != null) {
      this.oldDescription = this.text.toString();
      this.text = null;
    } else if ("uri".equals(localName)) {
      this.inURI = false;
      
    // old locator/begin - finish off labels
    } else if (this.currentLocatorFragment != null && "labels".equals(localName) && 
        this.text != null) {
      final String labels = this.text.toString();
      if (! labels.isEmpty() && this.oldFragments.containsKey(this.currentLocatorFragment)){ 
        this.oldFragments.get(this.currentLocatorFragment).labels = labels;
      }
      this.text = null;
      // Reset here, so a later labels element is not taken as locator labels.
      this.currentLocatorFragment = null;

    } else if (this.xml != null) {
      try {
        xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
    }
    
    // end of a fragment or of the default properties: store the content
    if (PSMLContentUtils.isFragmentElement(localName) && currentContentFragment != null
        || ("properties".equals(localName) && 
           "default".equals(this.currentContentFragment))) {

      // A fragment with content but no locator still gets an entry, with a null editid.
      Fragment f = oldFragments.get(currentContentFragment);
      if (f == null) {
        f = new Fragment();
        oldFragments.put(currentContentFragment, f);
      }
      f.content = this.xml.toString();
      if (currentSection != null) {
        // Pushed in document order. findDeletedFragmentLocation relies on this order when it walks
        // backwards.
        currentSection.fragments.push(currentContentFragment);
        f.section = currentSection;
      }
      currentContentFragment = null;
      this.xml = null;
    }
  }

  // Utility methods -------------------------------------------------------
  
  /**
   * Open an XML element on the specified writer.
   *
   * @param where      the writer to write to
   * @param localname  the element name
   * @param attributes the attributes to copy
   * @throws SAXException if writing fails
   */
  private void openElement(XMLWriter where, String localname, Attributes attributes)
      throws SAXException {
    try {
      where.openElement(localname);
      // Attributes are copied by local name only, so any prefix on them is dropped.
      for (int i = 0; i < attributes.getLength(); i++) {
        where.attribute(attributes.getLocalName(i), attributes.getValue(i));
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write start tag for " + localname, ex);
    }
  }

  /**
   * Add an indication of what has been compared.
   * 
   * @param newone The new version of a changed fragment. May be null, meaning deletion
   * @param oldone The old version of a changed fragment. May be null, meaning addition
   * @param fragment The fragment id
   * 
   * @throws SAXException if writing or diffing fails
   */
  private void addCompare(Fragment newone, Fragment oldone, String fragment)
      throws SAXException {
          
    // A compare block is written only for an added or removed fragment, or when the editids
    // differ. A new fragment with no editid counts as unchanged.
    if ((newone == null && oldone != null) ||
        (newone != null && oldone == null) ||
        // editids differ
        (newone != null && oldone != null && newone.editid != null && ! newone.editid.equals(oldone.editid)) 
        ) {
      try {
        
        output.openElement(COMPARE_ELEMENT);
        // old fragment
        if (oldone != null) {
          if (oldone.labels != null && ! oldone.labels.isEmpty()) {
            output.element("labels", oldone.labels);
          }
          
          if (oldone.content != null && ! oldone.content.isEmpty()) {
            output.openElement("content");
            output.writeXML(oldone.content);
            output.closeElement();
          } else {
            output.openElement("content");
            output.openElement("fragment");
            output.attribute("id", fragment);
            output.closeElement();
            output.closeElement();
          }
          
        } else { // no old fragment
          output.openElement("content");
          output.openElement("fragment");
          output.attribute("id", fragment);
          output.closeElement();
          output.closeElement();
        }
        
        if (runDiffX) { // run diffx
          final StringWriter diffout = new StringWriter();
          final ObvaVikDiffTool tool = new ObvaVikDiffTool(this.maxEvents);
          tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
          // A missing side is diffed as an empty fragment, so the tool always gets a root element.
          final String newcontent = (newone == null || newone.content == null)? "<fragment />" : newone.content;
          final String oldcontent = (oldone == null || oldone.content == null)? "<fragment />" : oldone.content;
          // The new content is passed first and the old content second.
          tool.diff(new StringReader(newcontent), new StringReader(oldcontent), diffout);
          
          // output: remove <?xml?> from diffx output.
          String diffx = diffout.toString();
          // Removes the XML declaration so the diff can be embedded inside the output element.
          if (diffx.startsWith("<?")) {
            diffx = diffx.substring(diffx.indexOf('>') + 1);
          }
            
          output.openElement("diff");
          // Declares the prefixes used in the diff output so the embedded markup stays
          // well-formed.
          output.attribute("xmlns:dfx", "http://www.topologi.com/2005/Diff-X");
          output.attribute("xmlns:del", "http://www.topologi.com/2005/Diff-X/Delete");
          output.attribute("xmlns:ins", "http://www.topologi.com/2005/Diff-X/Insert");
  
          output.writeXML(diffx);
          
          output.closeElement();
        }
        
        output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write compare tag", ex);
      } catch (DiffXException ex) {
        throw new SAXException("Failed to run diffX", ex);
      }
    }
  }

  private void addNotes(String fragment, XMLWriter where) throws SAXException {
          
    // Notes are loaded once, on the first locator that needs them, and then reused for every
    // fragment.
    if (notes == null) {
      try {
        Date start = (compareOriginal || compareVersion == null? null : compareVersion.getDate());
        Date end = (currentVersion == null? null : currentVersion.getDate());
        // With neither date known no query is made, and no notes are added.
        if (start == null && end == null) {
          this.notes = new HashMap<String, List<XLink>>();
        } else {
          // Keeps start no later than end. With no compare version, the current version's date
          // becomes the start and the end is left open.
          if (! compareOriginal && (start == null || (end != null && end.before(start)) )) {
            Date temp = start;
            start = end;
            end = temp;
          }
          notes = DatabaseQuery.getXLinksByURIGroupNotesCreationBeforeAfter(database, uri, groupid, start, end);
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load notes from DB", ex);
        throw new SAXException("Failed to load notes from DB", ex);
      }
    }
    
    List<XLink> mynotes = notes.get(fragment);
    String originals = originalNotes.get(fragment);
    if (mynotes != null || originals != null) {
      try {
        where.openElement("notes");
        if (originals != null) {
          where.writeXML(originals);
        }
        if (mynotes != null) {
          for (XLink note : mynotes) {
            PSMLContentBuilder.note(note, where);
          }
        }
        where.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to write notes element for {}", fragment, ex);
        throw new SAXException("Failed to write notes element for " + fragment, ex);
      }
    }
  }
  
  /**
   * Fragment in the documents
   */
  private final static class Fragment {
    /** editid attribute...*/
    private String editid = null;
    /** labels (optional) */
    private String labels = null;
    /** content */
    private String content = null;
    /** section */
    private Section section = null;
  }

  /**
   * Section in the documents
   */
  private final static class Section {

    /** section id */
    private final String id;
    /** start tag for the section */
    private final String startTag;
    /** fragments in the section */
    private Stack<String> fragments = new Stack<String>();
    /** deleted fragments in the section */
    private List<String> deletedFragments = new ArrayList<String>();
    /** tocs after the section */
    private int tocsAfter = 0;
    
    /**
     * @param id ID of new section
     * @param tag start tag for the section 
     */
    public Section(String id, String tag) {
      // Old sections pass a null tag, since only new sections are written out.
      this.id = id;
      this.startTag = tag;
    }
  }
}
