/*
 * Grants deletion by the delete-URI permission alone; the group and URI stored by the constructors
 * do not affect the result.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

public final class DeleteURICheck extends PermissionCheck {
	
	@Deprecated public DeleteURICheck(URI uri) { this.uri = uri; }
	
	public DeleteURICheck(Group group, URI uri) { grp = group; this.uri = uri; }

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getDeleteURI();
	}
	
}
