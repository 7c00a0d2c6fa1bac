package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jspecify.annotations.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers to parse and validate XML safely: no external entity or DTD is fetched, and
 * <code>ps://</code> system identifiers are class path resources.
 */
public final class XMLHelpers {

  private XMLHelpers() {
  }

  /**
   * @return a SAX parser factory which loads no external DTD and expands no external entity.
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("Unable to configure a safe SAX parser", ex);
    }
    factory.setXIncludeAware(false);
    return factory;
  }

  /**
   * Parses the XML stream with the handler (namespace aware).
   *
   * @throws FoundationException if the XML cannot be read or parsed.
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    parse(in, handler, null, null);
  }

  /**
   * Parses the XML stream with the handler (namespace aware), optionally validating it against a
   * schema, and collects the warnings and recoverable errors.
   *
   * @param errors where to add the recoverable errors (if <code>null</code> they fail the parse)
   * @param schema the location of the schema (<code>ps://</code> for the class path), or null
   *
   * @throws FoundationException if the XML cannot be read or parsed.
   */
  public static void parse(InputStream in, DefaultHandler handler, @Nullable List<String> errors,
      @Nullable String schema) throws FoundationException {
    try {
      SAXParserFactory factory = safeSAXParserFactory();
      factory.setNamespaceAware(true);
      if (schema != null) factory.setSchema(schema(schema));
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(new ValidationEntityResolver());
      reader.setErrorHandler(errors != null ? collector(errors) : failing(handler));
      reader.parse(new InputSource(in));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @return the well-formedness errors of the XML text, empty if there are none.
   *
   * @throws SAXException if no parser can be created.
   * @throws IOException  never in practice (the XML is a string).
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws SAXException, IOException {
    List<String> errors = new ArrayList<>();
    try {
      XMLReader reader = safeSAXParserFactory().newSAXParser().getXMLReader();
      reader.setEntityResolver(new ValidationEntityResolver());
      reader.setErrorHandler(collector(errors));
      reader.parse(new InputSource(new StringReader(xml)));
    } catch (SAXParseException ex) {
      // Fatal errors are already listed by the collector
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    return errors;
  }

  /**
   * Validates the XML stream against a schema.
   *
   * @param in       the XML to validate
   * @param schema   the location of the schema (<code>ps://</code> for the class path)
   * @param resolver to resolve the entities of the XML (by default <code>ps://</code> resources)
   *
   * @return the validation errors, empty if the XML is valid.
   *
   * @throws SAXException if the schema cannot be loaded
   * @throws IOException  if the XML cannot be read
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(InputStream in, String schema,
      @Nullable EntityResolver resolver) throws SAXException, IOException {
    List<String> errors = new ArrayList<>();
    Validator validator = schema(schema).newValidator();
    validator.setErrorHandler(collector(errors));
    try {
      SAXParserFactory factory = safeSAXParserFactory();
      factory.setNamespaceAware(true);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setEntityResolver(resolver != null ? resolver : new ValidationEntityResolver());
      validator.validate(new javax.xml.transform.sax.SAXSource(reader, new InputSource(in)));
    } catch (SAXParseException ex) {
      // Fatal errors are already listed by the collector
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    return errors;
  }

  /**
   * @return the text content of an XML fragment (markup removed, entities resolved); the
   *         fragment itself if it cannot be parsed.
   */
  public static String xmlToText(String xml) {
    StringBuilder text = new StringBuilder();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
      }
    };
    try {
      parse(new ByteArrayInputStream(("<x>" + xml + "</x>").getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      return xml;
    }
    return text.toString();
  }

  private static Schema schema(String location) throws SAXException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    if (location.startsWith("ps://")) {
      URL url = XMLHelpers.class.getResource('/' + location.substring(5));
      if (url == null) throw new SAXException("Schema not found: " + location);
      return factory.newSchema(url);
    }
    return factory.newSchema(new StreamSource(location));
  }

  private static ErrorHandler collector(List<String> errors) {
    return new ErrorHandler() {
      @Override
      public void warning(SAXParseException ex) {
        errors.add(message(ex));
      }

      @Override
      public void error(SAXParseException ex) {
        errors.add(message(ex));
      }

      @Override
      public void fatalError(SAXParseException ex) throws SAXException {
        errors.add(message(ex));
        throw ex;
      }
    };
  }

  private static ErrorHandler failing(DefaultHandler handler) {
    return new ErrorHandler() {
      @Override
      public void warning(SAXParseException ex) throws SAXException {
        handler.warning(ex);
      }

      @Override
      public void error(SAXParseException ex) throws SAXException {
        handler.error(ex);
        throw ex;
      }

      @Override
      public void fatalError(SAXParseException ex) throws SAXException {
        handler.fatalError(ex);
        throw ex;
      }
    };
  }

  private static String message(SAXParseException ex) {
    return "Line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
  }
}
