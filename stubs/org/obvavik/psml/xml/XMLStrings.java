// Stands in for the maker's library (org.obvavik.psml.xml), which is not available: written from its callers.
package org.obvavik.psml.xml;

import org.obvavik.xmlwriter.XML;

/** Strings made safe for XML. */
public final class XMLStrings {

  private XMLStrings() {}

  /** @return the text with &amp;, &lt; and &gt; escaped */
  public static String text(String text) {
    return XML.escapeText(text);
  }

  /** @return the text escaped, or null for null */
  public static String nullableText(String text) {
    return text == null ? null : text(text);
  }
}
