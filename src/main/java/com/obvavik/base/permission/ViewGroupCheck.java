package com.obvavik.base.permission;

import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check which will allow access if the user has the
 * privileges to view the group.
 *
*/
public final class ViewGroupCheck extends PermissionCheck {

  public ViewGroupCheck(Group grp) {
    this.grp = grp;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    return perm.getViewGroup();
  }

  /**
   * Returns the URL to register as a member of this group.
   * @return register URL
   */
  @Override
  public String getRegisterURL() {
    // Without a group there is no registration target, so no link is offered.
    if (this.grp == null) return null;

    // For group id 12 this gives sitePrefix + "/page/~/preferences/register?sgrp=12".
    return TemplateConstants.get("sitePrefix")
        + "/page/~/preferences/register?sgrp=" + this.grp.getId();
  }

}
