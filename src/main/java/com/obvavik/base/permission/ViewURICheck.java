/*
 * Grants access when the loaded permissions allow viewing a URI. The constructors only fill
 * inherited fields, which getPermissions compares against the Permissions object to decide whether
 * to reload, and hasAccess then reads the loaded view flag.
 */
package com.obvavik.base.permission;

import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

/**
 * Permission check which will allow access if the user has the
 * privileges to view the URI within the web application.
 *
*/
public final class ViewURICheck extends PermissionCheck {

  public ViewURICheck(URI uri) {
    this.uri = uri;
  }

  public ViewURICheck(Group group, URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  public ViewURICheck(GroupURI guri) {
    this.guri = guri;
  }

  /**
   * With no uri or guri set, getPermissions keeps this string as given rather than deriving it.
   */
  public ViewURICheck(String uristring) {
    this.uriString = uristring;
  }

  public ViewURICheck(Group group, String uristring) {
    this.grp = group;
    this.uriString = uristring;
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    return perm.getViewURI();
  }

  /**
   * Returns null when built from a GroupURI or a string, since only a URI object supplies the ID.
   */
  @Override
  public String getRegisterURL() {
    return this.uri != null ? TemplateConstants.get("sitePrefix")
        + "/page/~/preferences/register?uri=" + this.uri.getId() : null;
  }

}
