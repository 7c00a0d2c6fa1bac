/*
 * Allows archiving any xlink with the archive-all permission. Otherwise the member must own the
 * xlink, as its member or through a matching external user id, and must either have archive
 * permission or the xlink must be author-only.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

public final class ArchiveXLinkCheck extends PermissionCheck {

	public ArchiveXLinkCheck(Group group, URI u, XLink xl) { grp = group; uri = u; this.xl = xl; }
	public ArchiveXLinkCheck(URI u, XLink xl) { uri = u; this.xl = xl; }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		if (perm.getArchiveAllXLinks()) return true;
		boolean access = false;
		try {
			Long memberid = perm.getMemberId();
			Member mem = null;
			if (memberid != null) {
				mem = DatabaseQuery.getMemberById(db, memberid);
				// An unknown member id is turned into an exception, so the check logs an error and
				// denies access.
				if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
			}
			// Ownership compares Member objects with ==, so it depends on object identity, not
			// equals.
			access = (perm.getArchiveXLinks() || xl.getAuthorOnly()) && ((mem != null && xl.getMember() == mem) || ((perm.getExternalUserId() != null) && (perm.getExternalUserId().equals(xl.getExternalUserId()))));
		} catch (DatabaseException ex) {
			LoggerFactory.getLogger(ArchiveXLinkCheck.class).error("Unable to perform check", ex);
		}
		return access;
	}
	
}
