/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

import java.util.*;
import java.util.stream.Stream;

/**
 * A connection to the database. This stand-in keeps every object in memory, shared by all
 * connections of the process: objects are put in by inserting them ({@code X.create(db)}, setters,
 * {@code insert(db)}) inside a {@link Transaction}. It holds the groups admin and public, and the host of
 * the site (setting webSiteAddress), from its first use.
 */
public class Database implements AutoCloseable {
  private static final Map<Long, Persistent<?>> STORE = new LinkedHashMap<>();
  private static long next = 1;
  // Every installation holds the groups admin and public, and the host that serves the site
  static {
    for (String name : List.of("admin", "public")) com.obvavik.db.model.Group.create(null).insert(null).setName(name);
    com.obvavik.db.model.Host.create(null).insert(null).setName(com.obvavik.common.properties.GlobalSettings.getWebsiteAddress());
  }

  public static Database open() throws OpenDatabaseException { return new Database(); }

  public void close() {}

  static synchronized void put(Persistent<?> p) { p.v.put("id", next); STORE.put(next++, p); }
  static synchronized void remove(Persistent<?> p) { if (p.getId() != null) STORE.remove(p.getId()); }

  /** The stored objects of a class. */
  public static synchronized <T> Stream<T> all(Class<T> type) {
    return new ArrayList<>(STORE.values()).stream().filter(type::isInstance).map(type::cast);
  }
  public static synchronized <T> T byId(Class<T> type, Long id) {
    Object o = id == null ? null : STORE.get(id);
    return type.isInstance(o) ? type.cast(o) : null;
  }

  /** A copy of every stored object's values, for a transaction to restore. */
  static synchronized Map<Persistent<?>, Map<String, Object>> snapshot() {
    Map<Persistent<?>, Map<String, Object>> s = new LinkedHashMap<>();
    for (Persistent<?> p : STORE.values()) s.put(p, p.copy());
    return s;
  }
  static synchronized void restore(Map<Persistent<?>, Map<String, Object>> s) {
    for (Persistent<?> p : STORE.values()) if (!s.containsKey(p)) p.v.remove("id");
    STORE.clear();
    s.forEach((p, c) -> { p.restore(c); STORE.put(p.getId(), p); });
  }
}
