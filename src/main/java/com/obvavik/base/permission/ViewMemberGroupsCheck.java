package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.Collection;

import org.slf4j.LoggerFactory;

/**
 * Permission check to view groups of a given member, allowed if:
 * <ul>
 *   <li>administrator for system
 *   <li>viewing own member
 *   <li>group manager for any group
 * </ul>
*/
public final class ViewMemberGroupsCheck extends PermissionCheck {

  private final Member _member;

  /**
   * @param member for which groups are being viewed
   */
  public ViewMemberGroupsCheck(Member member) {
    this._member = member;
  }

  /**
   * A user has access if:
   * <ul>
   *   <li>administrator for system,
   *   <li>viewing own member, or
   *   <li>group manager for any group, and user in that group.
   * </ul>
   *
   * @param db database
   * @param perm permissions
   * @return true if has access.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // The own-member and admin tests come first, so they need no database queries.
    if (perm.getMemberId() != null && this._member != null && perm.getMemberId().equals(this._member.getId()))
      return true;

    if (perm.getAdminSystem()) return true;

    // Only groups the current user manages are considered. The viewed member must belong to one of
    // them with NORMAL status.
    Collection<String> mgroupnames = MemberRule.getManagerGroupnames(perm.getUserDetails());

    for (String groupname : mgroupnames) {
      // Get groupname as Group
      Group gp;
      try {
        gp = DatabaseQuery.getGroupByName(db, groupname);
      } catch (QueryFailedException ex) {
        LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
        // A query failure denies access at once instead of trying the remaining groups.
        return false;
      }
      if (gp == null) continue; // Shouldn't happen, but just in case.

      // is user in this group?
      MemberForGroup mfg;
      try {
        // _member must be non-null once the loop is reached, because its id is read here without a
        // check.
        mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gp.getId(), this._member.getId());
      } catch (QueryFailedException ex) {
        LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
        return false;
      }
      if (mfg != null) {
        // if user is in the group, is it valid (normal) status?
        if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL)
          return true;
      }
    }

    return false;
  }

}
