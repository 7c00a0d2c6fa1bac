/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

import com.obvavik.db.model.*;
import java.util.*;
import java.util.function.Predicate;

/** Filters given to the relation getters of the stored objects. */
public final class Predicates {
  private Predicates() {}

  public static Predicate<Content> predicateContentByContentType(Database db, String type) { return c -> type.equals(c.getType()); }
  public static Predicate<MemberForGroup> predicateIsEditor(Database db) { return m -> Boolean.TRUE.equals(m.getEditor()); }
  public static Predicate<Locator> predicateLocatorFragment(Database db, String fragment) { return l -> fragment == null ? l.getFragment() == null : fragment.equalsIgnoreCase(l.getFragment()); }
  public static Predicate<MemberForGroup> predicateMemberForGroupByGroups(Database db, Set<String> names) { return m -> m.getGroup() != null && names.contains(m.getGroup().getName()); }
  /** Memberships of a registered (activated) member, in groups not archived (flag 'd') unless archived ones are asked for. */
  public static Predicate<MemberForGroup> predicateMemberForGroupRegistered(Database db, boolean archived) {
    return m -> m.getMember() != null && m.getMember().getActivated() != null && (archived || m.getGroup() == null || !m.getGroup().hasFlag('d'));
  }
  /** Links whose XLink's content role starts with one of the given ones. */
  public static Predicate<LocatorForXLink> predicateXLinkForLocatorContentRoleLike(Database db, String[] roles) {
    return l -> l.getXLink() != null && l.getXLink().getContentRole() != null && Arrays.stream(roles).anyMatch(r -> l.getXLink().getContentRole().startsWith(r));
  }
  public static Predicate<LocatorForXLink> predicateXLinkForLocatorRoleContains(Database db, String part) { return l -> l.getRole() != null && l.getRole().contains(part); }
  public static Predicate<GroupForXLink> predicateGroupsForXLinkByGroups(Database db, Collection<String> names) { return g -> g.getGroup() != null && names.contains(g.getGroup().getName()); }
}
