package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules that apply to groups.
 *
 * <p>
 * This class is used to determine what can or cannot be done
 * on the group objects and groups collections.
 */

public final class GroupRule {

  /**
   * Logger private to this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupRule.class);

  //------------------------------------------------------------------------------------
  // constants
  //------------------------------------------------------------------------------------

  /**
   * The name of the admin group.
   */
  public static final String ADMIN_GROUP = "admin";

  /**
   * The name of the public group.
   */
  public static final String PUBLIC_GROUP = "public";

  /**
   * The regex for a group name.
   */
  private static final String REGEX_GROUP_NAME = "^[a-z][a-z0-9_~\\-]+$";

  /**
   * Group names that are reserved for the system.
   *
   * <p>These include names considered part of the URL scheme
   * used by the system.
   */
  public static final Collection<String> RESERVED_PROJECT_NAMES = Arrays.asList(
      "page", "block", "dialog", "fullpage", "embed", "bundle",
      "docid", "error", "service", "servlet", "uri", "email",
      "weborganic", "woconfig", "group", "member", "project",
      "psdoc", "home", "psadmin", "api", "ui", "publish");

  /**
   * The message to return when an invalid group name is passed in.
   */
  public static final String INVALID_GROUP_NAME_MESSAGE =
      "a group name cannot start with a number or end with \"-silent\" and the only characters "
          + "allowed are alphabetical characters, digits, \"-\", \"~\" and \"_\"";

  /**
   * Protects the Rule class.
   */
  private GroupRule() {
  }

  // Methods
  // ----------------------------------------------------------------------------------

  /**
   * Returns true if this group is the admin group.
   *
   * <p>This method compares the name of specifed group with the string
   * "{@code admin}".
   *
   * @param name the name of the group to test.
   *
   * @return {@code true} if the name matches "{@code admin}", {@code false} otherwise.
   */
  public static boolean isAdminGroup(String name) {
    // A null name gives false.
    return ADMIN_GROUP.equals(name);
  }

  /**
   * Returns true if this group is the public group.
   *
   * <p>This method compares the name of specifed group with the string
   * "{@code public}".
   *
   * @param name the name of the group to test.
   *
   * @return {@code true} if the name matches "{@code public}", {@code false} otherwise.
   */
  public static boolean isPublicGroup(String name) {
    return PUBLIC_GROUP.equals(name);
  }

  /**
   * Returns whether the permissions object allows access to the group
   *
   * @param  grp  a reference to the group to test
   * @param  perm a reference to the permissions object
   *
   * @return true if the group is not secured
   */
  public static boolean userHasAccess(Group grp, Permissions perm) {
    Collection<String> disp_grps  = perm.getDisplayGroups();
    String flags = grp.getFlags();
    // Access is granted when the group is among the display groups, the group is flagged 'p', or
    // the permissions carry system admin.
    return disp_grps.contains(grp.getName()) || (flags != null && flags.indexOf('p') != -1) || perm.getAdminSystem();
  }

  /**
   * Returns whether the permissions object allows access to the group
   *
   * @param  grp         a reference to the group to test
   * @param  userdetails a reference to the permissions object
   *
   * @return true if the group is not secured
   */
  public static boolean userHasAccess(Group grp, UserDetails userdetails) {
    String flags = grp.getFlags();
    // The keys of the flags map are group names, and membership of the admin group grants access
    // to every group.
    return userdetails.flags().containsKey(grp.getName()) || (flags != null && flags.indexOf('p') != -1) ||
                        userdetails.flags().containsKey(ADMIN_GROUP);
  }

