// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a PSML document (with its transclusions resolved or not) into a {@link DocumentTree}.
 */
public final class DocumentTreeHandler extends DefaultHandler {

  private final long uriid;
  private String title = "";
  private final List<DocumentTree.Part> parts = new ArrayList<>();
  private final Map<String, Integer> fragmentlevels = new HashMap<>();
  /** Levels added by the open xrefs (transclusions add their level, other links 0). */
  private final Deque<Integer> xrefLevels = new ArrayDeque<>();
  private final Deque<Boolean> xrefTransclude = new ArrayDeque<>();
  private String fragment = null;
  private int index = 1;
  private int ownIndex = 1;
  private int headingLevel = 0;
  private int depth = 0;
  private int partDepth = -1;
  private boolean inDocInfo = false;
  private boolean inTitle = false;
  private int mediaFragment = 0;
  private StringBuilder text = null;
  private String[] pending = null;
  private DocumentTree tree = null;

  public DocumentTreeHandler(long uriid) {
    this.uriid = uriid;
  }

  /** @return the tree read, or null before the document ends */
  public DocumentTree get() {
    return this.tree;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName.isEmpty() ? qName : localName;
    this.depth++;
    if ("media-fragment".equals(name)) this.mediaFragment++;
    if (this.mediaFragment > 0) return;
    boolean transcluded = this.xrefTransclude.contains(Boolean.TRUE);
    if ("documentinfo".equals(name)) this.inDocInfo = true;
    else if (this.inDocInfo && "uri".equals(name) && atts.getValue("title") != null) this.title = atts.getValue("title");
    else if (this.inDocInfo && "displaytitle".equals(name)) { this.inTitle = true; this.text = new StringBuilder(); }
    else if (name.endsWith("fragment") && this.fragment == null && this.xrefLevels.isEmpty()) {
      this.fragment = atts.getValue("id");
      this.index = 1;
      this.ownIndex = 1;
      this.fragmentlevels.put(this.fragment, this.headingLevel);
    } else if (("heading".equals(name) || "para".equals(name)) && this.fragment != null) {
      boolean heading = "heading".equals(name);
      int level = number(atts.getValue(heading ? "level" : "indent"), 1) + (this.xrefLevels.isEmpty() ? 0 : this.xrefLevels.peek());
      if (heading && !transcluded) this.headingLevel = level;
      this.pending = new String[] { heading ? "h" : "p", Integer.toString(level), Boolean.toString("true".equals(atts.getValue("numbered"))) };
      this.text = new StringBuilder();
      this.partDepth = this.depth;
    } else if ("xref".equals(name) || "blockxref".equals(name)) {
      String type = atts.getValue("type");
      boolean transclude = "transclude".equals(type);
      int level = number(atts.getValue("level"), 0);
      String target = atts.getValue("uriid");
      if (("embed".equals(type) || transclude) && target != null && target.matches("\\d+") && !transcluded && this.fragment != null) {
        String frag = atts.getValue("frag") == null ? "default" : atts.getValue("frag");
        this.parts.add(new DocumentTree.Part(false, level, null, this.fragment, 0, 0, false,
            new Reference(Long.parseLong(target), this.fragment, frag, type, level)));
      }
      int current = this.xrefLevels.isEmpty() ? 0 : this.xrefLevels.peek();
      this.xrefLevels.push(transclude ? current + level : current);
      this.xrefTransclude.push(transclude);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.text != null && this.mediaFragment == 0) this.text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName.isEmpty() ? qName : localName;
    if (this.mediaFragment > 0) {
      if ("media-fragment".equals(name)) this.mediaFragment--;
      this.depth--;
      return;
    }
    if ("documentinfo".equals(name)) this.inDocInfo = false;
    else if (this.inTitle && "displaytitle".equals(name)) {
      if (this.title.isEmpty()) this.title = this.text.toString().trim();
      this.inTitle = false;
      this.text = null;
    } else if (this.pending != null && this.depth == this.partDepth) {
      boolean transcluded = this.xrefTransclude.contains(Boolean.TRUE);
      boolean heading = "h".equals(this.pending[0]);
      boolean numbered = Boolean.parseBoolean(this.pending[2]);
      if (heading || numbered) {
        this.parts.add(new DocumentTree.Part(heading, Integer.parseInt(this.pending[1]),
            this.text.toString().trim().replaceAll("\\s+", " "), this.fragment, this.index,
            transcluded ? 0 : this.ownIndex, numbered, null));
      }
      this.index++;
      if (!transcluded) this.ownIndex++;
      this.pending = null;
      this.text = null;
    } else if (("xref".equals(name) || "blockxref".equals(name)) && !this.xrefLevels.isEmpty()) {
      this.xrefLevels.pop();
      this.xrefTransclude.pop();
    } else if (name.endsWith("fragment") && this.xrefLevels.isEmpty()) {
      this.fragment = null;
    }
    this.depth--;
  }

  @Override
  public void endDocument() {
    this.tree = new DocumentTree(this.uriid, this.title, this.parts, this.fragmentlevels);
  }

  private static int number(String value, int otherwise) {
    return value != null && value.matches("\\d+") ? Integer.parseInt(value) : otherwise;
  }
}
