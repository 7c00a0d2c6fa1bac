// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.xml;

import org.obvavik.xmlwriter.XML;

/** XML helpers. */
public final class XMLUtils {

  private XMLUtils() {}

  /** @return the value escaped for a double-quoted attribute ("" for null) */
  public static String escapeAttValue(String value) {
    return XML.escapeAttr(value);
  }
}
