/*
 * Grants adding xlinks by the add-xlinks permission, except when the xlink targets only the
 * member's personal group, where being able to view the URI is enough.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

public final class AddXLinksCheck extends PermissionCheck {
	/**
	 * Null when no group names were given, which always skips the personal-group case.
	 */
	private String groupNames = null;
	public AddXLinksCheck(Group grp) { this.grp = grp; }
	@Deprecated public AddXLinksCheck(Group grp, URI uri) { this.grp = grp; this.uri = uri; }
	public AddXLinksCheck(URI uri) { this.uri = uri; }
	public AddXLinksCheck(URI uri, String groupnames) { this.uri = uri;
	groupNames = groupnames; }
	public AddXLinksCheck(String uristring) { uriString = uristring; }
	public AddXLinksCheck(String uristring, String groupnames) { uriString = uristring;
	groupNames = groupnames; }
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		//pass if the only group is the member's personal group.
		if (groupNames!=null && groupNames.indexOf(",")==-1 && perm.getMemberId()!=null && groupNames.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupname(perm.getMemberId()))) {
			// Reached only for a single group name that, trimmed and ignoring case, equals the
			// member's personal group name. Any comma means several groups, and the normal rule
			// applies.
			return perm.getViewURI(); 	
		}
		return perm.getAddXLinks(); }
}
