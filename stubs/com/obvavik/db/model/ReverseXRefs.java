/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import java.util.*;

/** The IDs of the XLinks pointing at the fragments of a URI, up to a limit. */
public class ReverseXRefs {
  private final Map<String, Collection<Long>> byFragment = new HashMap<>();
  private final int limit;
  private int count;

  public ReverseXRefs(int limit) { this.limit = limit; }

  /** Adds an ID unless the limit is reached. */
  public void add(String fragment, Long id) {
    if (count >= limit) return;
    byFragment.computeIfAbsent(fragment, k -> new ArrayList<>()).add(id);
    count++;
  }
  public Collection<Long> getReverseXRefs(String fragment) { return byFragment.getOrDefault(fragment, List.of()); }
  public boolean isLimitReached() { return count >= limit; }
}
