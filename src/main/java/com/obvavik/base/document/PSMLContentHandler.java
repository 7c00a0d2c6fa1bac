package com.obvavik.base.document;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayDeque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A handler to build a DocumentSummary contents from original content.
 *
 */
public final class PSMLContentHandler extends PSMLFragmentLoader {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentHandler.class);

  /**
   * The output writer.
   */
  private XMLWriter output;

  /**
   * A temporary string XML document needed to move the TOC to the top of
   * the PSML Content output
   */
  private XMLWriter temporaryXML;

  /**
   * The ID of the fragment currently being parsed.
   */
  private String currentFragmentID = null;

  /**
   * Holds the builders creating the content.
   */
  private final PSMLContentBuilder psmlBuilder;

  /**
   * Flag to indicate which fragment to output.
   */
  private String fragment = null;

  /**
   * Indicates whether we should ignore the next elements.
   */
  private boolean ignore = false;

  /**
   * Indicates if this fragment as deleted.
   */
  private boolean deleted = false;

  /**
   * Indicates if this fragment has already gone to the first section.
   */
  private boolean firstSectionGone = false;

  /**
   * The stack of the names of the currently open elements.
   */
  private ArrayDeque<String> elements = new ArrayDeque<>();

  /**
   *
   * @param builder   The Object building the resulting content.
   * @param xml       The xml writer to where to output the result.
   */
  PSMLContentHandler(final PSMLContentBuilder builder, final XMLWriter xml) {
    this.output = xml;
    this.psmlBuilder = builder;
  }

  /**
   * Sets which fragment to output.
   *
   * @param frag    The fragment ID (or null if all fragments are to be used).
   */
  public void setFragment(final String frag) {
    this.fragment = frag;
    this.ignore = this.fragment != null;
  }

  /**
   *
   * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
   *
   * @param prefix    The Namespace prefix being declared.
   * @param uri       The Namespace URI the prefix is mapped to.
   */
  @Override
  public void startPrefixMapping(final String prefix, final String uri) {
    super.startPrefixMapping(prefix, uri);
  }

  /**
   *
   * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String)
   *
   * @param prefix    The Namespace prefix being undeclared.
   */
  @Override
  public void endPrefixMapping(final String prefix) {
    super.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // The superclass is called first so that it sees every element, including those this handler
    // ignores.
    super.startElement(uri, localName, qName, attributes);

    /*
    * Most of the time, we ignore documentinfo, fragmentinfo, metadata and toc
    */
    boolean isSection = "section".equals(localName);
    // By operator precedence this reads as documentinfo, fragmentinfo or metadata, or else section
    // or toc only when a single fragment is requested.
    if ("documentinfo".equals(localName)
        || "fragmentinfo".equals(localName)
        || "metadata".equals(localName)
        || (isSection || "toc".equals(localName))
        && this.fragment != null) {
      this.ignore = true;

    } else if (isSection || "toc".equals(localName)) {
      // The temporary writer is created only once, at the first section or toc; everything after
      // it is buffered and written last in endDocument.
      if (!this.firstSectionGone || this.fragment != null) {
        // This is the first section, we remember that we have already taken it
        // out.
        this.firstSectionGone = true;
        // Create a temporary XML for storing temporarily the toc of the PSMLContent document.
        this.temporaryXML = new XMLStringWriter(XML.NamespaceAware.Yes);
      }

    } else if (PSMLContentUtils.isFragmentElement(localName) && !this.ignore) {
      // Start ignoring fragment
      this.ignore = true;
      // The fragment counts as deleted only when the attribute is exactly "true".
      this.deleted = "true".equals(attributes.getValue("deleted"));
      this.currentFragmentID = attributes.getValue("id");
      // A fragment without an id stops the parse.
      if (this.currentFragmentID == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
    }

    // The document element goes through the builder instead of being copied. Its end tag is
    // skipped below and closed in endDocument.
    if (!this.ignore) {
      try {
        if ("document".equals(localName)) {
          this.psmlBuilder.document(attributes, currentOutput());

        } else {
          currentOutput().openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            currentOutput().attribute(Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i),
                attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }
    // The push comes after handling and the pop comes first in endElement, so peek() there returns
    // the parent of the element being closed.
    elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    elements.pop();
    super.endElement(uri, localName, qName);
    if (!this.ignore && !"document".equals(localName)) {
      try {
        currentOutput().closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }

    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragmentID != null) {
      // End ignoring fragment
      if ((this.fragment == null || this.currentFragmentID.equals(this.fragment)) && !this.deleted) {
        // Get the fragment contents and output it
        try {
          // This handler is passed as the loader so the builder can read the fragment that was
          // just parsed. Deleted fragments, and fragments other than the requested one, are
          // dropped.
          this.psmlBuilder.fragment(this.currentFragmentID, this, true, false, currentOutput());
        } catch (IOException ex) {
          LOGGER.error("Failed to output fragment {}", this.currentFragmentID, ex);
          throw new SAXException("Failed to output fragment " + this.currentFragmentID, ex);
        }
      }
      // Reset so that the next fragment element is picked up by startElement.
      this.currentFragmentID = null;
      this.ignore = false;
    }

    // By precedence, metadata ends the ignored block only when its parent is document;
    // documentinfo and fragmentinfo always end it.
    if ("documentinfo".equals(localName) || "fragmentinfo".equals(localName)
        || "metadata".equals(localName) && "document".equals(elements.peek())) {
      this.ignore = false;

    } else if (this.fragment != null) {
      // Check if the current element is a fragment. If so,
      // then we have reached the end of the current fragment
      if (PSMLContentUtils.isFragmentElement(localName)) {
        // When a single fragment is requested, output is ignored again after each fragment closes.
        this.ignore = true;
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // The superclass always receives the text, even while output is ignored.
    super.characters(ch, start, length);
    if (!this.ignore) {
      try {
        currentOutput().writeText(ch, start, length);
      } catch (IOException ex) {
        LOGGER.error("Failed to output text content", ex);
        throw new SAXException("Failed to output text content", ex);
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      // Info and metadata go straight to the output, ahead of the buffered sections, so they come
      // first in the result.
      this.psmlBuilder.documentInfo(this.output);
      // Output fragments information
      this.psmlBuilder.fragmentInfo(this.output, this);

      // Output metadatas
      this.psmlBuilder.metadata(this.output, this);

      // The temporary writer exists only if a section or toc was seen; without one the document is
      // rejected.
      if (this.temporaryXML == null) {
        throw new SAXException("This PSML document is not valid.");
      }
      // Write the TOC first
      // Due to constraints in the XML handler, we use an intermediate String buffer.
      this.output.writeXML(this.temporaryXML.toString());

      // Closes the document element opened by the builder, whose end tag endElement skipped.
      this.output.closeElement();

    } catch (IOException ex) {
      LOGGER.error("Failed to output entire content", ex);
      throw new SAXException("Failed to output entire content", ex);
    }
  }

  /**
   * Before the first section or toc, output goes straight to the final writer; afterwards it goes
   * to the buffer.
   */
  private XMLWriter currentOutput() {
    return temporaryXML == null ? output: temporaryXML;
  }

}
