// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The document trees of a publication, by URI ID, and its root. Never changed: see modify. */
public final class PublicationTree implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<Long, DocumentTree> trees;
  private final long rootid;

  public PublicationTree() {
    this(new HashMap<>(), -1);
  }

  private PublicationTree(Map<Long, DocumentTree> trees, long rootid) {
    this.trees = trees;
    this.rootid = rootid;
  }

  /** @return a new tree without the unused trees, with the new ones added or replacing, and the root given */
  public PublicationTree modify(List<Long> unusedIds, Map<Long, DocumentTree> newTrees, long rootid) {
    Map<Long, DocumentTree> map = new HashMap<>(this.trees);
    for (Long id : unusedIds) map.remove(id);
    map.putAll(newTrees);
    return new PublicationTree(map, rootid);
  }

  public DocumentTree root() { return this.trees.get(this.rootid); }

  public DocumentTree tree(long uriid) { return this.trees.get(uriid); }

  Set<Long> ids() { return this.trees.keySet(); }

  public boolean containsTree(long uriid) { return this.trees.containsKey(uriid); }

  /** @return for each transcluded URI ID, the IDs of the documents of this tree that transclude it */
  public Map<Long, List<Long>> transclusions() {
    Map<Long, List<Long>> map = new HashMap<>();
    for (DocumentTree t : this.trees.values()) {
      for (Reference ref : t.listReferences()) {
        if (!ref.embed()) map.computeIfAbsent(ref.uri(), k -> new ArrayList<>()).add(t.id());
      }
    }
    return map;
  }

  /** @return the first heading of the fragment of the document (its title for "default"), or null */
  public String getFragmentHeading(long uriid, String fragment) {
    DocumentTree t = this.trees.get(uriid);
    return t == null ? null : t.heading(fragment);
  }
}
