// Stands in for the maker's library (org.obvavik.psml.process), which is not available: written from its callers.
package org.obvavik.psml.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes the table of contents of a publication as PSML:
 * {@code <toc-tree title="..."><toc-part level="1"><heading-ref uriid=".." frag=".." index=".." prefix="1.">..</heading-ref></toc-part>..</toc-tree>}.
 */
public final class NumberedTOCGenerator {

  private final PublicationTree tree;
  private FragmentNumbering numbering;
  private String context = "";

  public NumberedTOCGenerator(PublicationTree tree) {
    this.tree = tree;
  }

  public void setFragmentNumbering(FragmentNumbering numbering) {
    this.numbering = numbering;
  }

  /** The heading references carry the context the TOC is shown in as their base. */
  public void setRelativePaths(String context, String groupRoot, int independent, String sitePrefix) {
    this.context = context == null ? "" : context;
  }

  public void toXML(XMLWriter xml) throws IOException {
    if (this.numbering == null) {
      this.numbering = new FragmentNumbering(this.tree, new PublicationConfig(), new ArrayList<>(), new HashMap<>());
    }
    DocumentTree root = this.tree.root();
    xml.openElement("toc-tree", true);
    if (root != null) xml.attribute("title", root.title());
    for (FragmentNumbering.Entry e : this.numbering.entries()) {
      xml.openElement("toc-part", true);
      xml.attribute("level", e.level());
      xml.openElement("heading-ref", false);
      if (!this.context.isEmpty()) xml.attribute("base", this.context);
      xml.attribute("uriid", e.uriid());
      xml.attribute("position", e.position());
      xml.attribute("frag", e.fragment());
      xml.attribute("index", e.index());
      if (e.prefix() != null) xml.attribute("prefix", e.prefix().value);
      xml.writeText(e.title());
      xml.closeElement();
      xml.closeElement();
    }
    xml.closeElement();
  }
}
