package com.obvavik.base.permission;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIData;
import com.obvavik.base.rule.GroupURIForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The user/group/document permissions.
 */
public class Permissions {

  ////////////////////////
  // Public constants
  ////////////////////////

  /**
   * The status of permissions.
   */
  public enum Status {
    UNDEFINED,
    SUCCESS,
    ERROR,
    OTHER,
    RESPONSE_RETURNED
  }

  ///////////////////////
  // Protected variables
  ///////////////////////

  /**
   * The status.
   */
  protected Status status = Status.UNDEFINED;

  /**
   * The status message.
   */
  protected @Nullable String statusMessage = null;

  /**
   * The specified URI.
   */
  protected @Nullable String uriString = null;

  /**
   * Whether the specified URI is a folder.
   */
  protected @Nullable Boolean isFolder = null;

  /**
   * The specified URI id.
   */
  protected @Nullable Long uriId = null;

  /**
   * The specified group URI id.
   */
  protected @Nullable Long guriId = null;

  /**
   * The specified xlink id.
   */
  protected @Nullable Long xLinkId = null;

  /**
   * The specified xlink group names.
   */
  protected @Nullable Set<String> xLinkGroupNames = null;

  /**
   * The specified group name, if any, defaults to all groups.
   */
  protected @Nullable String groupName = null;

  /**
   * Whether to authenticate.
   */
  protected boolean authenticate = false;

  /**
   * The member id.
   */
  protected @Nullable Long memberid = null;

  /**
   * The user details.
   */
  protected @Nullable UserDetails userDetails = null;

  /**
   * The external user e-mail.
   */
  protected @Nullable String externalUserEmail = null;

  /**
   * The external user full name.
   */
  protected @Nullable String externalUserFullName = null;

  /**
   * The external user id (e.g. community id).
   */
  protected @Nullable String externalUserId = null;

  /**
   * Whether the user is an administrator of the system.
   */
  protected boolean adminSystem = false;

  /**
   * Whether the user is an administrator of the database.
   */
  protected boolean adminDatabase = false;

  /**
   * Whether the user can view the group.
   */
  protected boolean viewGroup = false;

  /**
   * Whether the user can edit the group.
   */
  protected boolean editGroup = false;

  /**
   * Whether the user can archive the group.
   */
  protected boolean archiveGroup = false;

  /**
   * Whether the user can delete the group.
   */
  protected boolean deleteGroup = false;

  /**
   * Whether the user can configure the project.
   */
  protected boolean configProject = false;

  /**
   * Whether the user can view the members of the group.
   */
  protected boolean viewMembers = false;

  /**
   * Whether the user can view the URI.
   */
  protected boolean viewURI = false;

  /**
   * Whether the user can edit the URI.
   */
  protected boolean editURI = false;

  /**
   * Whether the user can archive the URI.
   */
  protected boolean archiveURI = false;

  /**
   * Whether the user can delete the URI.
   */
  protected boolean deleteURI = false;

  /**
   * Whether the user can add any cross references to the URI.
   */
  protected boolean addXLinks = false;

  /**
   * Whether the user can add cross references to site seeds.
   */
  protected boolean addSiteXLinks = false;

  /**
   * Whether the user can add resource cross references.
   */
  protected boolean addEditXLinks = false;

  /**
   * Whether the user can add assignable or managed cross references.
   */
  protected boolean addReleaseXLinks = false;

  /**
   * Whether the user can set the groups for a URI.
   */
  protected boolean setGroups = false;

  /**
   * Whether the user can edit the specified cross reference.
   */
  protected boolean editXLinks = false;

  /**
   * Whether the user can archive the specified cross reference.
   */
  protected boolean archiveXLinks = false;

  /**
   * Whether the user can delete the specified cross reference.
   */
  protected boolean deleteXLinks = false;

  /**
   * Whether the user can edit all other cross references.
   */
  protected boolean editAllXLinks = false;

  /**
   * Whether the user can approve all cross references.
   */
  protected boolean approveAllXLinks = false;

  /**
   * Whether the user can archive all cross references.
   */
  protected boolean archiveAllXLinks = false;

  /**
   * Whether the user can assign all cross references.
   */
  protected boolean assignAllXLinks = false;

  /**
   * Whether the user can delete all other cross references.
   */
  protected boolean deleteAllXLinks = false;

  /**
   * The groups that the user can add the URI too.
   */
  protected Collection<String> addGroups = new ArrayList<>();

  /**
   * The groups that the user can directly view.
   */
  protected Collection<String> displayGroups = new ArrayList<>();

  /**
   * The request.
   */
  protected @Nullable HttpServletRequest req;

  /**
   * The response.
   */
  protected @Nullable HttpServletResponse res;

