package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Some useful methods for the memberships of members in groups (MemberForGroup).
 */
public final class MemberForGroupRule {

  private MemberForGroupRule() {}

  /**
   * @return the status of the membership; an indirect membership (<code>null</code>) or one
   *         without a status is normal.
   */
  public static MemberForGroupStatus getStatus(MemberForGroup mfg) {
    return mfg == null || mfg.getStatus() == null ? MemberForGroupStatus.NORMAL : mfg.getStatus();
  }

  /**
   * @return whether the membership is deleted.
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return getStatus(mfg) == MemberForGroupStatus.DELETED;
  }

  /**
   * The role is kept as the editor flags of the membership: no flag is a contributor.
   *
   * @return the role of the member in the group, or <code>null</code> without a membership.
   */
  public static Role getRole(MemberForGroup mfg) {
    if (mfg == null) return null;
    String flags = mfg.getEditorFlags() == null ? "" : mfg.getEditorFlags();
    for (Role role : Role.values()) {
      if (role.getFlags().equals(flags)) return role;
    }
    return Role.CONTRIBUTOR;
  }

  /**
   * Returns the memberships of a member: each direct one and, when asked, those in the groups
   * that have one of the member's groups as subgroup, at any depth.
   *
   * @param mfgs      The direct memberships of the member.
   * @param subgroups Whether the memberships through subgroups are included.
   * @param db        The database.
   *
   * @return the memberships, one per group.
   */
  public static Collection<Membership> getMemberMemberships(Collection<MemberForGroup> mfgs, boolean subgroups,
      Database db) throws QueryFailedException {
    Map<Long, Membership> memberships = new LinkedHashMap<>();
    Deque<Object[]> todo = new ArrayDeque<>();
    for (MemberForGroup mfg : mfgs) {
      memberships.put(mfg.getGroup().getId(), new Membership(mfg));
      todo.add(new Object[] { mfg.getGroup(), mfg });
    }
    while (subgroups && !todo.isEmpty()) {
      Object[] next = todo.poll();
      Group group = (Group) next[0];
      MemberForGroup mfg = (MemberForGroup) next[1];
      for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsByMemberGroupId(db, group.getId())) {
        Group parent = gfg.getGroup();
        Membership membership = memberships.get(parent.getId());
        if (membership == null) {
          membership = new Membership(parent, mfg.getMember());
          memberships.put(parent.getId(), membership);
          todo.add(new Object[] { parent, mfg });
        }
        if (membership.isSubGroupMember()) membership.addSubGroup(gfg, mfg);
      }
    }
    return memberships.values();
  }

  /**
   * Returns the membership of the member in the group.
   *
   * @param group          The group.
   * @param member         The member.
   * @param subgroups      Whether a membership through subgroups counts.
   * @param includeDeleted Whether a deleted membership counts.
   * @param db             The database.
   *
   * @return the membership or <code>null</code> if the member does not belong to the group.
   */
  public static Membership getMembership(Group group, Member member, boolean subgroups, boolean includeDeleted,
      Database db) throws QueryFailedException {
    MemberForGroup direct = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    if (direct != null) {
      return includeDeleted || !isDeletedMember(direct) ? new Membership(direct) : null;
    }
    if (!subgroups) return null;
    Collection<MemberForGroup> mfgs = member.getGroupsForMemberCol(null);
    for (Membership membership : getMemberMemberships(mfgs, true, db)) {
      if (membership.getGroup().getId().equals(group.getId())) {
        return includeDeleted || !membership.isDeleted() ? membership : null;
      }
    }
    return null;
  }

}
