/*
 * Decides whether a member may make the xlink changes described by flags set before hasAccess is
 * called. Broadcasting to all needs set-groups permission, even for members who can edit all
 * xlinks. Past that, edit-all grants everything, and changing the author is otherwise refused. A
 * request with no content changes falls back to the assign-all permission, and real edits need
 * edit permission plus ownership.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

@Deprecated
public final class EditXLinkCompleteCheck extends PermissionCheck {

	private boolean changeAuthor = false;

	private boolean changeRole = false;

	private boolean changeTitle = false;

	private boolean changeLabels = false;

	private boolean changeGroups = false;

	private boolean changeContents = false;

	private boolean broadcastAll = false;

	public EditXLinkCompleteCheck(URI uri, XLink xl) { this.uri = uri; this.xl = xl; }

	public void setBroadcastAll(boolean broadcastAll) {
		this.broadcastAll = broadcastAll;
	}

	public void setChangeAuthor(boolean changeAuthor) {
		this.changeAuthor = changeAuthor;
	}

	public void setChangeContents(boolean changeContents) {
		this.changeContents = changeContents;
	}

	public void setChangeGroups(boolean changeGroups) {
		this.changeGroups = changeGroups;
	}

	public void setChangeLabels(boolean changeLabels) {
		this.changeLabels = changeLabels;
	}

	public void setChangeRole(boolean changeRole) {
		this.changeRole = changeRole;
	}

	public void setChangeTitle(boolean changeTitle) {
		this.changeTitle = changeTitle;
	}

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		if (this.broadcastAll && !perm.getSetGroups()) return false;
		if (perm.getEditAllXLinks()) return true;
		if (this.changeAuthor) return false;
		
		// With no change flags set, only the assign-all permission matters.
		if (!this.changeRole && !this.changeTitle && !this.changeLabels
		&& !this.changeGroups && !this.changeContents) return perm.getAssignAllXLinks();

		try {
			Long memberid = perm.getMemberId();
			Member mem = null;
			if (memberid != null) {
				mem = DatabaseQuery.getMemberById(db, memberid);
				if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
			}
			return perm.getEditXLinks() && ((mem != null && this.xl.getMember() == mem) || ((perm.getExternalUserId() != null) && (perm.getExternalUserId().equals(this.xl.getExternalUserId()))));
		} catch (DatabaseException ex) {
			LoggerFactory.getLogger(EditXLinkCompleteCheck.class).error("Unable to perform check", ex);
		}
		// Reached only when the member lookup fails, so database errors deny access.
		return false;
	}

}
