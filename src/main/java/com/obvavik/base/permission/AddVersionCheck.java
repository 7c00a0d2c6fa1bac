/*
 * Allows adding a version only to members who can approve all xlinks and who can either edit the
 * URI or are working on an external URI.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

public final class AddVersionCheck extends PermissionCheck {
	
	public AddVersionCheck(Group group, URI uri) { grp = group; this.uri = uri; }

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getApproveAllXLinks() && (perm.getEditURI() || uri.getExternal());
	}
	
}
