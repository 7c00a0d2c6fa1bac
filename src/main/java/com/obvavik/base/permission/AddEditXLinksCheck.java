/*
 * Grants adding or editing xlinks when the member has that permission. When built as an approver
 * check, it also needs permission to approve all xlinks.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

public final class AddEditXLinksCheck extends PermissionCheck {
	
	/**
	 * Defaults to false, so the constructors without this flag check only the add/edit permission.
	 */
	private boolean approver = false;
	
	@Deprecated public AddEditXLinksCheck(URI uri) { this.uri = uri; }
	
	public AddEditXLinksCheck(Group group, URI uri) { grp = group; this.uri = uri;}

	public AddEditXLinksCheck(Group group, URI uri, boolean approver) { grp = group;
	this.uri = uri;
	this.approver = approver;
	}
	

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getAddEditXLinks() && (!approver || perm.getApproveAllXLinks()); 
	}
	
}
