/*
 * Allows comparing one or two xlinks when the member can see each of them; the second may be null.
 * An xlink is visible if any of its groups has a flag containing p or is among the member's
 * display groups.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.XLink;

import java.util.Iterator;

public final class CompareXLinksCheck extends PermissionCheck {

	private final XLink xlink2;

	public CompareXLinksCheck(XLink xl1, XLink xl2) {
		xl = xl1;
		xlink2 = xl2;
	}

	@Override
	public boolean hasAccess(Database db, Permissions perm) {

		boolean allgood = hasAccessToXLink(xl, perm);
		if (!allgood) return false;
		if (xlink2 == null) return true;
		return hasAccessToXLink(xlink2, perm);
	}

	private boolean hasAccessToXLink(XLink xlink, Permissions perm) {
		// Iterate over groups
		for (Iterator<GroupForXLink> gfxi = xlink.getGroupsForXLink(); gfxi.hasNext();) {
			Group grp = gfxi.next().getGroup();
			if (grp.getFlags() != null && grp.getFlags().indexOf("p") != -1) return true;
			if (perm.getDisplayGroups().contains(grp.getName())) return true;
		}

		// An xlink with no groups is never visible.
		return false;
	}

}
