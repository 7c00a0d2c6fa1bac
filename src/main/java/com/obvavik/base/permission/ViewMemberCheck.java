package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission check which will allow access if the member ID
 * matches the one passed to this object or if the user is a
 * system administrator, provided the optional additional check
 * also grants access.
 *
*/
public final class ViewMemberCheck extends PermissionCheck {

  private final HttpServletRequest _req;
  private final Member _member;
  private final PermissionCheck _check;

  /**
   * Simple constructor
   * @param member  the member for which to test viewing permissions
   */
  public ViewMemberCheck(Member member) {
    this(member, null, null);
  }

  /**
   * With request
   *
   * @param member  the member for which to test viewing permissions
   * @param req     the request to use
   *
   * @deprecated
   */
  @Deprecated
  public ViewMemberCheck(Member member, HttpServletRequest req) {
    this(member, null, null);
  }

  /**
   * With an additional check
   *
   * @param member  the member for which to test viewing permissions
   * @param check    the check that must also apply
   */
  public ViewMemberCheck(Member member, PermissionCheck check) {
    this(member, null, check);
  }

  /**
   * With request and an additional check
   *
   * @param member  the member for which to test viewing permissions
   * @param req     the request to use
   * @param check    the check that must also apply
   */
  public ViewMemberCheck(Member member, HttpServletRequest req, PermissionCheck check) {
    this._req = req;
    this._member = member;
    this._check = check;
    // Copies the inner check's target so getPermissions loads permissions for the resource the
    // inner check evaluates. Without this, the inner hasAccess would see permissions loaded for no
    // resource.
    if (this._check != null) {
      this.grp = this._check.grp;
      this.guri = this._check.guri;
      this.uri = this._check.uri;
      this.isFolder = this._check.isFolder;
      this.uriString = this._check.uriString;
      this.xl = this._check.xl;
    }
  }

  @Override
  public boolean hasAccess (Database db, Permissions perm) {
    // The match is by member id. A null logged-in id or a null member never matches.
    if (perm.getMemberId() != null && this._member != null && perm.getMemberId().equals(this._member.getId())) {
      return this._check == null ? true : this._check.hasAccess(db, perm);
    }

    // Whether access comes from matching the member or from system admin rights, the additional
    // check, when given, must also grant it.
    if (perm.getAdminSystem()) {
      return this._check == null ? true : this._check.hasAccess(db, perm);
    }

    return false;
  }

}
