/* Stands in for the maker's database library (not available): base of the stored objects, written from the callers. */
package com.obvavik.db;

import java.util.*;
import java.util.function.Predicate;

/**
 * An object of the in-memory store: its values sit in a map (so that a transaction can copy and
 * restore them); relations are kept on both sides; an object linked to a stored one is stored too.
 */
@SuppressWarnings("unchecked")
public abstract class Persistent<T extends Persistent<T>> {
  protected Map<String, Object> v = new HashMap<>();

  public Long getId() { return (Long) v.get("id"); }
  protected <X> X g(String k) { return (X) v.get(k); }
  protected void s(String k, Object o) { v.put(k, o); }
  protected boolean b(String k) { return Boolean.TRUE.equals(v.get(k)); }

  /** The live list of a relation. */
  protected <X> List<X> l(String k) { return (List<X>) v.computeIfAbsent(k, x -> new ArrayList<>()); }
  protected <X> Collection<X> col(String k) { return new ArrayList<>(this.<X>l(k)); }
  protected <X> Iterator<X> it(String k) { return this.<X>col(k).iterator(); }
  protected <X> List<X> col(String k, Object p) {
    List<X> out = new ArrayList<>();
    for (X x : this.<X>l(k)) if (p == null || ((Predicate<X>) p).test(x)) out.add(x);
    return out;
  }

  /** Adds o to this object's list k and, when given, sets o's inverse value back to this object. */
  protected void add(String k, Persistent<?> o, String inverse) {
    if (!l(k).contains(o)) l(k).add(o);
    if (inverse != null) o.v.put(inverse, this);
    reach(o);
  }
  protected void remove(String k, Persistent<?> o, String inverse) {
    l(k).remove(o);
    if (inverse != null && o.v.get(inverse) == this) o.v.remove(inverse);
  }
  /** Sets the value k to o and moves this object from the old owner's list to o's list. */
  protected void one(String k, Persistent<?> o, String inverseList) {
    Persistent<?> old = (Persistent<?>) v.get(k);
    if (old != null && inverseList != null) old.l(inverseList).remove(this);
    v.put(k, o);
    if (o != null && inverseList != null && !o.l(inverseList).contains(this)) o.l(inverseList).add(this);
    if (o != null) reach(o);
  }
  private void reach(Persistent<?> o) {
    if (getId() != null && o.getId() == null) o.store();
    else if (o.getId() != null && getId() == null) store();
  }

  /** Makes this object and every object it reaches persistent. */
  public T insert(Database db) { store(); return (T) this; }

  void store() {
    if (getId() != null) return;
    Database.put(this);
    for (Object o : new ArrayList<>(v.values())) {
      if (o instanceof Persistent<?> p) p.store();
      else if (o instanceof List<?> list) for (Object e : new ArrayList<>(list)) if (e instanceof Persistent<?> p) p.store();
    }
  }

  /** Removes this object from the store and from the lists of the objects it refers to. */
  public void delete(Database db) {
    Database.remove(this);
    for (Object o : v.values()) if (o instanceof Persistent<?> p)
      for (Object x : p.v.values()) if (x instanceof List<?> list) list.remove(this);
  }

  Map<String, Object> copy() {
    Map<String, Object> c = new HashMap<>(v);
    c.replaceAll((k, o) -> o instanceof List<?> list ? new ArrayList<>(list) : o);
    return c;
  }
  void restore(Map<String, Object> c) { v = c; }
}
