package com.obvavik.base.inspect;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A PSML handler to extract the attributes
 *
 * <h3>Attributes</h3>
 *
 * The following attributes are extracted
 * <ul>
 *   <li>title</li>
 *   <li>type</li>
 *   <li>docid</li>
 *   <li>size</li>
 *   <li>url - if external, format: protocol://host:port_path</li>
 *   <li>labels</li>
 *   <li>filename</li>
 *   <li>extension</li>
 *   <li>behavior</li>
 *   <li>document-type</li>
 * </ul>
 *
 */
public class PSMLFileInspector extends DefaultHandler implements FileInspector {

  /**
   * The map where to put all the attributes.
   */
  private final Map<String, String> psmlAttributes = new HashMap<String, String>();

  /**
   * Whether we are in document info.
   */
  private boolean inDocumentinfo = false;

  /**
   * Whether we are in URI.
   */
  private boolean inURI = false;

  /**
   * Temp text variable.
   */
  private StringBuilder text = null;

  /**
   * Create a new PSML file inspector.
   */
  public PSMLFileInspector() {}

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    // A new instance per call gives each parse fresh flags and a fresh map. The instance shared
    // through FileInspection is never mutated.
    PSMLFileInspector inspector = new PSMLFileInspector();
    InputStream in = FileUtils.openInputStream(file);
    try {
      // A parse failure is logged and whatever was collected before it is still returned.
      XMLHelpers.parse(in, inspector);
    } catch (FoundationException ex) {
      FileInspection.LOGGER.error("Failed to load metadata from PSML file: {}", file.getName(), ex);
    } finally {
      in.close();
    }
    return inspector.psmlAttributes;
  }

  /**
   * Inspect the PSML input stream.
   *
   * @param in The PSML input stream.
   * @return a map of all the attributes retrieved from the PSML file
   * @throws IOException If any problem occurred while parsing.
   */
  public static Map<String, String> inspect(InputStream in) throws IOException {
    PSMLFileInspector inspector = new PSMLFileInspector();
    try {
      XMLHelpers.parse(in, inspector);
    } catch (FoundationException ex) {
      FileInspection.LOGGER.error("Failed to load metadata from PSML stream", ex);
    } finally {
      in.close();
    }
    return inspector.psmlAttributes;
  }

  /**
   * Text is only collected while a buffer is open inside a uri element.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (text != null)
      text.append(ch, start, length);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Document level
    if ("document".equals(localName)) {
      setAttribute("level", attributes.getValue("level"));
      String doctype = attributes.getValue("type");
      // A "default" type, in any case, counts as no type, which gives behavior "psml--".
      if (doctype != null && !"default".equalsIgnoreCase(doctype))
        setAttribute("document-type", doctype);
      else
        doctype = "";
      setAttribute("behavior", "psml-" + doctype + "-");

    // Match documentinfo
    } else if ("documentinfo".equals(localName)) {
      this.inDocumentinfo = true;

    // Metadata presence
    } else if ("metadata".equals(localName)) {
      setAttribute("has-metadata", "true");

    } else if (this.inDocumentinfo && "uri".equals(localName)) {
      setAttribute("title", attributes.getValue("title"));
      setAttribute("type", attributes.getValue("mediatype"));
      setAttribute("docid", attributes.getValue("docid"));
      String doctype = attributes.getValue("documenttype");
      // The type on the document element takes precedence; the uri's document type only fills a
      // gap.
      if (!this.psmlAttributes.containsKey("document-type") && doctype != null)
        setAttribute("document-type", doctype);
      // Behavior is recomputed only when unset or still the typeless "psml--".
      if (!this.psmlAttributes.containsKey("behavior") || "psml--".equals(this.psmlAttributes.get("behavior")))
        setAttribute("behavior", "psml-" + (doctype == null ? "" : doctype) +  "-");
      String path = attributes.getValue("decodedpath");
      // Set before any early return below, so labels and description are still captured.
      this.inURI = true;
      if (path != null) {
        if ("true".equals(attributes.getValue("external"))) {
          String scheme = attributes.getValue("scheme");
          String host   = attributes.getValue("host");
          String port   = attributes.getValue("port");
          // Only http and https get a default port. Any other scheme without a port yields no url,
          // folder or size.
          if (port == null) {
            if ("http".equals(scheme))  port = "80";
            if ("https".equals(scheme)) port = "443";
          }
          if (scheme == null || host == null || port == null)
            return;
          // Check port is a number
          try {
            // The port must parse as a decimal integer; otherwise no url, folder or size is set.
            Integer.parseInt(port, 10);
          } catch (NumberFormatException ex) {
            return;
          }
          setAttribute("url", scheme + "://" + host + ":" + port + path);
          setAttribute("folder", attributes.getValue("folder"));
          setAttribute("size", attributes.getValue("size"));
        } else {
          // Removes every segment up to a slash, so "/a/b/c.tar.gz" gives "c.tar.gz". The
          // extension is then the text after its last dot, "gz".
          String filename = path.replaceAll("(.*?)/","");
          setAttribute("filename", filename);
          if (filename.indexOf('.') != -1)
            setAttribute("extension", filename.replaceAll("(.*?)\\.", ""));
        }
      }
    } else if (this.inURI) {
      // Any element inside uri opens a new buffer, but only labels and description are read at
      // their end.
      text = new StringBuilder();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Match documentinfo
    if ("documentinfo".equals(localName)) {
      this.inDocumentinfo = false;

    } else if (this.inDocumentinfo && "uri".equals(localName)) {
      this.inURI = false;

    } else if (this.inURI && "labels".equals(localName)) {
      // Removes one leading and one trailing comma after trimming, e.g. ",a,b," gives "a,b".
      String labels = text.toString().trim().replaceAll("^,|,$", "");
      setAttribute("labels", labels);
      text = null;
      
    } else if (this.inURI && "description".equals(localName)) {
      setAttribute("description", text.toString());
      text = null;

    }
  }

  /**
   * Set the attribute if it has a non empty value.
   *
   * @param key   The key.
   * @param value The value.
   */
  private void setAttribute(String key, String value) {
    // Null or empty values are ignored, so they never erase a value already set; non-empty ones
    // overwrite.
    if (value != null && !value.isEmpty())
      this.psmlAttributes.put(key, value);
  }

}
