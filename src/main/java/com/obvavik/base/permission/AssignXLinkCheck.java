/*
 * Access depends only on the assign-all-xlinks permission; the URI and xlink given to the
 * constructor are stored but not used here.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

@Deprecated
public final class AssignXLinkCheck extends PermissionCheck {

	public AssignXLinkCheck(URI uri, XLink xl) { this.uri = uri; this.xl = xl; }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getAssignAllXLinks();
	}
	
}
