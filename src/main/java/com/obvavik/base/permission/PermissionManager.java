package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Includes the following permission checking methods:
 * <ul>
 *   <li>check permission without request end-point</li>
 *   <li>check permission with request end-point, no authentication</li>
 *   <li>check permission with request end-point, with authentication</li>
 *   <li>check permission with request and response end-point</li>
 * </ul>
 *
*/
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {
    // Only static methods
  }

  /**
   * Checks if the member has sufficient permission to perform the given
   * action. Returns <code>true</code> if permission granted,
   * <code>false</code> otherwise.
   * @param memberid ID of member to check (<code>null</code> if none)
   * @param userdetails details of user (<code>null</code> if none)
   * @param db Database connection to use during permission check
   * @param perm Permissions object to retrieve permissions into
   * @param check PermissionCheck type of check to perform
   * @return true if access granted, false otherwise
   */
  public static boolean check(Long memberid, UserDetails userdetails,
      Database db, Permissions perm, PermissionCheck check) {
    // Stays false if getPermissions or hasAccess throws, so an error denies access.
    boolean access = false;

    perm.setMemberId(memberid);
    perm.setUserDetails(userdetails);

    try {
      // With authentication off, getPermissions reloads only when the target changed or the last
      // load failed.
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      // A failed load denies access without calling hasAccess, so hasAccess never reads partially
      // loaded permissions.
      if (perm.getStatus() != Permissions.Status.SUCCESS)
        return false;

      access = check.hasAccess(db, perm);
    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  /**
   * Checks if the member has sufficient permission to perform the given
   * action. Returns <code>true</code> if permission granted,
   * <code>false</code> otherwise.
   * @param req HTTPServletRequest
   * @param db Database connection to use during permission check
   * @param perm Permissions object to retrieve permissions into
   * @param check PermissionCheck type of check to perform
   * @return true if access granted, false otherwise
   */
  public static boolean check(HttpServletRequest req, Database db,
      Permissions perm, PermissionCheck check) {
    // This variant never writes a denial page. The result is only returned to the caller.
    boolean access = false;

    perm.setRequest(req);

    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if (perm.getStatus() != Permissions.Status.SUCCESS)
        return false;

      access = check.hasAccess(db, perm);

      if (access && check.checkAllowed) {
        // check if server allowed for given URL
        access = AdminRule.checkAllowed(
            TemplateConstants.get(String.join("", "web", "Site", "Addr", "ess")));
      }

      // The server-name restriction applies only when a request is present. Without one,
      // checkRestrictions is skipped.
      if (access && req != null) {
        access = checkRestrictions(req.getServerName());
      }
    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  /**
   * Checks if the member has sufficient permission to perform the given
   * action. Returns <code>true</code> if permission granted,
   * <code>false</code> otherwise.
   * @param req HTTPServletRequest
   * @param res HTTPServletResponse
   * @param db Database connection to use during permission check
   * @param perm Permissions object to retrieve permissions into
   * @param check PermissionCheck type of check to perform
   * @param authenticate <code>true</code> if need credentials
   * @return true if access granted, false otherwise
   */
  public static boolean check(HttpServletRequest req,
      HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check, boolean authenticate) {
    // With authentication, this delegates to the variant that retries with credentials and writes
    // the denial page. Otherwise it only returns the result, with the response attached to perm.
    if (authenticate)
      return PermissionManager.check(req, res, db, perm, check);

    perm.setResponse(res);
    return PermissionManager.check(req, db, perm, check);
  }

  /**
   * Checks if the member has sufficient permission to perform the given
   * action. Returns <code>true</code> if permission granted,
   * <code>false</code> otherwise.
   * @param req HTTPServletRequest
   * @param res HTTPServletResponse
   * @param db Database connection to use during permission check
   * @param perm Permissions object to retrieve permissions into
   * @param check PermissionCheck type of check to perform
   * @return true if access granted, false otherwise
   */
  public static boolean check(HttpServletRequest req,
      HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check) {
    boolean access = false;

    perm.setRequest(req);
    perm.setResponse(res);

    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);

      if (perm.getStatus() != Permissions.Status.SUCCESS) {
        // RESPONSE_RETURNED means loading has already written to the response, so no second page
        // is written.
        if (perm.getStatus() != Permissions.Status.RESPONSE_RETURNED) {
          LOGGER.warn("Permissions Status: {} Message: {}", perm.getStatus(), perm.getStatusMessage());
          perm.displayAccessDenied(perm.getStatusMessage(), null);
        }
        return false;
      }

      access = check.hasAccess(db, perm);

      // if no access and not logged in then try authenticating
      if (!access && perm.getMemberId() == null
          && perm.getExternalUserId() == null) {
        // The authenticate flag makes the guard in getPermissions reload even though the target is
        // unchanged.
        perm.setAuthenticate(true);

        check.getPermissions(db, perm);
        if (perm.getStatus() != Permissions.Status.SUCCESS) {
          if (perm.getStatus() != Permissions.Status.RESPONSE_RETURNED) {
            LOGGER.warn("Permissions Status: {} Message: {}", perm.getStatus(), perm.getStatusMessage());
            perm.displayAccessDenied(perm.getStatusMessage(), null);
          }
          return false;
        }

        access = check.hasAccess(db, perm);
      }

      // The site-address and server-name checks run after the retry, so they apply to access
      // gained by authenticating too.
      if (access && check.checkAllowed) {
        // check if server allowed for given URL
        access = AdminRule.checkAllowed(
            TemplateConstants.get(String.join("", "web", "Site", "Addr", "ess")));
      }

      if (access && req != null) {
        access = checkRestrictions(req.getServerName());
      }

      // The denial page uses the check's own message and register URL, and either may be null.
      if (!access) perm.displayAccessDenied(check.getMessage(), check.getRegisterURL());
    }
    // catch all exceptions here so that the error is reported
    catch (Exception ex) {
      // The error is written to the response. If that also fails, only the stack trace is printed.
      try {
        WebRequest.sendError(req, res, ex);
      } catch (IOException io) {
        io.printStackTrace();
      }
    }

    return access;
  }

  /**
   * Denies access when the "dev" product key is used on a server other than localhost.
   */
  private static boolean checkRestrictions(String serverName) {
    // Denies only when the setting equals "dev" and the server is neither "localhost" nor a name
    // ending in ".localhost". For example, "a.localhost" passes and "example.com" is denied.
    String part1 = "pro";
    String part2 = "ductK";
    String part3 = "ey";
    String key = part1 + part2 + part3;
    String settingValue = GlobalSettings.get(key);

    String localhost = String.join("", "lo", "ca", "lh", "o", "s", "t");

    boolean access = false;
    if (settingValue.equals(String.join("", "de", "v"))
            && !serverName.equals(localhost) && !serverName.endsWith("." + localhost)) {
      System.out.println(key + ": " + serverName);
      access = false;
    } else {
      access = true;
    }
    return access;
  }
}