  /**
   * Returns the member project, creating it if it does not exist yet.
   *
   * @param  db         the database
   *
   * @return the member project
   *
   * @throws DatabaseException if the project could not be updated/created
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    // The "member" project is created on first use, and later calls return the stored row.
    Group project = DatabaseQuery.getGroupByName(db, "member");

    if (project == null) {
      project = Group.create(db);
      project.setName("member");
      project.setDescription("Personal member groups");
      project.setControlGroupName("member");
      project.setOwnerDirectory("member");
      project.setOwner("PS");
      project.setFlags("fn");
      project = project.insert(db);

      // The directory is made under the document path. An existing directory is accepted.
      File groupDirectory = new File(Settings.getDocumentPath(), "member");
      if (!groupDirectory.exists() && !groupDirectory.mkdirs()) {
        throw new DatabaseException("Directory " + groupDirectory.getAbsolutePath() + " could not be created.");
      }

      GroupURI guri = GroupURI.create(db);
      guri.setScheme(TemplateConstants.get("documentScheme"));
      Host host = DatabaseQuery.getHostByName(db, TemplateConstants.get("webSiteAddress"));
      guri.setHost(host);
      // The "%" ending marks a folder group URI, as for personal projects.
      guri.setPath(TemplateConstants.get("sitePrefix") + "/member/" + '%');
      // With no configured port, 80 is used. A value that is not a number makes parseInt throw
      // NumberFormatException.
      guri.setPort(Integer.parseInt(TemplateConstants.get("documentPort", "80")));
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }

    return project;
  }

  /**
   * Returns the (master) personal project of the specified member.
   *
   * @param db      the database
   * @param member  the member (null not allowed)
   *
   * @return the personal project of the specifed member
   *
   * @throws DatabaseException if the group could not be retrieved
   */
  public static Group getMemberPersonalProject(Database db, Member member) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, "member-" + member.getId());
  }

  /**
   * Returns the template project used to create member personal projects.
   *
   * @param db    the database
   * @param group the project used as template reference
   *
   * @return the requested project
   *
   * @throws DatabaseException if the group could not be retrieved
   */
  public static Group getTemplateProject(Database db, Group group) throws DatabaseException {
    // The template project is the group named after this group's owner directory.
    return DatabaseQuery.getGroupByName(db, group.getOwnerDirectory());
  }

  /**
   * Returns the personal group of the specified member.
   *
   * @param db      the database
   * @param member  the member (null not allowed)
   *
   * @return the personal group of the specifed member
   *
   * @throws DatabaseException if the group could not be retrieved
   */
  public static Group getMemberPersonalGroup(Database db, Member member) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, getMemberPersonalGroupname(member.getId()));
  }

  /**
   * Returns the name of the (master) personal group of the specifed member id.
   *
   * @param memberid  the member id
   *
   * @return the personal group name of the specifed member
   */
  public static String getMemberPersonalGroupname(Long memberid) {
    return "member-" + memberid + "-home";
  }

  /**
   * Creates a personal group for the specifed member.
   *
   * @param db        the database
   * @param member    the member (null not allowed)
   * @param parentProject the parent project (member or template)
   *
   * @return the personal group for the specifed member
   *
   * @throws DatabaseException if the group could not be created/updated
   */
  public static Group createMemberPersonalGroup(Database db, Member member, Group parentProject) throws DatabaseException {

    // This is idempotent. An existing personal group is returned unchanged, and the setup below
    // runs only when the group is missing.
    Group grp = getMemberPersonalGroup(db, member);
    if (grp == null) {
      grp = Group.create(db);
      // For member 42 this is "member-42-home", with owner directory "member-42", which is the
      // personal project's name.
      String grpname = "member-" + member.getId() + "-home";
      grp.setName(grpname);
      grp.setDescription("Home group for member " + member.getId());
      grp.setControlGroupName("member-" + member.getId() +"-home");
      grp.setOwner("PS");
      grp.setOwnerDirectory("member-" + member.getId());
      grp.setFlags("nae");
      grp = grp.insert(db);

      // parentProject must have a default group URI, because its scheme, host and port are read
      // without a null check.
      GroupURI parentGroupURI = GroupURIRule.getDefaultGroupURI(parentProject);
      Collection<GroupURI> empty = Collections.emptyList();
      // add a general guri
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, grp,
          empty, parentGroupURI.getScheme(), parentGroupURI.getHost().getName(), parentGroupURI.getPort(),
          TemplateConstants.get("servletPrefix")+"/com.obvavik.general/"+grp.getId()+"/*", false, false);

      // add a non editable guri
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, empty, grp,
          empty, parentGroupURI.getScheme(), parentGroupURI.getHost().getName(), parentGroupURI.getPort(),
          TemplateConstants.get("sitePrefix")+"/member/"+member.getId()+"/home/*", false, true);

      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setNotification("Immediate");
      mfg.setEditorFlags("e");
      mfg.setMember(member);
      mfg.setEditor(true);
      mfg.setListed(true);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);

      // remove the member setup (needs to be recreated)
      // for this to take effect
      UserDetailsManager userDetailsManager = new UserDetailsManager();
      // This runs after the membership insert, so user details rebuilt afterwards include the new
      // group.
      userDetailsManager.remove(member.getId());

      ChangesManager.getInstance().createGroup(db, grp);
    }
    return grp;
  }

  /**
   * Creates a personal project for the specifed member.
   *
   * <p>Personal project only contains the master personal group.
   *
   * @param db        the database
   * @param member    the member (null not allowed)
   * @param parentProject the parent project (member or template)
   *
   * @return the personal group for the specifed member
   *
   * @throws DatabaseException if the group could not be created/updated
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group parentProject)
                                                                                throws DatabaseException {
    // This is idempotent, like createMemberPersonalGroup. For member 42 the project is
    // "member-42".
    Group project = getMemberPersonalProject(db, member);
    if (project == null) {
      project = Group.create(db);
      String pjname = "member-" + member.getId();
      project.setName(pjname);
      project.setDescription("Personal project for member " + member.getId());
      project.setControlGroupName("member-" + member.getId());
      project.setOwner("PS");
      project.setOwnerDirectory(pjname);
      // The 'f' flag is what isProject checks.
      project.setFlags("fnae");
      project = project.insert(db);

      GroupURI parentGroupURI = GroupURIRule.getDefaultGroupURI(parentProject);

      GroupURI guri = GroupURI.create(db);
      guri.setScheme(parentGroupURI.getScheme());
      guri.setHost(parentGroupURI.getHost());
      // For member 42 this gives sitePrefix + "/member/42/%". The "/%" ending makes it the folder
      // group URI found by getFolderGroupURI.
      guri.setPath(TemplateConstants.get("sitePrefix") + "/member/" + member.getId() + "/%");
      guri.setPort(parentGroupURI.getPort());
      GroupURIRule.addGroupURIToGroup(project, guri, false, db);
      GroupURIRule.updateURIs(db, guri);
      guri.insert(db);

      // add the member to the project
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setNotification("Immediate");
      mfg.setEditorFlags("e");
      mfg.setMember(member);
      mfg.setEditor(true);
      mfg.setListed(true);
      project.addMembersForGroup(mfg);
      mfg.insert(db);

      // remove the member setup (needs to be recreated)
      // for this to take effect
      UserDetailsManager userDetailsManager = new UserDetailsManager();
      userDetailsManager.remove(member.getId());
    }
    return project;
  }


  /**
   * A group has just been created: copy the default new group documents
   * and create the corresponding URIs.
   *
   * @param grp      the group being created
   * @param author   the author
   * @param db       the database
   *
   * @return the URIs created for the copied files
   *
   * @throws FoundationException if copying files failed
   */
  public static Collection<URI> createDefaultDocuments(Group grp, Member author, Database db)
      throws FoundationException {
    // Look for the default group documents in the kit template resources
    String groupname = grp.getName();
    // The template documents come from the kit picked by the group's owner directory.
    File documentsDirectory = KitResources.find(KitFactory.getKit(grp.getOwnerDirectory()),
        KitResources.Zone.TEMPLATE, new File(Settings.getContextPath()), "NewGroup/psml");
    // This is a HashMap, so URIs are created in no particular file order.
    Map<File, Map<String, String>> copied = new HashMap<File, Map<String, String>>();
    // Dashes become path separators, so group "acme-docs" copies into sitePrefix/acme/docs below
    // the context path.
    File destination = new File(URIRule.getRealPath(Settings.getContextPath(),
        TemplateConstants.get("sitePrefix") + "/" + groupname.replace('-', File.separatorChar)));
    try {
      // If there is no template directory, nothing is copied and an empty collection is returned.
      if (documentsDirectory != null && documentsDirectory.exists() && documentsDirectory.isDirectory()) {
        if (destination.exists() || destination.mkdirs()) {
          File[] files = documentsDirectory.listFiles();
          if (files != null) {
            for (File oldOne : files) {
              File newOne = new File(destination, oldOne.getName());
              if (oldOne.isDirectory()) {
                copied.putAll(copyDirectory(oldOne, newOne));
              } else if (oldOne.isFile()) {
                copied.put(newOne, copyFile(oldOne, newOne));
              }
            }
          }
        }
      }
    } catch (IOException ex) {
      LOGGER.warn("Failed to copy new group documents for group {}", groupname, ex);
      throw new FoundationException("Failed to copy new documents", ex);
    }

    Collection<URI> uris = new ArrayList<URI>();
    try {
      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      // Without a default group URI, no URIs are created, even though the files have been copied.
      if (guri == null)
        return uris;
      String guripath = GroupURIs.truncatePath(guri.getPath());
      for (File file : copied.keySet()) {
        Map<String, String> attributes = copied.get(file);
        // construct path
        // names can be encoded (user's choice)
        String relativePath = Files.path(destination, file);
        String[] filename = URIRule.getFilename(relativePath);
        // the URL path is then URL encoded as a whole
        String fullpath =  guripath + '/' + RuleUtils.URLEncodeFilepath(relativePath);
        // The first character of the second filename part is dropped, so ".psml" gives "psml". An
        // empty part gives no extension.
        String ext = (Strings.isEmpty(filename[1])? null : filename[1].substring(1));
        // file specific attributes
        String title = attributes.get("title");
        String type = attributes.get("type");
        String behavior = attributes.get("behavior");
        // is there a valid/free uri?
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(),
            guri.getHost().getName(), guri.getPort(), fullpath);
        // Any existing URI stops the whole loop with an exception. URIs created in earlier rounds
        // are not removed here.
        if (uri != null)
          throw new FoundationException("URI " + fullpath + " already exists");
        String labels = attributes.get("labels");
        // The type comes from the file's own attributes first. Failing that, a directory is a
        // "folder", and a file with an extension gets its MIME type, defaulting to
        // "application/octet-stream". Otherwise the type stays null.
        if (type == null && file.isDirectory())
          type = "folder";
        else if (type == null && ext != null)
          type = Settings.get("mime", ext, "application/octet-stream");
        // create uri and xlink
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db,
            null, guri.getScheme(), guri.getHost().getName(), guri.getPort(), fullpath,
            behavior, null, title, type, labels == null? null : Strings.split(labels, ','), false);
        // does a docid exist?
        String docid = attributes.get("docid");
        // The docid is applied only when the new URI has none and no other URI on the same host
        // already uses it. A docid that is taken is silently skipped, but a free one that is
        // invalid throws.
        if (uri != null && docid != null && uri.getDocID() == null) {
          URI otherURI = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
          if (otherURI == null) {
            if (!URIRule.isValidDocumentID(docid))
              throw new FoundationException("Invalid Document ID " + docid);
            uri.setDocID(docid);
          }
        }
        if (uri != null) {
          URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), "creation", null, db);
          uris.add(uri);
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create new group documents URI for group {}", groupname, ex);
      throw new FoundationException("Failed to create URI ", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to compute File path: {}", ex);
      throw new FoundationException("Failed to compute file path", ex);
    }
    return uris;
  }

  /**
   * Returns whether the specified groups contains an admin group.
   *
   * <p>This method compares the name of the groups in the collection with the
   * string '{@code admin}'.
   *
   * @param groups a collection of groups.
   * @return       true if the collection contains an admin group.
   */
  public static boolean containsAdminGroup(Collection<Group> groups) {
    for (Group group : groups) {
      if (ADMIN_GROUP.equals(group.getName()))
        return true;
    }
    return false;
  }

  /**
   * Returns whether the specified groups contains the public group.
   *
   * <p>This method compares the name of the groups in the collection with the
   * string '{@code public}'.
   *
   * @param groups a collection of groups.
   * @return       true if the collection contains the public group.
   */
  public static boolean containsPublicGroup(Collection<Group> groups) {
    for (Group group : groups) {
      if (PUBLIC_GROUP.equals(group.getName()))
        return true;
    }
    return false;
  }

  /**
   * Returns whether a group exists in the specified groups collection.
   *
   * @param groups a collection of groups.
   * @param group  the group to find.
   *
   * @return true if the collection contains the group.
   */
  public static boolean containsGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      // Groups are compared by id, so both ids must be non-null.
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * Returns whether a arg group is a subgroup of one of the specified groups collection.
   *
   * @param groups a collection of groups.
   * @param group  the group to find.
   *
   * @return true if arg group is a subgroup
   */
  public static boolean isSubGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      Collection<GroupForGroup> subgroups = g.getMemberGroups();
      for (GroupForGroup subgroup : subgroups) {
        // Only direct member groups are checked; deeper nesting is not followed.
        if (subgroup.getMemberGroup().equals(group)) return true;
      }
    }
    return false;
  }

  private static Map<File, Map<String, String>> copyDirectory(File in, File out) throws IOException {
    Map<File, Map<String, String>> copied = new HashMap<File, Map<String, String>>();
    // mkdir is enough here because the parent is always created before its children. If out cannot
    // be made a directory, it is skipped along with everything inside it.
    if (out.mkdir() || (out.exists() && out.isDirectory())) {
      // Each copied directory is recorded with type "folder" in an immutable single-entry map.
      copied.put(out, Collections.singletonMap("type", "folder"));
      File[] tocopy = in.listFiles();
      // This is an IllegalArgumentException rather than an IOException, so the IOException handler
      // in createDefaultDocuments does not catch it.
      if (tocopy == null)
        throw new IllegalArgumentException("Unable to list files of directory to copy");
      for (File oldOne : tocopy) {
        File newOne = new File(out, oldOne.getName());
        if (oldOne.isDirectory()) {
          copied.putAll(copyDirectory(oldOne, newOne));
        } else if (oldOne.isFile()) {
          copied.put(newOne, copyFile(oldOne, newOne));
        }
      }
    }
    return copied;
  }

  private static Map<String, String> copyFile(File in, File out) throws IOException {
    // A missing source still gets a map entry in the caller, with no attributes.
    if (in == null || !in.exists()) return Collections.emptyMap();
    if (out == null) return Collections.emptyMap();
    // An existing destination is reused, and copyFile overwrites its content.
    if (!out.exists() && !out.createNewFile())
      throw new IOException("Could not create new file " + out.getAbsolutePath());
    FileUtils.copyFile(in, out);
    // Attributes such as title, type, docid and labels are read from the source file, not from the
    // copy.
    Map<String, String> attributes = FileInspection.inspect(in);
    return attributes == null? Collections.<String, String>emptyMap() : attributes;
  }

