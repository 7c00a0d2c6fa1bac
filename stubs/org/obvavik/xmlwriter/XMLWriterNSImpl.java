// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

import java.io.Writer;

/** Writes XML to a writer with namespaces: prefixes declared by setPrefixMapping, or made up when missing. */
public class XMLWriterNSImpl extends XMLWriterImpl {

  public XMLWriterNSImpl(Writer writer) {
    this(writer, false);
  }

  public XMLWriterNSImpl(Writer writer, boolean indent) {
    super(writer, indent, true);
  }
}
