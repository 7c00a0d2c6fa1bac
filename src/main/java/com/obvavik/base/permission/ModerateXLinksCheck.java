/*
 * Moderation needs the edit-all permission and a member id, so users known only by an external id
 * are refused.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

@Deprecated
public final class ModerateXLinksCheck extends PermissionCheck {

	public ModerateXLinksCheck(URI uri, XLink xl) { this.uri = uri; this.xl = xl; }

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getEditAllXLinks() && (perm.getMemberId() != null);
	}

}
