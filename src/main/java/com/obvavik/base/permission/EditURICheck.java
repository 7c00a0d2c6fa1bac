/*
 * Grants editing by the edit-URI permission alone. The constructors only record which target the
 * check refers to (a URI, group URI, group or URI string), and none of them changes the outcome.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

public final class EditURICheck extends PermissionCheck {

	public EditURICheck(URI uri) {
		this.uri = uri;
	}

	public EditURICheck(GroupURI guri) {
		this.guri = guri;
	}

	public EditURICheck(Group grp) {
		this.grp = grp;
	}

	@Deprecated public EditURICheck(String uriString, boolean isFolder) { this.uriString = uriString; this.isFolder = isFolder; }
	
	public EditURICheck(Group group, URI uri) { grp = group; this.uri = uri; }

	public EditURICheck(Group group, String uriString) { grp = group; this.uriString = uriString; }
	
	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		return perm.getEditURI();
	}

}