  ///////////////////////
  // Protected methods
  ///////////////////////
  /**
   * Helper method caching in the session the group URIs of a URI for a group.
   *
   * @param db   the database
   * @param grp  the group to cache the group URIs for
   * @param uri  the URI to cache the group URIs for
   *
   * @throws DatabaseException if there is an error retrieving from the database
   */
  private void cacheGroupURIs(Database db, @Nullable Group grp, @Nullable URI uri) throws DatabaseException {
    if (grp == null || uri == null) return;
    HttpServletRequest request = this.req;
    if (request != null) {
      HttpSession session = request.getSession(false);
      if (session == null) return;

      // Check whether the session cached values need to be updated
      WebTransaction wtr = new WebTransaction(session, "Login", false);
      if (!grp.getName().equals(wtr.get("cachedGroupName")) ||
          !uri.getId().equals(wtr.get("cachedURIId"))) {
        Collection<GroupURIData> gurids = new ArrayList<>();
        Collection<GroupURI> guris = DatabaseQuery.getGroupURIsByURIGroup(db, uri, grp);
        for (GroupURI guri : guris) {
          GroupURIData gurid = new GroupURIData();
          gurid.setScheme(guri.getScheme());
          gurid.setHostName(guri.getHost().getName());
          gurid.setPort(guri.getPort());
          gurid.setPath(guri.getPath());
          gurids.add(gurid);
        }
        wtr.add("cachedGroupURIs", gurids);
        wtr.add("cachedGroupName", grp.getName());
        wtr.add("cachedURIId", uri.getId());
      }
    }
  }

  /**
   * Displays the access denied message using the xml view.
   *
   * @param message Your message
   * @param url     Your URL
   *
   * @throws IOException if there is an error outputting the response
   * @throws XTemplateException   if there is an error formatting the response
   */
  public void displayAccessDenied(@Nullable String message, @Nullable String url) throws IOException, XTemplateException {
    HttpServletRequest request = this.req;
    HttpServletResponse response = this.res;

    if (request == null) throw new IllegalStateException("The request has not been set on these Permissions");
    if (response == null) throw new IllegalStateException("The response has not been set on these Permissions");

    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    PrintWriter out = response.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(this.req, this.res));
      tmpl.addObject("title", "Access denied");
      tmpl.addObject("status", "access-denied");
      tmpl.addObject("message", (message != null ? message : "You do not have permission to access this resource.") +
                     (url == null ? "" : " To register for access click on Register below."));
      tmpl.addObject("link", url);
      tmpl.addObject("linkLabel", "Register");

