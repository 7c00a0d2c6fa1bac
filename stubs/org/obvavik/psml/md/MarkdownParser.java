// Stands in for the maker's library (org.obvavik.psml), which is not available: written from its callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.obvavik.psml.html.HTMLElement;

/** Parses markdown text into HTML (hands on to commonmark, raw HTML escaped so the result is XHTML). */
public class MarkdownParser {

  public HTMLElement parseToHTML(Reader markdown) throws IOException {
    String html = HtmlRenderer.builder().escapeHtml(true).build().render(Parser.builder().build().parseReader(markdown));
    return new HTMLElement(html);
  }
}
