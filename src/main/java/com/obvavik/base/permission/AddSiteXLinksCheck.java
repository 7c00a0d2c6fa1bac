/*
 * Access depends only on the add-site-xlinks permission; the stored URI plays no part in the
 * decision.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

@Deprecated
public final class AddSiteXLinksCheck extends PermissionCheck {
	
	public AddSiteXLinksCheck(URI uri) { this.uri = uri; }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getAddSiteXLinks(); 
	}
	
}
