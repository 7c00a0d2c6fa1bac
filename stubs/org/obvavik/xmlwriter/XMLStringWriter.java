// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/** Writes XML into a string, returned by {@link #toString()}. */
public class XMLStringWriter extends XMLWriterImpl {

  private final StringWriter buffer;

  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this(namespaces, false);
  }

  public XMLStringWriter(XML.NamespaceAware namespaces, boolean indent) {
    this(new StringWriter(), namespaces, indent);
  }

  private XMLStringWriter(StringWriter buffer, XML.NamespaceAware namespaces, boolean indent) {
    super(buffer, indent, namespaces == XML.NamespaceAware.Yes);
    this.buffer = buffer;
  }

  // Writing to a string does not fail: these need no IOException handling.

  @Override
  public void openElement(String name) {
    try { super.openElement(name); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void attribute(String name, String value) {
    try { super.attribute(name, value); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void writeText(char[] text, int off, int len) {
    try { super.writeText(text, off, len); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void element(String name, String text) {
    try { super.element(name, text); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void closeElement() {
    try { super.closeElement(); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  /** @return the XML written so far */
  @Override
  public String toString() {
    return this.buffer.toString();
  }

  @Override
  public void flush() {
    try { super.flush(); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }
}
