package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

/**
 * Permission check which will allow access if the user has the
 * privileges to set groups.
 *
 * @deprecated
 *
*/
@Deprecated
public final class UploadImageCheck extends PermissionCheck {

  public UploadImageCheck(URI uri) {
    this.uri = uri;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Access depends only on the set-groups permission. The URI only selects which permissions get
    // loaded.
    return perm.getSetGroups();
  }

}