      String xsl_param = request.getParameter("xsl");
      if (xsl_param != null && xsl_param.indexOf("XML") != -1) {
        response.setContentType("text/xml; charset=utf-8");
        tmpl.resolve();
      } else {
        tmpl.resolve();
      }
    } finally {
      out.close();
    }
  }

  /**
   * Return the provided credentials through the HTTP 'Authorization' header or the request parameters.
   *
   * <p>Only Basic Authentication will be checked in the header.
   *
   * @return the username and password as provided through the HTTP 'Authorization' header or the request parameters.
   */
  protected @Nullable String[] getAutoLoginUsernamePassword() {
    String[] credentials = {null, null};
    final HttpServletRequest request = this.req; // make local
    if (request != null) {
      String authorization = request.getHeader("Authorization");
      if (authorization != null) {
        if (authorization.startsWith("Basic")) {
          final String base64 = authorization.substring("Basic".length()).trim();
          try {
            final String pair = Base64.decode(base64, StandardCharsets.UTF_8);
            credentials = pair.split(":", 2);
          } catch (IllegalArgumentException ex) {
            // ignored
          }
        }
      } else {
        credentials = new String[]{request.getParameter("username"), request.getParameter("password")};
      }
    }
    return credentials;
  }

  /**
   * Return the username to use for auto-login.
   *
   * @see #getAutoLoginUsernamePassword()
   * @return the auto-login username
   */
  protected @Nullable String getAutoLoginUsername() {
    return null; // no auto-login by default
  }

  ////////////////////////
  // Setter/getter methods
  ////////////////////////

  /**
   * Returns the groups that the user can add the URI too.
   *
   * @return Returns the addGroups.
   */
  public Collection<String> getAddGroups() {
    return this.addGroups;
  }

  /**
   * Returns the external user e-mail address.
   *
   * @return The external user e-mail address.
   * @see #getExternalUserFullName()
   */
  public @Nullable String getExternalUserEmail() {
    return this.externalUserEmail;
  }

  /**
   * Returns the external user full name.
   *
   * @return Returns the external user full name.
   * @see #getExternalUserEmail()
   */
  public @Nullable String getExternalUserFullName() {
    return this.externalUserFullName;
  }

  /**
   * Returns the external user id (e.g. community id).
   *
   * <p>This is the id of the user in the external system, for example the community ID.
   *
   * @return the external user id (e.g. community id).
   */
  public @Nullable String getExternalUserId() {
    return this.externalUserId;
  }

  /**
   * Returns the groups that the user can access directly.
   *
   * @return The groups that the user can access directly.
   */
  public Collection<String> getDisplayGroups() {
    return this.displayGroups;
  }

  /**
   * @return the status
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return the status message
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * @param message to set as Status Message
   */
  public void setStatusMessage(@Nullable String message) {
    this.statusMessage = message;
  }

  /**
   * Returns the member id.
   *
   * @return The member id.
   */
  public @Nullable Long getMemberId() {
    return this.memberid;
  }

  /**
   *
   * @return <code>true</code> if the user is logged in; <code>false</code> otherwise.
   */
  public boolean isLoggedIn() {
    return this.memberid != null;
  }

  /**
   * @param id to set as Member id
   */
  public void setMemberId(Long id) {
    this.memberid = id;
  }

  /**
   * Returns the user details.
   *
   * @return The user details.
   */
  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  /**
   * @param user_details the user details to set
   */
  public void setUserDetails(UserDetails user_details) {
    this.userDetails = user_details;
  }

  /**
   * Returns whether the user is an administrator of the system.
   *
   * @return Whether the user is an administrator of the system.
   */
  public Boolean getAdminSystem() {
    return Boolean.valueOf(this.adminSystem);
  }

  /**
   * Returns whether the user is an administrator of the database.
   *
   * @return Whether the user is an administrator of the database.
   */
  public Boolean getAdminDatabase() {
    return Boolean.valueOf(this.adminDatabase);
  }

  /**
   * Returns whether the user can view the group.
   *
   * @return Whether the user can view the group.
   */
  public Boolean getViewGroup() {
    return Boolean.valueOf(this.viewGroup);
  }

  /**
   * Returns whether the user can edit the group.
   *
   * @return Whether the user can edit the group.
   */
  public Boolean getEditGroup() {
    return Boolean.valueOf(this.editGroup);
  }

  /**
   * Returns whether the user can archive the group.
   *
   * @return Whether the user can archive the group.
   */
  public Boolean getArchiveGroup() {
    return Boolean.valueOf(this.archiveGroup);
  }

  /**
   * Returns whether the user can delete the group.
   *
   * @return Whether the user can delete the group.
   */
  public Boolean getDeleteGroup() {
    return Boolean.valueOf(this.deleteGroup);
  }

  /**
   * Returns whether the user can configure the project.
   *
   * @return Whether the user can configure the project.
   */
  public Boolean getConfigProject() {
    return Boolean.valueOf(this.configProject);
  }

  /**
   * Returns whether the user can view the members of the group.
   *
   * @return Whether the user can view the members of the group.
   */
  public Boolean getViewMembers() {
    return Boolean.valueOf(this.viewMembers);
  }

  /**
   * Returns whether the user can view the URI.
   *
   * @return Whether the user can view the URI.
   */
  public Boolean getViewURI() {
    return Boolean.valueOf(this.viewURI);
  }

  /**
   * Returns whether the user can edit the URI.
   *
   * @return Whether the user can edit the URI.
   */
  public Boolean getEditURI() {
    return Boolean.valueOf(this.editURI);
  }

  /**
   * Returns whether the user can archive the URI.
   *
   * @return Whether the user can archive the URI.
   */
  public Boolean getArchiveURI() {
    return Boolean.valueOf(this.archiveURI);
  }

  /**
   * Returns whether the user can delete the URI.
   *
   * @return Whether the user can delete the URI.
   */
  public Boolean getDeleteURI() {
    return Boolean.valueOf(this.deleteURI);
  }

  /**
   * Returns whether the user can add the specified cross references to the URI.
   *
   * @return Whether the user can add the specified cross references to the URI.
   */
  public Boolean getAddXLinks() {
    return Boolean.valueOf(this.addXLinks);
  }

  /**
   * Returns whether the user can add cross references to seeds.
   *
   * @return Whether the user can add cross references to seeds.
   */
  public Boolean getAddSiteXLinks() {
    return Boolean.valueOf(this.addSiteXLinks);
  }

  /**
   * Returns whether the user can add editable resources.
   *
   * @return Whether the user can add editable resources.
   */
  public Boolean getAddEditXLinks() {
    return Boolean.valueOf(this.addEditXLinks);
  }

  /**
   * Returns whether the user can add referenced or assignable resources.
   *
   * @return Whether the user can add referenced or assignable resources.
   */
  public Boolean getAddReleaseXLinks() {
    return Boolean.valueOf(this.addReleaseXLinks);
  }

  /**
   * Returns whether the user can set the groups for a URI.
   *
   * @return Whether the user can set the groups for a URI.
   */
  public Boolean getSetGroups() {
    return Boolean.valueOf(this.setGroups);
  }

  /**
   * Returns whether the user can edit the specified cross reference.
   *
   * @return Whether the user can edit the specified cross reference.
   */
  public Boolean getEditXLinks() {
    return Boolean.valueOf(this.editXLinks);
  }

  /**
   * Returns whether the user can archive the specified cross reference.
   *
   * @return Whether the user can archive the specified cross reference.
   */
  public Boolean getArchiveXLinks() {
    return Boolean.valueOf(this.archiveXLinks);
  }

  /**
   * Returns whether the user can delete the specified cross reference.
   *
   * @return Whether the user can delete the specified cross reference.
   */
  public Boolean getDeleteXLinks() {
    return Boolean.valueOf(this.deleteXLinks);
  }

  /**
   * Returns whether the user can edit all other cross references.
   *
   * @return Whether the user can edit all other cross references.
   */
  public Boolean getEditAllXLinks() {
    return Boolean.valueOf(this.editAllXLinks);
  }

  /**
   * Returns whether the user can approve all cross references.
   *
   * @return Whether the user can approve all cross references.
   */
  public Boolean getApproveAllXLinks() {
    return Boolean.valueOf(this.approveAllXLinks);
  }

  /**
   * Returns whether the user can archive all other cross references.
   *
   * @return Whether the user can archive all other cross references.
   */
  public Boolean getArchiveAllXLinks() {
    return Boolean.valueOf(this.archiveAllXLinks);
  }

  /**
   * Returns whether the user can assign all other cross references.
   *
   * @return Whether the user can use assign all other cross references.
   */
  public Boolean getAssignAllXLinks() {
    return Boolean.valueOf(this.assignAllXLinks);
  }

  /**
   * Returns whether the user can delete all other cross references.
   *
   * @return Whether the user can delete all other cross references.
   */
  public Boolean getDeleteAllXLinks() {
    return Boolean.valueOf(this.deleteAllXLinks);
  }

  /**
   * Load the permissions with the given values as linked to the user's account.
   *
   * @param db   The XML database
   *
   * @throws PermissionException if there is an error loading the permissions
   */
  public void loadPermissions(Database db) throws PermissionException {
    if (this.req == null && this.userDetails == null) throw new PermissionException(new IllegalStateException("HTTP Request or User Details must be set."));

    try {
      // In priority try to get the user logged in via OAuth
      if (loadUserDetailsFromOAuth(db)) {
        // Nothing to do
      } else if (loadUserDetailsFromSession(db)) {
        // Nothing left to do
      } else {
        return;
      }

      boolean admin = false;
      boolean manager = false;
      boolean contributor = false;
      boolean approver = false;
      boolean not_users_personal_group = false;
      Group uri_default_group = null;

      // If there is no member id, so do not bother
      if (this.memberid == null && this.authenticate && this.req != null && this.res != null) {

        SecurityUtils.resource(this.req, this.res);
        this.status = Status.RESPONSE_RETURNED;
        return;
      }

      if (this.memberid != null) {
        admin = MemberRule.isAdministrator(this.userDetails.flags());
      }

      // Get the groups of the URI
      Collection<Group> grpc = new ArrayList<>();
      Collection<GroupURIForGroup> gurifgs = new ArrayList<>();

      this.displayGroups = new ArrayList<>();
      boolean editurls = false;

      if (this.groupName != null) {
        Group grp = DatabaseQuery.getGroupByName(db, this.groupName);
        if (grp == null) throw new PermissionException("Group not found: " + this.groupName);

        not_users_personal_group = isNotUsersPersonalGroup(db, this.groupName);
        this.viewGroup = grp.getFlags() != null && grp.getFlags().indexOf("p") != -1;

        if (this.memberid != null) {
          String flags = this.userDetails.getFlags(this.groupName);

          this.viewURI = flags != null;
          this.viewMembers = flags != null && flags.indexOf('g') == -1;
          if (!this.viewGroup) this.viewGroup = flags != null;
          manager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "e");
          contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "c");
          approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "a");
        }

        grpc.add(grp);

        if (manager) {
          this.editGroup = true;
          this.archiveGroup = true;
        }

        this.addXLinks = !MemberRule.removeNonMemberGroups(grpc, this.userDetails.flags()).isEmpty();

        Group template_proj = GroupRule.getTemplateProject(db, grp);
        if (template_proj != null && template_proj.getFlags() != null &&
            template_proj.getFlags().indexOf('f') != -1 &&
            MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), template_proj.getName(), "e")) {
          this.configProject = true;
        }

        // Does user have edit URI's permission
        editurls = contributor && grp.getFlags() != null && grp.getFlags().indexOf('u') != -1;
      }

      // Get the URIs of the group URI
      boolean external = false;

      if (this.uriId == null && this.guriId == null) {
        if (this.uriString != null) {
          URL url = null;
          try {
            url = new URL(this.uriString);
          } catch (MalformedURLException ex) {
            throw new PermissionException("Not a valid URL: " + this.uriString, ex);
          }

          boolean is_folder = this.isFolder == null ? false : this.isFolder.booleanValue();

          gurifgs = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, is_folder);
          grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

          this.viewURI = Groups.getGroupNames(grpc).contains("public");

          boolean uri_editor = false;
          boolean uri_contributor = false;
          boolean uri_approver = false;

          if (this.memberid != null) {
            for (Group uri_group : grpc) {
              String group_name = uri_group.getName();

              if (!uri_editor) uri_editor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "e");
              if (!uri_contributor) uri_contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "c");
              if (!uri_approver) uri_approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "a");
            }
          }

          if (this.groupName == null || manager) manager = uri_editor;
          if (this.groupName == null || contributor) contributor = uri_contributor;
          if (this.groupName == null || approver) approver = uri_approver;

          if (URIRule.isExternal(url, db)) {
            external = true;
            this.editXLinks = true;
            this.archiveXLinks = true;
            this.editAllXLinks = true;
            this.archiveAllXLinks = true;
          }
        }
      } else {
        GroupURI guri = null;
        URI uri;
        if (this.uriId != null)
          uri = DatabaseQuery.getURIById(db, this.uriId);
        else {
          guri = DatabaseQuery.getGroupURIById(db, this.guriId);
          if (guri == null) throw new DatabaseException("Group URI not found: " + this.guriId);

          uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
        }
        if (uri != null) {
          gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
          grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

          this.viewURI = Groups.getGroupNames(grpc).contains("public");

          if (this.viewURI) {
            cacheGroupURIs(db, DatabaseQuery.getGroupByName(db, "public"), uri);
          }

          // Check whether the URI is external
          if (guri == null && URIs.isExternal(uri)) {
            external = true;
            this.editXLinks = true;
            this.archiveXLinks = true;
            this.editAllXLinks = true;
            this.archiveAllXLinks = true;

            if (contributor) this.addEditXLinks = true;
            if (approver) this.approveAllXLinks = true;
          }

          if (this.memberid != null) {
            if (this.groupName == null || contributor) contributor = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "c");
            if (this.groupName == null || approver) approver = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "a");
            if (this.groupName == null || manager) manager = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "e");
          }
        }
      }

      uri_default_group = GroupURIForGroupRule.getDefaultGroupForGroupURIs(gurifgs);
      if (uri_default_group != null) {
        not_users_personal_group = isNotUsersPersonalGroup(db, uri_default_group.getName());
      }

      boolean site_xlinks = "true".equals(TemplateConstants.get("linkSeeds"));

      String contributor_disable = TemplateConstants.get("contributorDisable", "");
      String manager_disable = TemplateConstants.get("managerDisable", "");
      String manager_enable = TemplateConstants.get("managerEnable", "");
      String reviewer_enable = TemplateConstants.get("reviewerEnable", "");

      if (admin) {
        setAdminPermissions();

      // Setup the permissions according to what rights we have
      } else if (manager) {
        this.addSiteXLinks = site_xlinks;
        this.editURI = true;
        this.archiveURI = true;
        this.deleteURI = manager_enable.indexOf("delete-documents") != -1;
        this.setGroups = true;
        this.editXLinks = contributor_disable.indexOf("edit-comments") == -1;
        this.archiveXLinks = contributor_disable.indexOf("archive-comments") == -1;
        this.deleteXLinks = manager_enable.indexOf("delete-comments") != -1;
        this.editAllXLinks = manager_disable.indexOf("edit-comments") == -1;
        this.archiveAllXLinks = manager_disable.indexOf("archive-comments") == -1;
        this.deleteAllXLinks = manager_enable.indexOf("delete-comments") != -1;
        this.assignAllXLinks = true;
        if (approver) this.approveAllXLinks = true;
      } else if (contributor) {
        this.addSiteXLinks = site_xlinks;
        this.setGroups = true;
        this.editURI = contributor_disable.indexOf("manage-documents") == -1;
        this.archiveURI = this.editURI;
        this.editXLinks = contributor_disable.indexOf("edit-comments") == -1;
        this.archiveXLinks = contributor_disable.indexOf("archive-comments") == -1;
        this.assignAllXLinks = contributor_disable.indexOf("assign-all-comments") == -1;
      }

      // Disallow if the groups are all archived
      boolean archived = false;
      for (Group grp : grpc) {
        if (grp.getFlags() != null && grp.getFlags().indexOf("d") != -1)
          archived = true;
        else if (!GroupRule.isPublicGroup(grp.getName())) {
          archived = false;
          break;
        }
      }

      if (archived) {
        this.addXLinks = false;
        this.addSiteXLinks = false;
        this.addEditXLinks = false;
        this.addReleaseXLinks = false;
        this.editXLinks = false;
        this.archiveXLinks = false;
        this.deleteXLinks = false;
        this.editAllXLinks = false;
        this.approveAllXLinks = false;
        this.assignAllXLinks = false;
        this.archiveAllXLinks = false;
      }

      // Disallow restricted cross-reference permissions
      if ((this.uriId != null || this.guriId != null || this.uriString != null) && grpc.isEmpty()) {
        this.editURI = false;
        this.archiveURI = false;
        if (!external || this.groupName == null) this.deleteURI = false;
        if (!external) this.viewURI = false;
      }

      if (!this.viewURI) {
        for (Group grp : grpc) {
          if (this.userDetails.getFlags(grp.getName()) == null && (grp.getFlags() == null || !grp.getFlags().contains("p"))) continue;

          this.viewURI = true;
          if (this.uriId != null) cacheGroupURIs(db, grp, DatabaseQuery.getURIById(db, this.uriId));
          break;
        }
      }

      if (this.groupName != null) {
        if (external) {
          this.viewURI = this.viewGroup && (this.uriId == null || DatabaseQuery.getGroupForURI(db, this.groupName, this.uriId) != null);
          this.editURI = this.viewURI && (this.editURI || editurls);
          this.deleteURI = this.deleteURI && this.editURI;
        } else {
          this.viewURI = this.viewGroup && Groups.getGroupNames(grpc).contains(this.groupName);
        }
      }

      grpc = MemberRule.removeNonMemberGroups(grpc, this.userDetails.flags());
      MemberRule.addMemberGroupNames(this.displayGroups, this.userDetails.flags());
      this.addGroups = Groups.getGroupNames(grpc);

      if (!external) this.addXLinks = (this.groupName == null || this.addXLinks) && !this.addGroups.isEmpty() && !archived;
      if (!this.addGroups.isEmpty() && !archived) {
        // Initialise the show edit links to whether the user is a member of the uriDefaultGroup
        if (uri_default_group != null) {
          this.addEditXLinks = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), uri_default_group.getName(), "c") &&
                               (this.groupName == null || this.groupName.equals(uri_default_group.getName()));
          if (!this.addEditXLinks) this.addEditXLinks = MemberRule.isContributorForEditableGroupURI(db, this.userDetails.flags(), gurifgs, "c", this.groupName);
          this.editURI = this.addEditXLinks;
          if (this.editURI && contributor_disable.indexOf("manage-documents") != -1)
            this.editURI = MemberRule.isContributorForEditableGroupURI(db, this.userDetails.flags(), gurifgs, "e", this.groupName);
          this.archiveURI = this.editURI;
          this.addReleaseXLinks = this.addEditXLinks || reviewer_enable.indexOf("save-release") != -1 &&
                                                        MemberRule.isReviewerForGroupName(this.userDetails.flags(), uri_default_group.getName());
        } else if (this.groupName != null) {
          if (!this.addGroups.contains(this.groupName)) {
            this.editURI = false;
            this.archiveURI = false;
            this.deleteURI = false;
            if (!external) this.addEditXLinks = false;
          } else {
            this.addEditXLinks = this.setGroups;
          }

          this.addReleaseXLinks = this.addEditXLinks || reviewer_enable.indexOf("save-release") != -1 &&
                                                        MemberRule.isReviewerForGroupName(this.userDetails.flags(), this.groupName);
        } else {
          this.addEditXLinks = this.setGroups;
          this.addReleaseXLinks = this.setGroups;

          if (reviewer_enable.indexOf("save-release") != -1) {
            for (Group grp : grpc) {
              if (MemberRule.isReviewerForGroupName(this.userDetails.flags(), grp.getName())) {
                this.addReleaseXLinks = true;
                break;
              }
            }
          }
        }
      }

      if (!admin && !manager && !contributor) this.assignAllXLinks = this.addXLinks && reviewer_enable.indexOf("assign-all-comments") != -1;

      if (this.xLinkGroupNames != null) {
        manager = false;
        contributor = false;
        approver = false;

        if (this.memberid != null) {
          for (String group_name : this.xLinkGroupNames) {
            if (!manager) manager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "e");
            if (!contributor) contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "c");
            if (!approver) approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), group_name, "a");
          }
        }

        if (!contributor && !admin && !manager) {
          this.setGroups = false;
          this.editXLinks = false;
          this.archiveXLinks = false;
          this.deleteXLinks = false;
          this.editAllXLinks = false;
          this.archiveAllXLinks = false;
          this.deleteAllXLinks = false;
          this.approveAllXLinks = false;
        } else if (!admin && !manager) {
          this.editAllXLinks = false;
          this.archiveAllXLinks = false;
          this.deleteAllXLinks = false;
          this.approveAllXLinks = false;
        } else if (!admin && !approver) {
          this.approveAllXLinks = false;
        }
      }

      String admin_enable = TemplateConstants.get("adminEnable", "");
      if (not_users_personal_group && (!admin || admin_enable.indexOf("access-personal") == -1)) {
        boolean add_xlinks = this.addXLinks;
        resetPermissions();
        this.addXLinks = add_xlinks;

        if (admin) {
          this.adminSystem = true;
          this.editGroup = true;
          this.viewMembers = true;
        }
      }
    } catch (DatabaseException ex) {
      throw new PermissionException(ex);
    } catch (IOException ex) {
      throw new PermissionException(ex);
    } catch (ServletException ex) {
      throw new PermissionException(ex);
    }

    try {
      // Set the custom permissions
      setCustomPermissions(db);
    } catch (Exception ex) {
      throw new PermissionException("Failed to set the custom permissions", ex);
    }

    this.status = Status.SUCCESS;
  }

  /**
   * @return <code>true</code> if a user has been determined from OAuth,
   *      <code>false</code> to continue getting user details from session
   */
  private boolean loadUserDetailsFromOAuth(Database db) throws QueryFailedException {
    HttpServletRequest request = this.req;
    if (request == null) return false;

    String header = request.getHeader("Authorization");
    if (Strings.isEmpty(header)) return false;

    String method = HTTP.getAuthScheme(header);
    if (!"Bearer".equals(method)) return false;

    String code = HTTP.getBearerToken(header);
    if (Strings.isEmpty(code)) return false;

    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken token = manager.get(code);

    if (token == null || token.hasExpired()) return false;
    Long memid = token.getMemberId();

    Member mem = DatabaseQuery.getMemberById(db, memid);

    if (!MemberRule.isMemberActivated(mem)) return false;

    HttpSession session = request.getSession(false);
    if (session != null && SecurityUtils.getSessionMemberId(session) != null) {
      // Remove a session already logged in
      session.invalidate();
    }
    // Don't need to save anything in session in these permissions
    this.memberid = memid;
    // Get the user details
    UserDetailsManager user_manager = new UserDetailsManager();
    this.userDetails = user_manager.get(db, memid, false);

    request.setAttribute("ps-memberid", memid);
    request.setAttribute("ps-username", mem.getUsername());

    return true;
  }

  private boolean loadUserDetailsFromSession(Database db) throws DatabaseException {
    HttpServletRequest request = this.req;

    if (request == null) return true;

    HttpSession session = request.getSession(true);

    // If not logged in, or new login requested, check if using auto-login.
    if (SecurityUtils.getSessionMemberId(session) == null || "true".equals(request.getParameter("newLogin"))) {
      String auto_username = getAutoLoginUsername();
      if (auto_username != null) {
        // Auto logging in as default username
        Member auto_mem = DatabaseQuery.getMemberByUsername(db, auto_username);
        if (auto_mem == null) {
          this.status = Status.ERROR;
          this.statusMessage = "Username not found";
          return false;
        }
        if (MemberRule.isMemberActivated(auto_mem)) {
          SecurityUtils.login(db, auto_mem.getUsername(), this.req);
          // Also need to update the session incase nulled by login method
          session = request.getSession();
        }
      } else { // Check for provided username/password
        String[] cred = getAutoLoginUsernamePassword();
        // Check for a remember me token
        if (cred[0] == null && cred[1] == null && this.res != null) {
          Member member = SecurityUtils.checkRememberMeCookie(db, this.req, this.res);
          if (member != null) { // Valid remember me token
            SecurityUtils.login(db, member.getUsername(), this.req);
            // Also need to update the session incase nulled by login method
            session = request.getSession();
          }
        } else if (cred.length == 2 && cred[0] != null && cred[1] != null) {
          // Check password
          boolean valid;
          try {
            valid = SecurityUtils.checkPassword(db, cred, request.getRemoteAddr());
          } catch (LockedAccountException ex) {
            this.status = Status.OTHER;
            this.statusMessage = "Account "+ex.getLockedUsername()+" has been locked due to incorrect logins, please try again later.";
            return false;
          }
          if (valid && MemberRule.isMemberActivated(DatabaseQuery.getMemberByUsername(db, cred[0]))) {
            SecurityUtils.login(db, cred[0], this.req);
            // Also need to update the session incase nulled by login method
            session = request.getSession();
          }
        }
      }
    }

    this.memberid = SecurityUtils.getSessionMemberId(session);
    this.userDetails = SecurityUtils.getUserDetails(db, session);

    request.setAttribute("ps-memberid", this.memberid);
    request.setAttribute("ps-username", session.getAttribute("ps-username"));
    return true;
  }

  private boolean isNotUsersPersonalGroup(Database db, String group) throws QueryFailedException {
    boolean result = false;
    if (group.startsWith("member-")) {
      result = true;
      try {
        // Check the member id is not the users member id
        String[] gnames = Strings.split(group, '-');
        Long personalid = Long.valueOf(gnames[1]);
        Member mem = null;
        if (this.memberid != null) mem = DatabaseQuery.getMemberById(db, this.memberid);

        if (mem != null && mem.getId().equals(personalid)) result = false;
      } catch (NumberFormatException nfe) {
        // No further processing of this member group
      }
    }

    return result;
  }

  protected void setCustomPermissions(Database db) throws Exception {
    // do nothing (to override this)
  }

  protected void setAdminPermissions() {
    String admin_enable = TemplateConstants.get("adminEnable", "");

    // Setup the permissions for admin users
    this.adminSystem = true;
    this.adminDatabase = admin_enable.indexOf("admin-database") != -1;
    this.viewGroup = true;
    this.editGroup = true;
    this.archiveGroup = true;
    this.deleteGroup = true;
    this.configProject = true;
    this.viewMembers = true;
    this.viewURI = true;
    this.editURI = true;
    this.archiveURI = true;
    this.deleteURI = admin_enable.indexOf("delete-documents") != -1;
    this.addXLinks = true;
    this.addSiteXLinks = "true".equals(TemplateConstants.get("linkSeeds"));
    this.addEditXLinks = true;
    this.addReleaseXLinks = true;
    this.setGroups = true;
    this.editXLinks = true;
    this.archiveXLinks = true;
    this.deleteXLinks = admin_enable.indexOf("delete-comments") != -1;
    this.editAllXLinks = true;
    this.approveAllXLinks = true;
    this.assignAllXLinks = true;
    this.archiveAllXLinks = true;
    this.deleteAllXLinks = admin_enable.indexOf("delete-comments") != -1;
  }

  /**
   * Initialise the object state.
   */
  public final void reset() {
    this.status = Status.UNDEFINED;
    this.statusMessage = null;
    this.uriString = null;
    this.isFolder = null;
    this.uriId = null;
    this.guriId = null;
    this.xLinkId = null;
    this.xLinkGroupNames = null;
    this.groupName = null;
    this.externalUserEmail = null;
    this.externalUserFullName = null;
    this.externalUserId = null;

    this.addGroups = new ArrayList<>();
    this.displayGroups = new ArrayList<>();

    resetPermissions();
  }

  /**
   * Initialise all permissions to false.
   */
  public final void resetPermissions() {
    this.adminSystem = false;
    this.adminDatabase = false;
    this.viewGroup = false;
    this.editGroup = false;
    this.configProject = false;
    this.archiveGroup = false;
    this.deleteGroup = false;
    this.viewMembers = false;
    this.viewURI = false;
    this.editURI = false;
    this.archiveURI = false;
    this.deleteURI = false;
    this.addXLinks = false;
    this.addSiteXLinks = false;
    this.addEditXLinks = false;
    this.addReleaseXLinks = false;
    this.setGroups = false;
    this.editXLinks = false;
    this.archiveXLinks = false;
    this.deleteXLinks = false;
    this.editAllXLinks = false;
    this.approveAllXLinks = false;
    this.archiveAllXLinks = false;
    this.assignAllXLinks = false;
    this.deleteAllXLinks = false;
  }

  public boolean getAuthenticate() {
    return this.authenticate;
  }

  public void setAuthenticate(boolean auth) {
    this.authenticate = auth;
  }

  public @Nullable HttpServletRequest getRequest() {
    return this.req;
  }

  public @Nullable Long getUriId() {
    return this.uriId;
  }

  public @Nullable Long getGroupUriId() {
    return this.guriId;
  }

  public @Nullable String getUriString() {
    return this.uriString;
  }

  public @Nullable Boolean getIsFolder() {
    return this.isFolder;
  }

  public @Nullable Long getXLinkId() {
    return this.xLinkId;
  }

  public @Nullable String getGroupName() {
    return this.groupName;
  }

  public void setUriId(Long id) {
    this.uriId = id;
  }

  public void setGroupUriId(Long grpId) {
    this.guriId = grpId;
  }

  public void setUriString(String string) {
    this.uriString = string;
  }

  public void setIsFolder(Boolean bool) {
    this.isFolder = bool;
  }

  public void setXLinkId(Long id) {
    this.xLinkId = id;
  }

  public void setGroupName(String name) {
    this.groupName = name;
  }

  public void setRequest(HttpServletRequest req) {
    this.req = req;
  }

  public void setResponse(HttpServletResponse res) {
    this.res = res;
  }

  public @Nullable Set<String> getXLinkGroupNames() {
    return this.xLinkGroupNames;
  }

  public void setXLinkGroupNames(Set<String> set) {
    this.xLinkGroupNames = set;
  }

}
