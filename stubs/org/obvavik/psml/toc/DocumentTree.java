// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outline of one PSML document: its headings, numbered paragraphs and references in document
 * order, as read by {@link DocumentTreeHandler}.
 */
public final class DocumentTree implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A heading, a numbered paragraph or a reference (ref not null). The index counts headings and
   * paragraphs within the top-level fragment, transcluded content included; ownIndex leaves
   * transcluded content out (0 for a part inside a transclusion).
   */
  public record Part(boolean heading, int level, String title, String fragment, int index, int ownIndex,
      boolean numbered, Reference ref) implements Serializable {}

  private final long id;
  private final String title;
  private final List<Part> parts;
  private final Map<String, Integer> fragmentlevels;

  public DocumentTree(long id, String title, List<Part> parts, Map<String, Integer> fragmentlevels) {
    this.id = id;
    this.title = title;
    this.parts = parts;
    this.fragmentlevels = fragmentlevels;
  }

  public long id() { return this.id; }

  public String title() { return this.title; }

  public List<Part> parts() { return this.parts; }

  /** @return for each fragment ID, the level of the heading in force where it starts (0 if none) */
  public Map<String, Integer> fragmentlevels() { return this.fragmentlevels; }

  public List<Reference> listReferences() {
    List<Reference> refs = new ArrayList<>();
    for (Part p : this.parts) if (p.ref() != null) refs.add(p.ref());
    return refs;
  }

  /** @return the text of the first heading of the fragment, the title for "default" or null */
  public String heading(String fragment) {
    if (fragment == null || "default".equals(fragment)) return this.title;
    for (Part p : this.parts) if (p.heading() && fragment.equals(p.fragment())) return p.title();
    return null;
  }

  /**
   * Applies the title collapse: the first level-1 heading is taken as the document title and left
   * out of the outline, always, or (AUTO) when its text is the title already.
   */
  public DocumentTree normalize(PublicationConfig.TitleCollapse collapse) {
    if (collapse == PublicationConfig.TitleCollapse.NONE || this.parts.isEmpty()) return this;
    Part first = this.parts.get(0);
    if (!first.heading() || first.level() != 1) return this;
    if (collapse == PublicationConfig.TitleCollapse.AUTO && !first.title().equals(this.title)) return this;
    return new DocumentTree(this.id, first.title(), this.parts.subList(1, this.parts.size()), this.fragmentlevels);
  }
}
