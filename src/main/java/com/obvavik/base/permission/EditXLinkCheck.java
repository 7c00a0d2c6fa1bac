/*
 * Allows editing an xlink with the edit-all permission. Otherwise changing the created date is
 * refused, and changing the author is allowed only for an author-only xlink with no member. In all
 * other cases the member needs edit permission or an author-only xlink, plus ownership by member
 * or by external user id.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

public final class EditXLinkCheck extends PermissionCheck {
	
	private boolean changeAuthor = false;

	private boolean changeCreated = false;
	
	public EditXLinkCheck(URI uri, XLink xl) { this.uri = uri; this.xl = xl; }
	public EditXLinkCheck(String uristring, XLink xl) { uriString = uristring; this.xl = xl; }

	public void setChangeAuthor(boolean changeAuthor) {
		this.changeAuthor = changeAuthor;
	}

	public void setChangeCreated(boolean changeCreated) {
		this.changeCreated = changeCreated;
	}
	
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		if (perm.getEditAllXLinks()) return true;

		// Example: with changeAuthor set, an author-only xlink with no member passes this step,
		// while one that has a member is refused.
		if (changeCreated || (changeAuthor && (xl.getMember() != null || !xl.getAuthorOnly())))
		return false;

		boolean access = false;
		try {
			Long memberid = perm.getMemberId();
			Member mem = null;
			if (memberid != null) {
				mem = DatabaseQuery.getMemberById(db, memberid);
				// A missing member makes the check log an error and deny access.
				if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
			}
			
			// Member ID, must exist and match
			// External ID, must exist and match
			
			access = (perm.getEditXLinks() || xl.getAuthorOnly()) && ((mem != null && xl.getMember() == mem) || ((perm.getExternalUserId() != null) && (perm.getExternalUserId().equals(xl.getExternalUserId()))));
		} catch (DatabaseException ex) {
			LoggerFactory.getLogger(EditXLinkCheck.class).error("Unable to perform check", ex);
		}
		return access;
	}

}
