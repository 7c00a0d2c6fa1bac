/*
 * Decides whether a member may set the requested document statuses. Members who cannot add release
 * xlinks are refused, and an empty status list is allowed. Otherwise every requested status must
 * appear in a comma-separated list read from group properties, chosen by the member's role.
 */
package com.obvavik.base.permission;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class AddWorkflowCheck extends PermissionCheck {
	private final List<String> statuses = new ArrayList<>();

	public AddWorkflowCheck(Group group, URI uri) { grp = group; this.uri = uri; }

	public AddWorkflowCheck(Group group, URI uri, List<String> thestatuses) {
		grp = group;
		this.uri = uri;
		if (thestatuses != null)
			statuses.addAll(thestatuses);
	}

	@Override
	public boolean hasAccess(Database db, Permissions perm) {
		// If can't add release links, then cannot set any workflow
		if (!perm.getAddReleaseXLinks())
			return false;

		// If not trying to access any workflow, allow access
		if (statuses.isEmpty())
			return true;

		// Check what member can set
		Properties groupProperties;
		// Any failure to load the group properties denies access instead of passing the error on.
		try {
			groupProperties = GroupProperties.get(db, grp);
		} catch (QueryFailedException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		// Picks the list for the member's highest role, in this order: approver, manager,
		// contributor, then reviewer.
		String propertyName = perm.getApproveAllXLinks() ? "documentStatusApprover" : (perm.getEditAllXLinks() ? "documentStatusManager" : (perm.getSetGroups() ? "documentStatusContributor" : "documentStatusReviewer"));
		String propertyValue = groupProperties.getProperty(propertyName, "");
		// Entries are not trimmed, and a missing property gives a single empty entry. So "draft,
		// final" allows "draft" and " final" but not "final".
		List<String> allowedStatuses = Arrays.asList(propertyValue.split(","));
		for (String s : statuses) {
			if (!allowedStatuses.contains(s)) {
				return false;
			}
		}
		return true;
	}

}
