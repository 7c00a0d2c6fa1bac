/*
 * Allows finding members for system administrators, or for members whose user detail flags mark
 * them as managers. Without user details, access is denied.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;

@Deprecated
public final class FindMemberCheck extends PermissionCheck {

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		boolean res = false;
		if (perm.getAdminSystem()) {
			res = true;
		} else if (perm.getUserDetails() != null) {
			res = MemberRule.isManager(perm.getUserDetails().flags());
		}
		return res;
	}

}
