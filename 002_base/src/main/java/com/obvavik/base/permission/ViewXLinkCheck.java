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
 * Permission check which will allow access if the user has the
 * privileges to interact with the given xlink.
 *
*/
public final class ViewXLinkCheck extends PermissionCheck {

  public ViewXLinkCheck(XLink xl) {
    this.xl = xl;
  }

  public ViewXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // first check groups
    for (Iterator<GroupForXLink> gfxi = this.xl.getGroupsForXLink(); gfxi.hasNext(); ) {
      Group grp = (gfxi.next()).getGroup();

      boolean groupValid =
          (grp.getFlags() != null && grp.getFlags().indexOf("p") != -1)
          || perm.getDisplayGroups().contains(grp.getName());

      if (groupValid && (this.xl.getAccepted() || perm.getEditAllXLinks()))
        return true;
    }

    // now check if xlink was marked as authorOnly
    if (this.xl.getAuthorOnly()) {
      // An authorOnly xlink with neither a member author nor an external author is open to everyone.
      if (this.xl.getMember() == null && this.xl.getExternalUserId() == null) return true;

      try {
        Long memberid = perm.getMemberId();
        Member mem = null;
        // Anonymous users skip the lookup. A member id that no longer resolves is treated as a
        // database failure and denies access.
        if (memberid != null) {
          mem = DatabaseQuery.getMemberById(db, memberid);
          if (mem == null)
            throw new DatabaseException("Member not found with ID: " + memberid);
        }

        // Access goes to the author, matched either by member or by external user id.
        if ((mem != null && this.xl.getMember() == mem)
            || (perm.getExternalUserId() != null
                && perm.getExternalUserId().equals(this.xl.getExternalUserId())))
          return true;
      } catch (DatabaseException ex) {
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
        return false;
      }
    }

    // An xlink that is not authorOnly is reachable only through its groups.
    return false;
  }

}
