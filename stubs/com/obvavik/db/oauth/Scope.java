/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.oauth;

import java.util.*;

/** An OAuth scope. */
public record Scope(String name) {
  /** The scopes of a space- or comma-delimited list. */
  public static Set<Scope> fromDelimitedString(String s) {
    Set<Scope> out = new LinkedHashSet<>();
    if (s != null) for (String p : s.split("[\\s,]+")) if (!p.isEmpty()) out.add(new Scope(p));
    return out;
  }
}
