// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

/** Constants and escaping rules for writing XML. */
public final class XML {

  /** Whether a writer handles namespaces. */
  public enum NamespaceAware { Yes, No }

  private XML() {}

  /** @return the text with &amp;, &lt; and &gt; escaped ("" for null) */
  public static String escapeText(String text) {
    return escape(text, false);
  }

  /** @return the value escaped for a double-quoted attribute ("" for null) */
  public static String escapeAttr(String value) {
    return escape(value, true);
  }

  private static String escape(String s, boolean attr) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append(attr ? "&quot;" : "\"");
        case '\n', '\r', '\t' -> out.append(attr ? "&#x" + Integer.toHexString(c) + ";" : String.valueOf(c));
        default -> { if (c >= 0x20) out.append(c); } // characters XML does not allow are dropped
      }
    }
    return out.toString();
  }
}
