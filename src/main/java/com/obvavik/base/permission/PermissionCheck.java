package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;

import java.util.HashSet;
import java.util.Set;

/**
 * Base permission check class. Should be subclassed to perform any
 * required permission checks.
*/
public abstract class PermissionCheck {

  /**
   * Subclass constructors set these resource fields, and getPermissions reads them to decide what
   * Permissions loads. Any of them may be null.
   */
  protected Group grp = null;
  protected URI uri = null;
  protected GroupURI guri = null;
  protected String uriString = null;
  protected Boolean isFolder = null;
  /**
   * When true, PermissionManager also requires the site address to pass AdminRule.checkAllowed,
   * but only after hasAccess has already granted access.
   */
  protected boolean checkAllowed = true;
  protected XLink xl = null;

  /**
   * Returns <code>true</code> if obj1 and obj2 are equal. This method
   * will also return <code>true</code> if both objects are <code>null</code>.
   * @param obj1  the first object to test
   * @param obj2  the second object to test
   * @return <code>true</code> if equal; <code>false</code> otherwise.
   */
  private static boolean equivalent(Object obj1, Object obj2) {
    // A null field on this check matches a null value cached in Permissions. This lets a check
    // with no resource reuse permissions loaded for no resource.
    return (obj1 == null && obj2 == null)
        || ((obj1 != null && obj1.equals(obj2)));
  }

  /**
   * Retrieves permissions for the member; they are only reloaded if the
   * checked resources changed, the last load did not succeed or
   * authentication is requested.
   * @param db Database connection to use while retrieving permissions
   * @param perm Permissions object to load permissions into
   * @throws PermissionException if setting up or using permissions failed
   */
  public final void getPermissions (Database db, Permissions perm)
      throws PermissionException
  {
    String grp_name = null;

    if (this.grp != null) {
      grp_name = this.grp.getName();
    }

    Long uri_id = null;
    Long guri_id = null;
    // A URI takes precedence over a GroupURI. When both are set, guri_id stays null and the
    // GroupURI is ignored.
    if (this.uri != null) {
      uri_id = this.uri.getId();
      this.uriString = URIRule.getURIString(this.uri);
      // When neither uri nor guri is set, uriString and isFolder keep whatever the constructor
      // assigned, and isFolder may stay null.
      this.isFolder = "folder".equals(this.uri.getType());
    } else if (this.guri != null) {
      guri_id = this.guri.getId();
      // NB: GroupURIs have folder information included
      this.uriString = GroupURIRule.getURIString(this.guri);
      this.uriString = GroupURIs.truncatePath(this.uriString);
      this.isFolder = Boolean.TRUE;
    }

    Long xlink_id = null;
    Set<String> xlink_grp_names = null;

    if (this.xl != null) {
      xlink_id = this.xl.getId();
      // The names are copied into a HashSet so they compare with the cached names as a set,
      // ignoring order and duplicates.
      xlink_grp_names = new HashSet<>(Groups.getGroupNames(XLinkRule.getGroups(xl)));
    }

    // A different target, a previous load that did not succeed, or a pending authentication forces
    // a full reload. Otherwise the permissions already loaded are reused.
    if (!equivalent(grp_name, perm.getGroupName())
        || !equivalent(uri_id, perm.getUriId())
        || !equivalent(guri_id, perm.getGroupUriId())
        || !equivalent(this.uriString, perm.getUriString())
        || !equivalent(this.isFolder, perm.getIsFolder())
        || !equivalent(xlink_id, perm.getXLinkId())
        || !equivalent(xlink_grp_names, perm.getXLinkGroupNames())
        || perm.getStatus() != Permissions.Status.SUCCESS
        || perm.getAuthenticate())
    {
      // Reset comes before the keys are set so no state from the previous target survives into the
      // new load.
      perm.reset();

      perm.setGroupName(grp_name);

      perm.setUriId(uri_id);
      perm.setGroupUriId(guri_id);
      perm.setUriString(this.uriString);
      perm.setIsFolder(this.isFolder);
      perm.setXLinkId(xlink_id);
      perm.setXLinkGroupNames(xlink_grp_names);
      perm.loadPermissions(db);
    }
  }

  /**
   * Checks if this object gives the user sufficient permission to access
   * the resource.
   * @param db Database connection to use during the check
   * @param perm Permissions object for member
   * @return true if access granted
   */
  public abstract boolean hasAccess (Database db, Permissions perm);

  /**
   * @return user-friendly message or null if no message
   */
  public String getMessage() {
    return null;
  }

  /**
   * @return register URL
   */
  public String getRegisterURL() {
    return null;
  }

}
