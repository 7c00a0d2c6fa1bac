// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML one piece at a time: attributes follow the element just opened; an element opened with
 * hasChildren puts its children on their own lines when the writer indents.
 */
public interface XMLWriter {

  void xmlDecl() throws IOException;

  /** Declares the prefix of the namespace on the next element opened (namespace-aware writers only). */
  void setPrefixMapping(String uri, String prefix);

  void openElement(String name) throws IOException;

  void openElement(String name, boolean hasChildren) throws IOException;

  void openElement(String uri, String name, boolean hasChildren) throws IOException;

  void closeElement() throws IOException;

  /** Writes an element holding only the given text. */
  void element(String name, String text) throws IOException;

  void emptyElement(String name) throws IOException;

  void attribute(String name, String value) throws IOException;

  void attribute(String name, int value) throws IOException;

  void attribute(String name, long value) throws IOException;

  void attribute(String uri, String name, String value) throws IOException;

  void writeText(String text) throws IOException;

  void writeText(char[] text, int off, int len) throws IOException;

  /** Writes the XML as it is, unescaped. */
  void writeXML(String xml) throws IOException;

  void writeComment(String comment) throws IOException;

  void flush() throws IOException;

  /** Closes the elements still open and flushes. */
  void close() throws IOException;
}
