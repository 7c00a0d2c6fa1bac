package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the membership for a member of a given Group. Membership can be done directly or indirectly, via
 * other subgroups. This object holds direct and indirect membership to the group.
 *
 *
 */
public final class Membership {

  /**
   * A reference to direct group we are calculating links to
   */
  private final Group parentGroup;

  /**
   * All the direct and indirect subgroups the user is a member of. If the MemberForGroup field
   * is null, it represents an indirect membership.
   */
  private final Map<GroupForGroup, MemberForGroup> subgroups = new HashMap<>();

  /**
   * The member.
   */
  private final Member member;

  /**
   * If the user is a direct member of that group, it's a MemberForGroup object, otherwise it's null.
   */
  private final MemberForGroup memberForGroup;

  /* Computed fields */

  private SubGroupRole role = null;
  /**
   * The inherit flags start true. computeFields switches each one off when any subgroup link sets
   * its own value.
   */
  private boolean inheritRole = true;

  private Notification notification = null;
  private boolean inheritNotification = true;

  private boolean listed = false;
  private boolean inheritListed = true;

  /**
   * Creates a new object for the specified group and user.
   *
   * @param mainGroup The main group.
   * @param m         The member for the specified group.
   */
  public Membership(Group mainGroup, Member m) {
    // Indirect membership: there is no MemberForGroup, so role, notification and listed come from
    // the subgroups added later.
    this.member = m;
    this.parentGroup = mainGroup;
    this.memberForGroup = null;
  }

  /**
   * Creates a new object with the given membership.
   *
   * @param mfg The member for group.
   */
  public Membership(MemberForGroup mfg) {
    this.member = mfg.getMember();
    this.parentGroup = mfg.getGroup();
    this.memberForGroup = mfg;
  }

  public boolean isInheritRole() {
    return this.inheritRole;
  }

  public boolean isInheritNotification() {
    return this.inheritNotification;
  }

  public boolean isInheritListed() {
    return this.inheritListed;
  }

  /**
   * @return <code>true</code> if the returned member for group is null.
   */
  public boolean isSubGroupMember() {
    // True for a membership that exists only through subgroups.
    return this.memberForGroup == null;
  }

  /**
   * @return the main member for group ID.
   */
  public Long getMemberForGroupID() {
    return this.memberForGroup == null? null : this.memberForGroup.getId();
  }

  /**
   * Returns the list of GroupForGroups this user is a member of.
   *
   * @return The subgroups this user is a member.
   *
   */
  public Collection<GroupForGroup> getSubgroups() {
    // A live view of the map's keys, not a copy.
    return this.subgroups.keySet();
  }

  /**
   * Returns the list as a comma-separated string.
   *
   * @return the subgroups this user is a member as a comma-separated string
   */
  public String getSubgroupsAsString() {
    StringBuilder subgroupsAsString = new StringBuilder();
    for (GroupForGroup subgroup : this.subgroups.keySet()) {
      if (subgroupsAsString.length() > 0) subgroupsAsString.append(',');
      subgroupsAsString.append(subgroup.getMemberGroup().getName());
    }
    // Returns null rather than an empty string when there are no subgroups. The order follows the
    // HashMap and is not stable.
    return subgroupsAsString.length() > 0? subgroupsAsString.toString() : null;
  }

  public Member getMember() {
    return this.member;
  }

  public Group getGroup() {
    return this.parentGroup;
  }

  /**
   * Adds a group (from the GroupForGroup) this users is a member of, that is not the current one.
   * @param subgroup   the subgroup of the current group that
   *                     makes the user a member of the current group
   * @param mfg        the MemberForGroup that makes the user a member
   *                       of the subgroup (can be null if indirect)
   */
  public void addSubGroup(GroupForGroup subgroup, MemberForGroup mfg) {
    // Ignore pending or deleted membership
    if (MemberForGroupStatus.NORMAL == MemberForGroupRule.getStatus(mfg)) {
      // Adding the same GroupForGroup again replaces the earlier MemberForGroup.
      this.subgroups.put(subgroup, mfg);
    }
  }

  /**
   * Returns the role of the member in this group.
   *
   * @return the member's role or <code>null</code> if not member.
   */
  public Role getRole() {
    // A direct membership always takes precedence. Subgroups are only consulted for indirect
    // members.
    if (this.memberForGroup != null)
      return MemberForGroupRule.getRole(this.memberForGroup);
    computeFields();
    return this.role == null ? null : this.role.role();
  }

