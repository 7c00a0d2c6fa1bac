package com.obvavik.base.diffx;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Compares two XML documents word by word and writes the first one with the differences marked:
 * text only in the first is wrapped in <code>dfx:ins</code>, text only in the second in
 * <code>dfx:del</code>, and elements only in the first get <code>dfx:insert="true"</code>.
 * The prefix dfx is declared by the caller (http://www.topologi.com/2005/Diff-X).
 */
public final class ObvaVikDiffTool {

  /** Above this many comparisons (tokens of one times tokens of the other) the diff is refused. */
  private final int maxEvents;

  private WhiteSpaceProcessing whitespace = WhiteSpaceProcessing.COMPARE;

  public ObvaVikDiffTool(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  public void setWhiteSpaceProcessing(WhiteSpaceProcessing whitespace) {
    this.whitespace = whitespace;
  }

  /**
   * @param xml1 The document written out with the changes
   * @param xml2 The document it is compared with
   * @param out  Where the marked document goes
   */
  public void diff(Reader xml1, Reader xml2, Writer out) throws DiffXException, IOException {
    List<String> a = tokens(xml1);
    List<String> b = tokens(xml2);
    if ((long) a.size() * b.size() > this.maxEvents)
      throw new DiffXException("Too many events to compare: " + a.size() + " x " + b.size());
    // Longest common subsequence of the tokens
    int[][] lcs = new int[a.size() + 1][b.size() + 1];
    for (int i = a.size() - 1; i >= 0; i--) {
      for (int j = b.size() - 1; j >= 0; j--) {
        lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    int i = 0, j = 0;
    while (i < a.size() || j < b.size()) {
      if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))) {
        out.write(a.get(i++));
        j++;
      } else if (j < b.size() && (i == a.size() || lcs[i][j + 1] >= lcs[i + 1][j])) {
        // Only text of the second document is shown: its elements are not in the first
        if (!b.get(j).startsWith("<")) out.write("<dfx:del>" + b.get(j) + "</dfx:del>");
        j++;
      } else {
        String t = a.get(i++);
        if (!t.startsWith("<")) out.write("<dfx:ins>" + t + "</dfx:ins>");
        else if (t.startsWith("</")) out.write(t);
        else out.write(t.substring(0, t.length() - 1) + " dfx:insert=\"true\">");
      }
    }
    out.flush();
  }

  /** Open tags (with attributes), close tags and words (escaped), in document order. */
  private List<String> tokens(Reader xml) throws DiffXException, IOException {
    List<String> tokens = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        flush();
        StringBuilder tag = new StringBuilder("<").append(qName);
        for (int k = 0; k < atts.getLength(); k++)
          tag.append(' ').append(atts.getQName(k)).append("=\"").append(escape(atts.getValue(k)).replace("\"", "&quot;")).append('"');
        tokens.add(tag.append('>').toString());
      }
      @Override
      public void endElement(String uri, String localName, String qName) {
        flush();
        tokens.add("</" + qName + ">");
      }
      @Override
      public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
      }
      private void flush() {
        // Words keep their following white space when it is preserved
        for (String word : text.toString().split(whitespace == WhiteSpaceProcessing.PRESERVE ? "(?<=\\s)(?=\\S)" : "\\s+")) {
          if (word.isEmpty() || (whitespace == WhiteSpaceProcessing.IGNORE && word.isBlank())) continue;
          tokens.add(escape(whitespace == WhiteSpaceProcessing.COMPARE ? word + ' ' : word));
        }
        text.setLength(0);
      }
    };
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(new InputSource(xml), handler);
    } catch (SAXException | javax.xml.parsers.ParserConfigurationException ex) {
      throw new DiffXException("Unable to parse XML: " + ex.getMessage(), ex);
    }
    return tokens;
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
