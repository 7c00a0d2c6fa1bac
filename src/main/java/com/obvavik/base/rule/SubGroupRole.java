/*
 * Pairs five Role values with a one-letter flag code and a rank, so callers can turn a role
 * attribute or flag string back into a constant and compare two roles by rank.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Role;

public enum SubGroupRole {

  GUEST(Role.GUEST, "g", 0),
  REVIEWER(Role.REVIEWER, "r", 1),
  CONTRIBUTOR(Role.CONTRIBUTOR, "c", 2),
  MANAGER(Role.MANAGER, "e", 3),
  APPROVER(Role.APPROVER, "a", 4);

  private final Role _role;
  private final String _groupForGroupFlags;

  /**
   * Ranks run from GUEST at 0 to APPROVER at 4; only isHigher reads them.
   */
  private final int _priority;


  private SubGroupRole(Role role, String flags, int priority) {
    this._role = role;
    this._groupForGroupFlags = flags;
    this._priority = priority;
  }

  public String title() {
    return this._role.title();
  }

  public String attribute() {
    return this._role.attribute();
  }

  public Role role() {
    return this._role;
  }

  public String groupForGroupFlags() {
    return this._groupForGroupFlags;
  }

  /**
   * A null other counts as lower, so any role outranks none; MANAGER (3) beats CONTRIBUTOR (2),
   * while equal roles give false.
   */
  public boolean isHigher(SubGroupRole other) {
    return other == null || this._priority > other._priority;
  }

  /**
   * The two moderator attributes are checked before the loop and map to MANAGER and APPROVER; an
   * unmatched attribute returns null.
   */
  public static SubGroupRole forAttribute(String attribute) {
    if (Role.MODERATOR.attribute().equals(attribute)) {
      return MANAGER;
    } else if (Role.MODERATOR_AND_APPROVER.attribute().equals(attribute)) {
      return APPROVER;
    } else {
      for (SubGroupRole r : SubGroupRole.values()) {
        if (r.attribute().equals(attribute)) return r;
      }
      return null;
    }
  }

  public static SubGroupRole forGroupForGroupFlags(String flags) {
    for (SubGroupRole r : SubGroupRole.values()) {
      // A null or unknown flag matches no constant, so the method returns null.
      if (r.groupForGroupFlags().equals(flags)) return r;
    }
    return null;
  }

}
