package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/**
 * Permission check which will allow access if the member ID
 * matches the one passed to this object or if the user
 * already has privilege to access the group.
 *
*/
public final class RegisterForGroupCheck extends PermissionCheck {

  private Member mem = null;
  private String message = null;

  public RegisterForGroupCheck(Group group) {
    this.grp = group;
  }

  @Deprecated
  public RegisterForGroupCheck(Member member, Group group) {
    this.mem = member;
    this.grp = group;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    boolean res = false;

    // Edit rights are tested first, so a group editor passes even when the deprecated member does
    // not match the logged-in member.
    if (perm.getEditGroup()) {
      res = true;
    } else if(this.mem != null && !this.mem.getId().equals(perm.getMemberId())) {
      this.message = "Your login does not match the registration details.";
    } else if (GroupRule.isPublicGroup(this.grp.getControlGroupName())) {
      res = true;
    } else if (perm.getUserDetails() != null
        && this.grp.getControlGroupName() != null
        && perm.getUserDetails().flags().containsKey(this.grp.getControlGroupName())) {
      res = true;
    } else {
      // The message is set only on denial and is returned by getMessage for the denial page.
      this.message = "You do not have access to register for this group.";
    }

    return res;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

}
