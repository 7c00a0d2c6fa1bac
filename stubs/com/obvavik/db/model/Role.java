/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

/** The role of a member in a group, kept as editor flags on the membership. */
public enum Role {
  GUEST("guest", "Guest", "g"), REVIEWER("reviewer", "Reviewer", "r"), CONTRIBUTOR("contributor", "Contributor", ""),
  MANAGER("manager", "Manager", "e"), APPROVER("approver", "Approver", "a"), MODERATOR("moderator", "Moderator", "m"),
  MODERATOR_AND_APPROVER("moderator_and_approver", "Moderator and approver", "ma");

  private final String attribute, title, flags;
  Role(String attribute, String title, String flags) { this.attribute = attribute; this.title = title; this.flags = flags; }
  public String attribute() { return attribute; }
  public String title() { return title; }
  public String getFlags() { return flags; }
  /** Whether the role edits the group (contributor, manager, approver, moderator). */
  public boolean isEditor() { return ordinal() >= CONTRIBUTOR.ordinal(); }
}