  /**
   * @return Whether this member is listed in this group.
   */
  public boolean getListed() {
    if (this.memberForGroup != null) return this.memberForGroup.getListed();
    computeFields();
    return this.listed;
  }

  /**
   * Returns the notification preferences for this member.
   *
   * @return the notification preferences for this member.
   */
  public Notification getNotification() {
    if (this.memberForGroup != null) {
      return Notification.forType(this.memberForGroup.getNotification());
    }
    computeFields();
    return this.notification;
  }

  public Date getCreated() {
    if (this.memberForGroup != null) return this.memberForGroup.getCreated();
    return null;
  }

  public MemberGroupDetails getMemberGroupDetails() {
    if (this.memberForGroup != null) return this.memberForGroup.getMemberGroupDetails();
    return null;
  }

  /**
   * @return <code>true</code> if the MemberForGroup is deleted.
   */
  public boolean isDeleted() {
    // Check the actual MemberForGroup objects
    if (this.memberForGroup != null) {
      return MemberForGroupRule.isDeletedMember(this.memberForGroup);
    } else {
      // if all submemberforgroup are deleted, then this group is deleted
      for (MemberForGroup submfg : this.subgroups.values()) {
        // if one is not deleted, then this member is not deleted
        if (!MemberForGroupRule.isDeletedMember(submfg)) return false;
      }
    }
    // An indirect membership with no subgroups reaches here and counts as deleted.
    return true;
  }

  /**
   * @return The status of the MemberForGroup, or <code>NORMAL</code> for an indirect membership.
   */
  public MemberForGroupStatus getStatus() {
    // Check the actual MemberForGroup objects
    return this.memberForGroup != null ? MemberForGroupRule.getStatus(this.memberForGroup) : MemberForGroupStatus.NORMAL;
  }

  /**
   * Compute the missing fields in this object
   *
   */
  private void computeFields() {
    // The fields are computed once. After both role and notification are set, later calls skip
    // this block, so subgroups added afterwards change nothing.
    if (this.role == null || this.notification == null) {

      // Compute role, notification, listed
      for (GroupForGroup subgroup : this.subgroups.keySet()) {
        MemberForGroup mfg = this.subgroups.get(subgroup);

        // Role
        SubGroupRole subgroupRole = null;
        // Role flags on the subgroup link override the member's own role in that subgroup.
        if (subgroup.getRoleFlags() != null) {
          subgroupRole = SubGroupRole.forGroupForGroupFlags(subgroup.getRoleFlags());
          this.inheritRole = false;
        } else {
          Role role = MemberForGroupRule.getRole(mfg);
          if (role != null) subgroupRole = SubGroupRole.forAttribute(role.attribute());
        }
        // The highest role across all subgroups wins, so the map's iteration order does not affect
        // it.
        if (subgroupRole != null && subgroupRole.isHigher(this.role)) {
         this. role = subgroupRole;
        }

        // Notification
        if (subgroup.getNotification() != null) this.inheritNotification = false;
        // Same precedence as the role: the link's notification, when set, replaces the member's
        // own.
        Notification subgroupNotification = Notification.forType(subgroup.getNotification() == null
            ? mfg.getNotification() : subgroup.getNotification());
        if (notificationIsHigher(subgroupNotification, this.notification)) {
          this.notification = subgroupNotification;
        }

        // Listed
        if (subgroup.getListed() != null) this.inheritListed = false;
        // Listed becomes true if any subgroup lists the member, either through the link or, when
        // the link leaves it null, through the membership.
        if ((subgroup.getListed() != null && subgroup.getListed())
            || (subgroup.getListed() == null && mfg.getListed() != null && mfg.getListed())) {
          this.listed = true;
        }

      } // Loop through subgroups
    } // If role/notification == null
  }


  private boolean notificationIsHigher(Notification n1, Notification n2) {
    // A null candidate never wins, and any candidate beats null. IMMEDIATE always wins, DAILY only
    // replaces NONE, and WEEKLY or ESSENTIAL replace only null. For example, a current DAILY with
    // a candidate WEEKLY stays DAILY.
    if (n1 == null) return false;
    if (n2 == null) return true;
    if (n1 == Notification.IMMEDIATE) return true;
    if (n1 == Notification.DAILY && n2 == Notification.NONE) return true;
    return false;
  }
}
