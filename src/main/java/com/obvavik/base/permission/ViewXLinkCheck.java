/*
 * Decides whether the viewer described by the permissions may see an XLink. First it scans the
 * link's groups: a group counts if it has the 'p' flag or its name is among the viewer's display
 * groups, and a counted group grants access when the link is accepted or the viewer may edit all
 * links. Failing that, an author-only link is visible when it has neither a member nor an external
 * user, or when the viewer's member or external user ID matches the link's. Database failures are
 * logged and end in denial.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Check relation with an XLink
 *
 */
public final class ViewXLinkCheck extends PermissionCheck {

  public ViewXLinkCheck(XLink xl) {
    this.xl = xl;
  }

  public ViewXLinkCheck(Group group, XLink xl) {
    this.grp = group;
    this.xl = xl;
  }

  public ViewXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Check whether the link is visible through one of its groups
    final Iterator<GroupForXLink> groupsForXLink = this.xl.getGroupsForXLink();
    while (groupsForXLink.hasNext()) {
      GroupForXLink gfxl = groupsForXLink.next();
      Group grp = gfxl.getGroup();
      boolean groupValid = grp.hasFlag('p') || perm.getDisplayGroups().contains(grp.getName());
      if (groupValid && (this.xl.isAccepted() || perm.getEditAllXLinks()))
        return true;
    }

    // Check if person owns the link
    if (this.xl.isAuthorOnly()) {
      // An author-only link with no member and no external user grants access.
      if (this.xl.getMember() == null && this.xl.getExternalUserId() == null)
        return true;

      // A member ID that names no stored member throws, which is logged below and leads to a false
      // result.
      try {
        Long memberId = perm.getMemberId();
        Member mem = null;
        // Without a member ID, only the external user ID can match.
        if (memberId != null) {
          mem = DatabaseQuery.getMemberById(db, memberId);
          if (mem == null)
            throw new DatabaseException("Member not found with ID: " + memberId);
        }

        // check member or externalUser
        if ((mem != null && this.xl.getMember() == mem) || (perm.getExternalUserId() != null
            && perm.getExternalUserId().equals(this.xl.getExternalUserId())))
          return true;
      } catch (DatabaseException ex) {
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
      }
    }
    // Reached when no group made the link visible and no author check passed.
    return false;
  }

}
