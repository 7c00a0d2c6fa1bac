package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspect all kind of Microsoft Office documents and turn them into documents with attributes
 *
 * <h3>Used properties</h3>
 *
 * The inspector loads the following properties from the document
 * <ul>
 *   <li>Title</li>
 *   <li>Description</li>
 *   <li>Creator</li>
 *   <li>Subject</li>
 *   <li>Created</li>
 *   <li>Modified</li>
 *   <li>Keywords</li>
 *   <li>Category</li>
 *   <li>Revision</li>
 *   <li>Version</li>
 * </ul>
 *
 */
public class OfficeDocumentInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(OfficeDocumentInspector.class);

  /**
   * The prefix used for all attributes related to the meta-data.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * The path to find the XML file containing all the properties within the Office document.
   */
  private static final String PROP_FILE_PATH = "docProps/core.xml";

  /**
   * Namespaces addresses from the alias.
   */
  private static final Map<String, String> PROPERTIES_NAMESPACES = new HashMap<>();
  static {
    PROPERTIES_NAMESPACES.put("dc",      "http://purl.org/dc/elements/1.1/");
    PROPERTIES_NAMESPACES.put("dcterms", "http://purl.org/dc/terms/");
    PROPERTIES_NAMESPACES.put("cp",      "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
  }

  /**
   * List of all properties to load from the properties namespaces.
   */
  private static final Map<String, String> PROPERTIES_TO_LOAD = new HashMap<>();
  static {
    PROPERTIES_TO_LOAD.put("title",       "dc");
    PROPERTIES_TO_LOAD.put("description", "dc");
    PROPERTIES_TO_LOAD.put("creator",     "dc");
    PROPERTIES_TO_LOAD.put("subject",     "dc");
    PROPERTIES_TO_LOAD.put("created",     "dcterms");
    PROPERTIES_TO_LOAD.put("modified",    "dcterms");
    PROPERTIES_TO_LOAD.put("keywords",    "cp");
    PROPERTIES_TO_LOAD.put("category",    "cp");
    PROPERTIES_TO_LOAD.put("revision",    "cp");
    PROPERTIES_TO_LOAD.put("version",     "cp");
  }

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    // Never throws in practice: every failure is logged and gives an empty map.
    return parsePropertiesFile(file, StandardCharsets.UTF_8);
  }

  private Map<String, String> parsePropertiesFile(File file, Charset encoding) {
    // The charset decodes zip entry names; UTF-8 is tried first.
    try (ZipFile zip = new ZipFile(file, encoding)) {
      ZipEntry props = zip.getEntry(PROP_FILE_PATH);
      if (props != null) {
        try (InputStream input = zip.getInputStream(props)) {
          return parse(input);
        } catch (XMLStreamException ex) {
          // An XML error discards any partial result and returns an empty map.
          LOGGER.warn("Invalid Office document {}, ObvaVik cannot parse the {} file", file.getName(), PROP_FILE_PATH);
          return Collections.emptyMap();
        }
      }
      // Falls through to the empty map returned at the end.
      LOGGER.warn("Invalid Office document {}, ObvaVik cannot find the {} file", file.getName(), PROP_FILE_PATH);
    } catch (Exception ex) {
      // The file or the file system has invalid characters
      // try loading with another encoding
      if ("MALFORMED".equals(ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
        Charset other;
        try {
          other = Charset.forName("CP437");
        } catch (UnsupportedCharsetException chex) {
          other = StandardCharsets.ISO_8859_1;
        }
        return parsePropertiesFile(file, other);
      } else {
        LOGGER.warn("Invalid Office document {}, ObvaVik cannot read the file because of a suspicious encoding", file.getName());
      }
    }
    return Collections.emptyMap();
  }

  /**
   * Parse the property file and load the ObvaVik attribtues.
   *
   * @param input The input stream of the properties file.
   *
   * @return a map containing the attributes that can be parsed from the file.
   *
   * @throws IOException When the Office document cannot be read from.
   * @throws XMLStreamException When the properties file cannot be parsed.
   */
  private static Map<String, String> parse(InputStream input) throws IOException, XMLStreamException {
    // A fresh factory per call. External entities are off so core.xml cannot pull in outside
    // resources. Coalescing merges text into one event, and namespace awareness is needed for
    // getNamespaceURI.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);

    Map<String, String> attributes = new HashMap<>();
    try {
      XMLStreamReader xml = factory.createXMLStreamReader(input);
      // next() runs before the first check, which skips the START_DOCUMENT event.
      do {
        xml.next();
        if (xml.isStartElement()) {
          String element = xml.getLocalName();
          String ns = PROPERTIES_TO_LOAD.get(element);
          // Both local name and namespace must match, e.g. a dc:title element gives
          // "meta.dc-title". A "title" in any other namespace is ignored.
          if (ns != null && PROPERTIES_NAMESPACES.get(ns).equals(xml.getNamespaceURI())) {
            String value = text(xml, element);
            // Empty values are skipped, and a repeated element overwrites the earlier value.
            if (!value.isEmpty())
              attributes.put(META_ATTRIBUTE_PREFIX + ns + '-' + element, value);
          }
        }
      }
      while (xml.hasNext());
    } finally {
      input.close();
    }
    return attributes;
  }

  /**
   * Get the text from the element name
   *
   * @param xml         The reader
   * @param elementName The name of the node being read.
   *
   * @return the text within.
   *
   * @throws XMLStreamException should any problem occur.
   */
  private static String text(XMLStreamReader xml, String elementName) throws XMLStreamException {
    // Collects text up to the matching end element or end of input. Text from nested elements is
    // concatenated, and whitespace-only chunks are dropped.
    StringBuilder sb = new StringBuilder();
    do {
      xml.next();
      if (xml.isCharacters()) {
        String text = xml.getText();
        if (text != null && !text.trim().isEmpty())
          sb.append(xml.getText());
      }
    }
    while (xml.hasNext() && !(xml.isEndElement() && elementName.equals(xml.getLocalName())));
    return sb.toString();
  }

}
