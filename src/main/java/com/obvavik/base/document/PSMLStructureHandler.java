package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates the PSML content of the document
 *
 */
public final class PSMLStructureHandler extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLStructureHandler.class);

  /**
   * Fetches the content of the target file.
   */
  private final URIFetcher uriFetcher;

  /**
   * The XML output.
   */
  private final XMLWriter output;

  /**
   * The PSML building helper.
   */
  private final PSMLContentBuilder psmlBuilder;

  /**
   * Whether to ignore the content of a fragment-ref.
   */
  private boolean ignore = false;

  /**
   * Whether the first section as ended.
   */
  private boolean firstSectionGone = false;

  /**
   * The parser for existing fragment content
   */
  private PSMLFragmentLoader originalFragments = null;


  // ==============================================================================================

  /**
   * Creates a new handler.
   *
   * @param builder  The PSML content builder
   * @param xml      The XML serialiser
   * @param urifetch The URI fetcher
   */
  PSMLStructureHandler(PSMLContentBuilder builder, XMLWriter xml, URIFetcher urifetch) {
    this.output = xml;
    this.psmlBuilder = builder;
    this.uriFetcher = urifetch;
  }

  // SAX ContentHandler methods
  // ==============================================================================================

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // make sure the prefixes are set in the main document
    this.output.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Document info, fragment info and metadata are written once, just before the first section or
    // toc. A document with neither gets none of them.
    if (("section".equals(localName) || "toc".equals(localName)) && !this.firstSectionGone) {
      // include all fragments, labels and metadata after this
      try {
        this.psmlBuilder.documentInfo(this.output);
        // This handler is passed as the loader, so fragment details come from a separate parse of
        // the source content.
        this.psmlBuilder.fragmentInfo(this.output, this);
        this.psmlBuilder.metadata(this.output, this);
      } catch (IOException ex) {
        LOGGER.error("Failed to output metadata elements", ex);
        throw new SAXException("Failed to output metadata elements", ex);
      }
      this.firstSectionGone = true;
    }
    if ("fragment-ref".equals(localName)) {
      // ignore the value in the fragment-ref
      String id = attributes.getValue("id");
      // A fragment-ref without an id aborts the whole parse.
      if (id == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
      try {
        // The builder writes the complete fragment in place of the fragment-ref, so the
        // fragment-ref start tag itself is never opened here.
        this.psmlBuilder.fragment(id, this, true, true, this.output);
      } catch (IOException ex) {
        LOGGER.error("Failed to output content for fragment {}", id, ex);
        throw new SAXException("Failed to output content for fragment " + id, ex);
      }
      this.ignore = true;
    } else if (!this.ignore) {
      try {
        if ("document".equals(localName)) {
          // The builder opens the document element; its end is closed by the normal endElement
          // path.
          this.psmlBuilder.document(attributes, this.output);
        } else {
          // output any normal element
          this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            this.output.attribute(Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i), attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (!this.ignore) {
      try {
        this.output.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }
    // This is reset only after the close step is skipped, so the fragment-ref end tag closes
    // nothing.
    if ("fragment-ref".equals(localName)) {
      this.ignore = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.ignore) return;
    try {
      this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      LOGGER.error("Failed to output PSML text content", ex);
      throw new SAXException("Failed to output PSML text content", ex);
    }
  }

  @Override
  public String getFragmentContent(String fragmentID) {
    // The source is parsed at most once, on the first lookup through any of the four methods.
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getFragmentContent(fragmentID);
  }

  @Override
  public String getLocatorContent(String fragmentID) {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getLocatorContent(fragmentID);
  }

  /**
   * @param fragmentID The ID of the fragment.
   *
   * @return A comma-separated concatenation of the IDs of the labels referenced by this fragment.
   */
  @Override
  public final String getLabels(String fragmentID) {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getLabels(fragmentID);
  }

  @Override
  public Collection<String> getFragments() {
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    return this.originalFragments.getFragments();
  }

  /**
   * Loads the fragments content from the document itself.
   */
  private void loadFragmentsFromContent() {
    // The loader is assigned before parsing. If loading fails, the error is only logged, no retry
    // occurs, and lookups see whatever was captured before the failure.
    this.originalFragments = new PSMLFragmentLoader();
    try (InputStream in = this.uriFetcher.getContent()) {
      XMLHelpers.parse(in, this.originalFragments);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load content from file system", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to write content from file system", ex);
    }
  }

}
