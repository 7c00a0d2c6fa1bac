/*
 * Grants system administration by the admin permission. When built with a request, it first needs
 * the server-name, date and restriction checks to pass, in that order.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

public final class AdminSystemCheck extends PermissionCheck {

	private javax.servlet.http.HttpServletRequest _req = null;

	public AdminSystemCheck() {}

	public AdminSystemCheck(HttpServletRequest req) {
		_req = req;
	}
	
	public AdminSystemCheck(boolean paramCheckAllowed){
		checkAllowed = paramCheckAllowed;
	}

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		if (_req != null) {
			if (!AdminRule.checkServerName(_req)) {
				
				// Only a server-name failure records a status message on the permissions before
				// access is denied.
				perm.setStatusMessage("we" + "bSite" + "A" + "ddress");
				return false;
				
			}
			if (!AdminRule.checkDate()) {
				return false;}
			if (!AdminRule.checkRestrictions(db)) {
				return false;}
		}
		return perm.getAdminSystem();
	}
}
