// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The numbers of the numbered headings and paragraphs of a publication, worked out by walking its
 * tree from the root through the embedded documents. A document embedded twice has two positions.
 */
public final class FragmentNumbering implements Serializable {

  private static final long serialVersionUID = 1L;

  /** A number such as "1.2." at level 2, whose parent number is "1.". */
  public static final class Prefix implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String value;
    public final int level;
    public final String parentNumber;

    Prefix(String value, int level, String parentNumber) {
      this.value = value;
      this.level = level;
      this.parentNumber = parentNumber;
    }
  }

  /** A heading of the table of contents, in publication order; prefix is null when not numbered. */
  public record Entry(long uriid, int position, String fragment, int index, int level, String title, Prefix prefix)
      implements Serializable {}

  private final Map<String, Prefix> prefixes = new HashMap<>();
  private final Map<String, Prefix> transcludedPrefixes = new HashMap<>();
  private final List<Entry> entries = new ArrayList<>();
  private final transient PublicationConfig config;
  private final transient Map<Long, Integer> positions = new HashMap<>();
  private final transient int[] counters = new int[20];

  /**
   * @param unusedIds      filled with the IDs of the trees that the root does not reach
   * @param transclusions  filled with, for each transcluded document, the IDs of the documents
   *                       transcluding it, and -1 when it is also part of the publication itself
   * @throws XRefLoopException when documents embed one another in a loop
   */
  public FragmentNumbering(PublicationTree tree, PublicationConfig config, List<Long> unusedIds,
      Map<Long, List<Long>> transclusions) {
    this.config = config;
    Set<Long> reached = new HashSet<>();
    DocumentTree root = tree.root();
    if (root != null) walk(tree, root, 1, new ArrayDeque<>(), reached, transclusions);
    for (Map.Entry<Long, List<Long>> e : transclusions.entrySet()) {
      if (this.positions.containsKey(e.getKey())) e.getValue().add(-1L);
      reached.add(e.getKey());
    }
    for (Long id : tree.ids()) {
      if (!reached.contains(id)) unusedIds.add(id);
    }
  }

  private void walk(PublicationTree tree, DocumentTree doc, int docLevel, Deque<Long> path, Set<Long> reached,
      Map<Long, List<Long>> transclusions) {
    long id = doc.id();
    if (path.contains(id)) throw new XRefLoopException("Document " + id + " embeds itself through " + path);
    path.push(id);
    reached.add(id);
    int position = this.positions.merge(id, 1, Integer::sum);
    this.prefixes.put(id + "-" + position, prefix(docLevel, false));
    int headingLevel = docLevel;
    for (DocumentTree.Part part : doc.parts()) {
      Reference ref = part.ref();
      if (ref != null) {
        DocumentTree target = tree.tree(ref.uri());
        if (!ref.embed()) {
          List<Long> from = transclusions.computeIfAbsent(ref.uri(), k -> new ArrayList<>());
          if (!from.contains(id)) from.add(id);
        } else if (target != null) {
          walk(tree, target, docLevel + ref.level(), path, reached, transclusions);
        }
        continue;
      }
      int level;
      if (part.heading()) {
        level = this.config.getHeadingLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT ? part.level() + docLevel - 1 : part.level();
        headingLevel = level;
      } else if (this.config.getParaLevelAdjust() == PublicationConfig.LevelAdjust.NONE) {
        level = part.level();
      } else {
        level = this.config.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT ? part.level() + docLevel - 1 : headingLevel + part.level();
      }
      Prefix prefix = null;
      if (part.numbered()) {
        prefix = prefix(level, true);
        this.transcludedPrefixes.put(id + "-" + position + "-" + part.fragment() + "-" + part.index(), prefix);
        if (part.ownIndex() > 0) this.prefixes.put(id + "-" + position + "-" + part.fragment() + "-" + part.ownIndex(), prefix);
      }
      if (part.heading()) this.entries.add(new Entry(id, position, part.fragment(), part.index(), level, part.title(), prefix));
    }
    path.pop();
  }

  /** Counts one more at the level (when count is set) and returns the number there. */
  private Prefix prefix(int level, boolean count) {
    int l = Math.max(1, Math.min(level, this.counters.length - 1));
    if (count) {
      this.counters[l]++;
      for (int i = l + 1; i < this.counters.length; i++) this.counters[i] = 0;
    }
    StringBuilder parent = new StringBuilder();
    for (int i = 1; i < l; i++) parent.append(this.counters[i]).append('.');
    String value = count ? parent.toString() + this.counters[l] + '.' : parent.toString();
    return new Prefix(value, level, parent.toString());
  }

  /** @return the number of the document where it stands at the position, null if it is not there */
  public Prefix getPrefix(long uriid, int position) {
    return this.prefixes.get(uriid + "-" + position);
  }

  /** @return the number of the heading or paragraph at the index of the fragment (transcluded content not counted) */
  public Prefix getPrefix(long uriid, int position, String fragment, int index) {
    return this.prefixes.get(uriid + "-" + position + "-" + fragment + "-" + index);
  }

  /** @return the number of the heading or paragraph at the index of the fragment, transcluded content counted */
  public Prefix getTranscludedPrefix(long uriid, int position, String fragment, int index) {
    return this.transcludedPrefixes.get(uriid + "-" + position + "-" + fragment + "-" + index);
  }

  /** @return the headings of the publication in order */
  public List<Entry> entries() {
    return this.entries;
  }
}