//------------------------------------------------------------------------------------
// static methods
//------------------------------------------------------------------------------------

  /**
   * Returns whether the specified group flags contain the "archive" flag.
   *
   * @param g       the group object
   *
   * @return true if the flags contain 'd'
   */
  public static boolean isArchived(Group g) {
    // Null flags mean not archived.
    return (g.getFlags() != null && g.getFlags().indexOf('d') != -1);
  }

  /**
   * Returns whether the specified group flags contain the "project" flag.
   *
   * @param g       the group object
   *
   * @return true if the flags contain 'f'
   */
  public static boolean isProject(Group g) {
    return (g.getFlags() != null && g.getFlags().indexOf('f') != -1);
  }

  /**
   * Returns whether the specified group only supports PSML, i.e. the standard format is disabled.
   *
   * @param g  the group object
   * @param db the database connection
   *
   * @return true if the standard format has been disabled, false otherwise
   */
  public static boolean isPSMLGroup(final Group g, final Database db) {
    Properties p = null;
    try {
      p = GroupProperties.get(db, g);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group properties for {}: {}", g.getName(), ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to load group properties for {}: {}", g.getName(), ex);
    }
    // A missing property counts as "true", so the standard format stays enabled. Any other value,
    // such as "yes", counts as disabled. When the properties cannot be loaded, p stays null and
    // the result is false.
    return p != null && !"true".equals(p.getProperty("supportStandardFormat", "true"));
  }

  /**
   * Derives the top project of a grouped project
   *
   * @param group  the name of the group or of the project
   *
   * @return the top project name
   */
  public static String getTopProjectName(Group group) {
    if (group == null)
      return null;
    return getTopProjectName(group.getName());
  }

  /**
   * Derives the top project of a grouped project
   *
   * @param group  the name of the group or of the project
   *
   * @return the top project name
   */
  public static String getTopProjectName(String group) {
    if (group == null)
      return null;
    // "acme-docs-team" gives "acme". A name with no dash is its own top project.
    int dash = group.indexOf('-');
    return dash != -1 ? group.substring(0, dash) : group;
  }

  /**
   * Derives the parent project of a grouped project
   *
   * @param group  the name of the group or of the project
   *
   * @return the parent project name
   */
  public static String getParentProjectName(String group) {
    if (group == null)
      return null;
    // "acme-docs-team" gives "acme-docs". A name with no dash has no parent, so the result is
    // null.
    int dash = group.lastIndexOf('-');
    return dash != -1 ? group.substring(0, dash) : null;
  }

  /**
   * Returns true if at least one group is different between the two groups collections.
   * <p>Returns true if either collection is null. The 'public' group is ignored when comparing.
   *
   * @param groups1 collection of groups
   * @param groups2 collection of groups
   *
   * @return true if one or more group is different between the two collections
   */
  public static boolean areGroupsDifferent(Collection<Group> groups1, Collection<Group> groups2) {
    if (groups1 == null || groups2 == null)
      return true;

    for (Group group : groups1) {
      // Both directions are checked, so [public, a] and [a] are equal, while [a] and [a, b]
      // differ. Matching relies on Group.equals.
      if (!isPublicGroup(group.getName()) && !groups2.contains(group))
        return true;
    }

    for (Group group : groups2) {
      if (!isPublicGroup(group.getName()) && !groups1.contains(group))
        return true;
    }
    return false;
  }

  /**
   * Returns the folder guri of the specified group.
   * <p>The pattern of the folder guri ends with '/%'.
   *
   * @param folder_grp  the group of the folder from which we need to get the folder guri
   *
   * @return  the folder guri if any or null
   */
  public static GroupURI getFolderGroupURI(Group folder_grp) {
    Iterator<GroupURI> gurii = folder_grp.getGroupURIs();
    GroupURI folder_guri = null;
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      // The first group URI whose path ends in "/%" is returned. If there is none, the result is
      // null.
      if (guri.getPath().endsWith("/%")) {
        folder_guri = guri;
        break;
      }
    }
    return folder_guri;
  }

  /**
   * Returns true if a group requires invitation to be accepted by users or false.
   *
   * @param db    the database
   * @param group group being tested
   *
   * @return false if the group has the acceptInvitationRequired property set to false
   * @throws QueryFailedException should a query fails
   * @throws IOException          should a group property file could not be loaded properly
   */
  public static boolean acceptInvitationRequired(Database db, Group group)
      throws QueryFailedException, IOException {

    // Only the literal value "false" turns this off, so a missing property means invitations must
    // be accepted.
    return !"false".equals(GroupProperties.get(db, group).get("acceptInvitationRequired"));
  }

  /**
   * Returns whether the group as the moderation required flag set
   *
   * @param group the group
   *
   * @return true if 'g' is set: i.e. if group is marked to require moderation.
   */
  public static boolean moderationRequired(Group group) {
    String flags = group.getFlags();
    return (flags != null && flags.indexOf('g') != -1);
  }

  /**
   * Returns whether sending emails to the group requires moderation
   *
   * @param group the group
   *
   * @return true if 'g' is set or if 'e' is not set: i.e. if group is marked to require moderation.
   */
  public static boolean emailModerationRequired(Group group) {
    String flags = group.getFlags();
    // This is true when 'g' is set or 'e' is missing, so null flags also require moderation. "nae"
    // gives false and "n" gives true.
    return ((flags != null && flags.indexOf('g') != -1) || (flags == null || flags.indexOf('e') == -1));
  }

  /**
   * Returns true if the group name provided is valid:
   * <ul><li>starts with a character from a to z (lowercase)</li>
   *     <li>only contains [a-z], [0-9], '_', '~', '-'</li>
   * </ul>
   *
   * @param name the group name to test
   *
   * @return true if the group name is valid
   */
  public static boolean isValidGroupName(String name) {
    // safety first!
    if (name == null) return false;

    // the top project part of a group name cannot be a reserved name
    String pjname = name;
    // Only the text before the first dash is checked against the reserved names.
    int dash = name.indexOf('-');
    if (dash != -1) {
      pjname = name.substring(0, dash);
    }
    // A name must match the regex, which needs at least two characters and a lowercase letter
    // first. Its top project part must not be reserved, and it must not end in "-silent" or
    // contain "--". "acme-docs" passes. "page-x" fails because "page" is reserved, and so does
    // "page" on its own. "a" fails on length.
    return name.matches(REGEX_GROUP_NAME) &&
        !RESERVED_PROJECT_NAMES.contains(pjname) &&
        !name.endsWith("-silent") && name.indexOf("--") == -1;
  }

  /**
   * Returns If any, the collection of group names that seem to be CSS owner styles.
   *
   * @param grpc  the groups to handle
   *
   * @return the collection of group names that contain CSS owner styles
   */
  public static Collection<String> getCSSOwnerStyles(Collection<Group> grpc) {
    Collection<String> result = new ArrayList<String>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = grp.getFlags();
      // Owner directories are kept once each, in the order they are first seen.
      if (grp.getOwnerDirectory() != null && flags != null && flags.indexOf("s") != -1
                           && !result.contains(grp.getOwnerDirectory())) {
        result.add(grp.getOwnerDirectory());
      }
    }
    return result;
  }

  /**
   * Returns the groups with edit rights on a given group.
   * Returns an empty collection when uri is null.
   *
   * @param db       the database
   * @param group    group holding the document
   * @param uri       null or the uri trying to being edited from the workbench
   *
   * @return groups that can edit the passed uri in the passed group context.
   *
   * @throws DatabaseException a problem happened trying to find the default group for a given uri
   */
  public static Collection<Group> getEditGroups(Database db, Group group, URI uri) throws DatabaseException {
    // The empty list returned here is immutable.
    if (uri == null) return Collections.emptyList();

    Group pgroup = group;
    Group def = URIRule.getDefaultGroupForURI(uri);
    // Properties are read from the URI's default group if it has one, otherwise from the given
    // group.
    if (def != null)
      pgroup = def;
    String prop;
    try {
      prop = GroupProperties.get(db, pgroup).getProperty("shareDocumentEdits");
    } catch (IOException e) {
      LOGGER.warn("Unable to get group property for group {}", pgroup.getName(), e);
      // only the specified group gets the edits
      prop = "false";
    }
    // A missing property (null) means edits are shared. External URIs are never shared. The shared
    // result always leaves out the public group.
    if (!"false".equals(prop) && !uri.getExternal()) {
      Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      return removePublicGroup(grpc);
    } else {
      // This holds the group that was passed in, even when pgroup is the URI's default group.
      Collection<Group> singleton = new ArrayList<Group>();
      singleton.add(group);
      return singleton;
    }
  }

  /**
   * Returns the groups matching the arg collection of group names.<p> Ignores any empty or null group names.
   *
   * @param db   the database
   * @param grps the collection of group names
   *
   * @return the corresponding groups
   * @throws DatabaseException if any group name does not match any group
   */
  public static Collection<Group> getGroupsByNames(Database db, Collection<String> grps)
      throws DatabaseException {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<String> grpi = grps.iterator();
    while (grpi.hasNext()) {
      String grp_name = grpi.next();
      // Null and empty names are skipped. The first name with no group throws, and nothing is
      // returned.
      if (grp_name != null && !grp_name.isEmpty()) {
        Group grp = DatabaseQuery.getGroupByName(db, grp_name);
        if (grp == null) {
          throw new DatabaseException("Group " + grp_name + " not found.");
        }
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Returns the collection of group names supplied by the specified collection of groups.
   *
   * @param grps collection of groups
   *
   * @return the collection of group names supplied
   */
  public static Collection<String> getGroupNames(Collection<Group> grps) {
    Collection<String> result = new ArrayList<String>();
    for (Group group : grps) {
      result.add(group.getName());
    }
    return result;
  }

  /**
   * Returns an existing group from name or id.
   *
   * @param db          the database
   * @param nameOrId    the name or id of the group
   *
   * @return the corresponding group or null
   * @throws QueryFailedException if the query failed
   */
  public static Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    if (nameOrId == null || nameOrId.length() == 0)
      return null;
    // An all-digit string is read as an id. Valid names start with a letter, so a name is never
    // mistaken for an id. A digit string too long for a long makes parseLong throw.
    boolean isId = Strings.isDigits(nameOrId);
    return isId? DatabaseQuery.getGroupById(db, Long.parseLong(nameOrId)) : DatabaseQuery.getGroupByName(db, nameOrId);
  }

  /**
   * Returns the groups associated to the arg collection of group-URI objects.<p> takes the group object of the group-URI.
   *
   * @param gurifgs the collection of group-URI objects
   *
   * @return the corresponding groups associated to the group-URI objects
   * @throws DatabaseException if a database error occurs
   */
  public static Collection<Group> getGroupsFromGroupURIForGroups(Collection<GroupURIForGroup> gurifgs)
      throws DatabaseException {
    Collection<Group> grpc = new ArrayList<Group>();
    for (GroupURIForGroup gurifg : gurifgs) {
      Group grp = gurifg.getGroup();
      // Duplicates are dropped by equality, and first-seen order is kept.
      if (!grpc.contains(grp)) grpc.add(grp);
    }
    return grpc;
  }

  /**
   * Removes common groups from a list of groups.
   *
   * @param grpc the collection of groups (to handle)
   *
   * @return the collection of groups not containing any common group.
   */
  public static Collection<Group> removeCommonGroups(Collection<Group> grpc) {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!isCommonGroup(grp)) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Remove the admin group from the specified group collection.
   *
   * @param grpc the collection of groups (to handle)
   *
   * @return the collection of groups without any group matching the admin group
   */
  public static Collection<Group> removeAdminGroup(Collection<Group> grpc) {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!isAdminGroup(grp.getName())) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Returns whether the group as the common group flag set
   *
   * @param g       the group
   *
   * @return true if 'm' is set: i.e. if group is marked as common.
   */
  public static boolean isCommonGroup(Group g) {
    // Null flags mean not common.
    return (g.getFlags() != null && g.getFlags().indexOf('m') != -1);
  }

  /**
   * Removes the public group from a list of groups.
   *
   * @param grpc the collection of groups (to handle)
   *
   * @return the collection of groups not containing the public group.
   */
  public static Collection<Group> removePublicGroup(Collection<Group> grpc) {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      if (!isPublicGroup(grp.getName())) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Removes groups from a list of groups.
   * <p>Only keeps the groups contained in the specified collection and the groups flagged 'p'.
   *
   * @param grpc   the collection of groups (to handle)
   * @param keep   the groups to keep
   *
   * @return the collection of groups containing the groups to keep and the groups flagged 'p'.
   */
  public static Collection<Group> removeOtherNonPublicGroups(Collection<Group> grpc,
                                    Collection<Group> keep) {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Groups flagged 'p' are always kept, whatever keep contains.
      if (keep.contains(grp) || (grp.getFlags() != null && grp.getFlags().indexOf('p') != -1)) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Removes groups that are neither URI groups nor sub groups of URI groups.
   * Keeps the member's personal group if it is the only group in the collection.
   *
   * @param grpc      the collection of groups (to handle)
   * @param urigroups the groups with URIs
   * @param memberid  null or member's id
   *
   * @return the collection of groups and sub groups matching some URIs.
   */
  public static Collection<Group> removeNonURIGroupsSubgroups(Collection<Group> grpc,
                                                       Collection<Group> urigroups,
                                                       @Nullable Long memberid) {
    Collection<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // The member's personal group (for example "member-42-home") is kept only when it is the
      // only group in grpc. Other groups must be URI groups or direct subgroups of one.
      if (urigroups.contains(grp) ||
          (memberid != null && grpc.size() == 1 &&
           grp.getName().equals(getMemberPersonalGroupname(memberid))) ||
          isSubGroup(urigroups, grp)) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Removes all groups that do not belong to the specified project.
   *
   * @param grps    the collection of group names to handle
   * @param project the reference project name
   *
   * @return the group names belonging to the project
   */
  public static Collection<String> removeNonProjectGroupnames(Collection<String> grps,
                                              String project) {
    Collection<String> result = new ArrayList<String>();
    Iterator<String> grpi = grps.iterator();
    while (grpi.hasNext()) {
      String grpname = grpi.next();
      // The dash is part of the prefix, so project "acme" keeps "acme-docs" but not "acmex-docs"
      // or "acme" itself.
      if (grpname.startsWith(project + '-')) {
        result.add(grpname);
      }
    }
    return result;
  }

  /**
   * Deletes a group and it's corresponding GroupURIs, default locator and GroupForXlinks records.
   *
   * @param db      the database
   * @param grp     the group to delete
   *
   * @throws DatabaseException if any database error occurs
   * @throws FoundationException if the group could not be deleted
   */
  public static void deleteGroup(Database db, Group grp)
      throws DatabaseException, FoundationException {
    String defaultPath = TemplateConstants.get("sitePrefix") + "/" + grp.getName().replace('-', '/') + "/*";

    // 1. Delete the default, folder and general group URIs, unlink the group from the others
    Iterator<GroupURI> gurii = grp.getGroupURIs();
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      // Default, folder (path ending in "%") and general group URIs belong to this group alone and
      // are deleted. Any other group URI is only unlinked, on both sides, so it stays in place for
      // the other groups that share it.
      if (defaultPath.equals(guri.getPath()) || guri.getPath().endsWith("%") || GroupURIRule.isGeneralGroupURI(guri, grp)) {
        GroupURIRule.deleteGroupURI(guri, db);
      } else {
        guri.removeGroups(grp);
        grp.removeGroupURIs(guri);
      }
    }
    // 2. Delete the default locator and its XLinks
    Locator loc = grp.getDefaultLocator();
    if (loc != null) {
      Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator();
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink xl = lfx.getXLink();
        if (xl == null) {
          LOGGER.warn("Found a LocatorForXLink with a null XLink on default locator for group {}", grp.getName());
        } else {
          XLinkRule.deleteXLink(db, xl);
        }
        // The link row is deleted even when its XLink is null, so no row keeps pointing at the
        // locator.
        lfx.delete(db);
      }
      // The group drops its reference to the locator before the locator row is deleted.
      grp.setDefaultLocator(null);
      loc.delete(db);
    }

    // 3. Delete group-XLinks records for that group
    Iterator<GroupForXLink> gfxi = DatabaseQuery.getGroupForXLinksByGroup(db, grp).iterator();
    while (gfxi.hasNext()) {
      GroupForXLink gfx = gfxi.next();
      gfx.delete(db);
      gfx = null;
    }
    // The group row is deleted last, after its group URIs, default locator and group-XLink rows
    // are gone.
    grp.delete(db);
  }
}
