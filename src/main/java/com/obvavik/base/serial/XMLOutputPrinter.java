package com.obvavik.base.serial;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * An output printer implementation for XML.
 */
public class XMLOutputPrinter extends OutputPrinter {

  /**
   * The underlying writer.
   */
  private final Writer _out;

  /**
   * The base XML writer to write to.
   */
  private final XMLWriter _xml;

  /**
   * To keep track of what contexts whether the contents should be printed.
   */
  private Deque<ContextOption> ignore = new ArrayDeque<ContextOption>();

  /**
   * Creates a new XML printer that writes to a String.
   */
  public XMLOutputPrinter() {
    this(new StringWriter());
  }

  /**
   * Creates a new XML printer on top of an existing Writer.
   * 
   * @param out The Writer to use when writing the XML.
   */
  public XMLOutputPrinter(Writer out) {
    this._out = out;
    this._xml = new XMLWriterImpl(out);
  }

  /**
   * Creates a new XML printer on top of an existing XMLWriter.
   * 
   * @param xml The XML writer to use.
   * @param out The Writer to use when writing the XML.
   */
  public XMLOutputPrinter(XMLWriter xml, Writer out) {
    this._out = out;
    this._xml = xml;
  }

  /**
   * Creates a new XML printer on top of an existing XMLWriter.
   * 
   * @param xml The XML writer to use.
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this._out = new NOPWriter();
    this._xml = xml;
  }

  @Override
  public final OutputType getType() {
    return OutputType.XML;
  }

  @Override
  public final void field(String name, boolean value, FieldOption option) {
    // Booleans and numbers are written as their string form, e.g. true gives "true" and 42 gives
    // "42".
    this.field(name, Boolean.toString(value), option);
  }

  @Override
  public final void field(String name, long value, FieldOption option) {
    this.field(name, Long.toString(value), option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    // Array values are comma-joined into one string, e.g. {"a","b"} gives "a,b".
    this.field(name, Strings.join(values, ','), option);
  }

  @Override
  public final void field(String name, String value, FieldOption option) {
    try {
      // CSV_ONLY and JSON_ONLY fall through to default and write nothing. XML_TEXT ignores the
      // name.
      switch (option) {
        case DEFAULT:
          this._xml.attribute(name, value);
          break;
        case XML_TEXT:
          this._xml.writeText(value);
          break;
        case XML_ELEMENT:
          this._xml.element(name, value);
          break;
        case XML_COPY:
          // The value is written as XML markup, not as escaped text.
          this._xml.writeXML(value);
          break;
        default:
          break;
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to write field", ex);
    }
  }

  @Override
  public final void startObject(String name, ObjectOption option) {
    // Object options are pushed too, so the stack stays balanced with endCollection.
    this.ignore.push(option);
    try {
      this._xml.openElement(name, option != ObjectOption.XML_EMPTY);
    } catch (IOException ex) {
      throw new PrintException("Unable to open element", ex);
    }
  }

  @Override
  public final void endObject() {
    this.ignore.pop();
    try {
      this._xml.closeElement();
    } catch (IOException ex) {
      throw new PrintException("Unable to close element", ex);
    }
  }

  @Override
  public final void startCollection(String name, CollectionOption option) {
    this.ignore.push(option);
    // JSON_ONLY collections get no element, and their children go straight into the enclosing
    // element.
    if (option != CollectionOption.JSON_ONLY) {
      try {
        this._xml.openElement(name, option != CollectionOption.XML_EMPTY);
      } catch (IOException ex) {
        throw new PrintException("Unable to open collection element for collection", ex);
      }
    }
  }

  @Override
  public final void endCollection() {
    // The option pushed by the matching start decides whether there is an element to close.
    ContextOption option = this.ignore.pop();
    if (option != CollectionOption.JSON_ONLY) {
      try {
        this._xml.closeElement();
      } catch (IOException ex) {
        throw new PrintException("Unable to close element for collection", ex);
      }
    }
  }

  @Override
  public final void flush() {
    try {
      this._xml.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to flush XML writer", ex);
    }
  }

  @Override
  public void close() {
    try {
      this._xml.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close XML writer", ex);
    }
  }

  @Override
  public String toString() {
    this.flush();
    // A StringWriter is checked first; an XMLStringWriter holds its own text.
    if (this._out instanceof StringWriter)
      return this._out.toString();
    if (this._xml instanceof XMLStringWriter)
      return this._xml.toString();
    return super.toString();
  }

  /**
   * Discards everything. It is used when only an XMLWriter is given, so toString does not depend
   * on it.
   */
  private static class NOPWriter extends Writer {

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {}

    @Override
    public void flush() throws IOException {}

    @Override
    public void close() throws IOException {}

  }

}
