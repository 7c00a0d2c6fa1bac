package com.obvavik.base.publication;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.obvavik.psml.toc.DocumentTree;

/**
 * Represents the update actions to be applied to cached document trees after a URI changes.
 * <p>
 * It consists of:
 * <ul>
 *   <li>the uri ids of psml documents which should be removed from the cache; and</li>
 *   <li>the document trees to cache, mapped by uri id.</li>
 * </ul>
 */
public class TreeUpdate implements Serializable {

  /**
   * Version of this serializable class.
   */
  private static final long serialVersionUID = 20180227L;

  /**
   * Document uri ids which should be removed from the cache
   */
  private final List<Long> _unusedIds;

  /**
   * Document tree records which must be cached at the specified ids
   */
  private final Map<Long, DocumentTree> _newTrees;

  /**
   * The list and map are kept as passed, not copied, so later changes by the caller show through
   * the getters.
   */
  public TreeUpdate(List<Long> unusedIds, Map<Long, DocumentTree> newTrees) {
    this._unusedIds = unusedIds;
    this._newTrees = newTrees;
  }

  /**
   * @return a list of document uri ids which are no longer relevant.
   */
  public List<Long> getUnusedIDs() {
    return _unusedIds;
  }

  /**
   * @return a map of document uri ids to document trees to cache.
   */
  public Map<Long, DocumentTree> getNewTrees() {
    return _newTrees;
  }

}
