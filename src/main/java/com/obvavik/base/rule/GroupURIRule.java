package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some useful methods for GroupURIs.
 *
 */
public final class GroupURIRule {

  private final static Logger LOGGER = LoggerFactory.getLogger(GroupURIRule.class);

  private GroupURIRule() {}

  /**
   * Check whether there is cached access to a URI.
   *
   * @param session the current session
   * @param uri_string the uri to check
   *
   * @return whether there is cached access of not.
   */
  public static boolean getCachedAccess(HttpSession session, String uri_string) {
    // Without a session there is no cached list to consult, so access is denied.
    if (session == null) return false;
    boolean res = false;
    try {
      WebTransaction wtr = new WebTransaction(session, "Login", false);
      // The list is read from the "Login" transaction under "cachedGroupURIs"; if nothing is
      // stored there, the result stays false.
      Collection<GroupURIData> guris = (Collection<GroupURIData>) wtr.get("cachedGroupURIs");
      if (guris != null) {
        Iterator<GroupURIData> gurii = guris.iterator();
        URL url = new URL(uri_string);
        // A URL with no explicit port is compared as port 80, whatever its scheme.
        Integer url_port = url.getPort() == -1? Integer.valueOf(80) : Integer.valueOf(url.getPort());
        while (gurii.hasNext()) {
          GroupURIData gurid = gurii.next();
          if (url.getProtocol().equals(gurid.getScheme()) && url_port.equals(gurid.getPort()) && url.getHost().equals(gurid.getHostName())) {
            // Paths are compared case-insensitively. getFile() keeps any query string, so an exact
            // pattern will not match a URL that has one.
            String path = gurid.getPath().toLowerCase();
            String upath = url.getFile().toLowerCase();
            if (path.endsWith("/*")) {
              if ((upath.length() >= path.length()-1 && path.substring(0, path.length()-1).equals(upath.substring(0, path.length()-1))) || path.substring(0, path.length()-2).equals(upath)) {
                res = true;
                break;
              }
            } else if (path.endsWith("/")) {
              // For "/a/b/", "/a/b/c" and "/a/b" match, but "/a/b/c/d" does not, because no
              // further '/' is allowed after the prefix.
              if ((upath.length() >= path.length() && path.equals(upath.substring(0, path.length())) && upath.indexOf('/', path.length()) == -1) || path.substring(0, path.length()-1).equals(upath)) {
                res = true;
                break;
              }
            } else {
              if (path.equals(upath)) {
                res = true;
                break;
              }
            }
          }
        }
      }
    } catch (MalformedURLException ex) {
      // A malformed URI string is logged and treated as no cached access.
      LOGGER.warn("Unable to retrieve cached group URI", ex);
    }
    return res;
  }

  /**
   * Work out the complete URI from the GroupURI.
   *
   * @param guri the GroupURI to do this to
   *
   * @return the complete URI.
   */
  public static String getURIString(GroupURI guri) {
    Host host = guri.getHost();
    // A GroupURI without a Host is rendered with an empty host name.
    return URLs.asString(guri.getScheme(), host != null? host.getName() : "", guri.getPort(), guri.getPath());
  }

  /**
   * Add a GroupURI to a Group (and vice versa).
   *
   * @param group the Group to add to
   * @param guri the GroupURI to add
   * @param editable whether the GroupURI is editable in this Group
   * @param db the database object
   *
   * @return GroupURIForGroup that binds the GroupURI to the Group
   *
   * @throws DatabaseException thrown if a problem occurs in the database
   */
  public static GroupURIForGroup addGroupURIToGroup(Group group, GroupURI guri, boolean editable, Database db) throws DatabaseException {
    GroupURIForGroup gfg = GroupURIForGroup.create(db);
    gfg.setGroup(group);
    gfg.setGroupURI(guri);
    gfg.setEditURIs(editable);
    // Both sides are linked in memory before the insert, so the returned binding is already
    // reachable from the Group and the GroupURI.
    group.addGroupURIs(gfg);
    guri.addGroups(gfg);
    gfg.insert(db);
    return gfg;
  }

  /**
   * Add a GroupURI for the given parameters.
   *
   * @param db the database object
   * @param pub the Public Group
   * @param pub_guri the public GroupURIs (may be empty)
   * @param grp the current Group
   * @param grp_uric the current Group's GroupURIs (may be empty)
   * @param scheme_new the new GroupURI scheme
   * @param host_new the new GroupURI host
   * @param port_new the new GroupURI port
   * @param path_new the new GroupURI path
   * @param isPublic whether the GroupURI should be public or not
   * @param editable whether the GroupURI should be editable or not
   *
   * @return the GroupURI matching the given parameters.
   *
   * @throws DatabaseException thrown if a problem occurs in the database
   */
  public static GroupURI addGroupURIForSchemeHostPortPath(Database db, Group pub, Collection<GroupURI> pub_guri, Group grp, Collection<GroupURI> grp_uric, String scheme_new, String host_new, Integer port_new, String path_new, boolean isPublic, boolean editable) throws DatabaseException {
    // check whether this GroupURI exists globally
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme_new, host_new, port_new, path_new);
    // An existing GroupURI is only bound when the Group does not already hold it, which avoids a
    // duplicate binding.
    if (guri != null) {
      // it exists globally already so just add to current Group
      if (!grp_uric.contains(guri)) {
        addGroupURIToGroup(grp, guri, editable, db);
      }
    } else {
      // doesn't exist at all so create one and insert it
      guri = GroupURI.create(db);
      guri.setScheme(scheme_new);
      Host host = DatabaseQuery.getHostByName(db, host_new);
      guri.setHost(host);
      guri.setPath(path_new);
      guri.setPort(port_new);
      // update the URIs bound to this GroupURI
      updateURIs(db, guri);

      // Later bindings use the instance returned by insert.
      guri = guri.insert(db);

      // add GroupURI to current Group
      addGroupURIToGroup(grp, guri, editable, db);
    }
    // add to the public Group if necessary
    if (isPublic && !pub_guri.contains(guri)) {
      // The public binding gets the same editable flag as the current Group's binding.
      addGroupURIToGroup(pub, guri, editable, db);
    } else if (!isPublic && pub_guri.contains(guri)) {
      // remove from the public Group if necessary
      pub.removeGroupURIs(guri);
    }
    return guri;
  }

  /**
   * Check whether a GroupURI has a specific Group in it.
   *
   * @param guri the GroupURI to check
   * @param group the Group to check for
   *
   * @return <code>true</code> if the GroupURI has this Group;
   *         <code>false</code> otherwise.
   *
   * @throws DatabaseException thrown if a problem occurs in the database
   */
  public static boolean belongsToGroup(GroupURI guri, String group) throws DatabaseException {
    boolean res = false;
    Iterator<Group> grpi = guri.getGroups();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // The Group is matched by name, so group must not be null.
      if (group.equals(grp.getName())) {
        res = true;
        break;
      }
    }
    return res;
  }

  /**
   * Delete this GroupURI and all the URIs in the database. This delete may
   * fail if there is a constraint specified in the database.
   *
   * <p>Works out whether the GroupURI has a directory and deletes it
   *    if possible.
   *
   * @param guri the GroupURI to delete
   * @param db the database object
   *
   * @throws FoundationException thrown if a problem occurs working with the file system
   * @throws DatabaseException thrown if a problem occurs in the database
   */
  public static void deleteGroupURI(GroupURI guri, Database db) throws FoundationException, DatabaseException {
    if (guri == null) return;
    // For "/%" GroupURIs, only the mapped directory is removed, and only when it is empty. Their
    // URIs are not deleted here.
    if (guri.getPath().endsWith("/%")) {
      String real_path = URIRule.getRealPath(Settings.getContextPath(), GroupURIs.truncatePath(guri.getPath()));
      File dir = new File(real_path);
      // list() returns null when the directory cannot be read; in that case nothing is deleted.
      if (dir.isDirectory() && dir.list() != null && dir.list().length == 0) {
        dir.delete();
      }
    } else {
      Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
      // One timestamp is shared by every URI touched during this deletion.
      Date del_date = new Date();
      Iterator<URI> uril = uris.iterator();
      while (uril.hasNext()) {
        URI suburi = uril.next();
        Collection<URI> xuris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, suburi);
        Iterator<URI> xurii = xuris.iterator();
        while (xurii.hasNext()) {
          URI xuri = xurii.next();
          // URIs outside this GroupURI that cross-reference a deleted URI get a new last-modified
          // date. URIs being deleted are skipped.
          if (!uris.contains(xuri)) {
            xuri.setLastModified(del_date);
          }
        }
        URIRule.deleteURI(db, suburi);
      }
      if (!URIRule.isExternal(guri) && guri.getPath().endsWith("/*")) {
        URIRule.deleteDirectory(GroupURIs.truncatePath(guri.getPath()));
      }
    }
    // Each Group is unlinked in memory on both sides before the GroupURI row is deleted.
    for (Group group : guri.getGroupsCol()) {
      group.removeGroupURIs(guri);
      guri.removeGroups(group);
    }
    guri.delete(db);
  }

  /**
   * Link the GroupURI to any URIs that already exist in the database.
   *
   * @param db the database object
   * @param guri the GroupURI to update
   *
   * @throws DatabaseException thrown if a problem occurs in the database
   */
  public static void updateURIs(Database db, GroupURI guri) throws DatabaseException {
    Collection<URI> cur_uri = DatabaseQuery.getURIsByGroupURI(db, guri);
    Collection<URI> new_uri = null;
    String path = guri.getPath();
    if (path.endsWith("/*")) {
      new_uri = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-1));
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-2)));
    } else if (path.endsWith("/")) {
      // "/a/b/" collects the direct contents of that directory plus the URI at "/a/b".
      new_uri = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null);
      new_uri.addAll(DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path.substring(0, path.length()-1)));
    } else {
      new_uri = DatabaseQuery.getURIsBySchemeHostPortPathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
    }
    // Links that no longer match are dropped first. New matches are then added, and existing links
    // stay as they are.
    Iterator<URI> icur_uri = cur_uri.iterator();
    while (icur_uri.hasNext()) {
      URI uri = icur_uri.next();
      if (!new_uri.contains(uri)) uri.removeGroupURIs(guri);
    }
    Iterator<URI> inew_uri = new_uri.iterator();
    while (inew_uri.hasNext()) {
      URI uri = inew_uri.next();
      if (!cur_uri.contains(uri)) uri.addGroupURIs(guri);
    }
  }

  /**
   * Work out the default GroupURI for the group.
   *
   * @param grp the Group
   *
   * @return the Default GroupURI.
   *
   * @throws GetCollectionException cannot get Collection from database
   */
  public static GroupURI getDefaultGroupURI(Group grp) throws GetCollectionException {
    if (grp == null) return null;
    GroupURI def_guri = null;
    String def_path = TemplateConstants.get("sitePrefix")+'/'+grp.getName().replace('-', '/')+"/*";
    String def_proj_path = TemplateConstants.get("sitePrefix")+'/'+grp.getName().replace('-', '/')+"/%";
    Iterator<GroupURI> gurii = grp.getGroupURIs();
    while (gurii.hasNext()) {
      GroupURI guri = gurii.next();
      // External GroupURIs never count as the default. The first match wins, and null is returned
      // when none matches.
      if ((def_path.equals(guri.getPath()) || def_proj_path.equals(guri.getPath())) && !URIRule.isExternal(guri)) {
        def_guri = guri;
        break;
      }
    }
    return def_guri;
  }

  /**
   * Is the GroupURI the default GroupURI for the Group.
   *
   * @param guri the GroupURI
   * @param group the Group
   *
   * @return <code>true</code> if the GroupURI is the default GroupURI for
   *         the Group; <code>false</code> otherwise.
   */
  public static boolean isDefaultGroupURI(GroupURI guri, Group group) {
    String def_path = TemplateConstants.get("sitePrefix")+'/'+group.getName().replace('-', '/')+"/*";
    return def_path.equals(guri.getPath()) && !URIRule.isExternal(guri);
  }

  /**
   * Is the GroupURI the user general GroupURI for the Group.
   *
   * @param guri the GroupURI
   * @param group the Group
   *
   * @return <code>true</code> if the GroupURI is the user general GroupURI for
   *         the Group; <code>false</code> otherwise.
   */
  public static boolean isGeneralGroupURI(GroupURI guri, Group group) {
    String gen_path = TemplateConstants.get("servletPrefix")+"/com.obvavik.general/"+group.getId();
    return (gen_path.equals(guri.getPath()) || (gen_path+"/*").equals(guri.getPath())) && !URIRule.isExternal(guri);
  }

  /**
   * Check whether the GroupURI is shared with more than one Group.
   *
   * @param db the database object
   * @param groupuri the GroupURI to check
   *
   * @return <code>true</code> if the GroupURI is shared by more than one
   *         Group; <code>false</code> otherwise.
   *
   * @throws QueryFailedException
   */
  public static boolean isShared(Database db, GroupURI groupuri) throws QueryFailedException {
    // When a URI exists at the truncated path, groups are counted through that URI; otherwise
    // through the GroupURI's own bindings.
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, groupuri.getScheme(), groupuri.getHost().getName(), groupuri.getPort(), GroupURIs.truncatePath(groupuri.getPath()));
    PSQuery<Group> q = null;
    if (uri != null) {
      q = DatabaseQuery.queryGroupsByURIIdCol(db, uri);
    } else {
      q = DatabaseQuery.queryGroupsByGroupURIIdCol(db, groupuri.getId());
    }
    if (q.executeCount() > 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the default Group for the given GroupURI.
   *
   * @param db the database object
   * @param guri the current GroupURI
   *
   * @return matching Group for the given GroupURI
   */
  public static Group getDefaultGroup(Database db, GroupURI guri) {
    if (guri == null || URIRule.isExternal(guri)) return null;
    Collection<GroupURI> guris;
    try {
      // A database error is swallowed and reported as no default Group.
      guris = URIRule.matchGroupURIs(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
    } catch (DatabaseException e) {
      return null;
    }
    Group found = null;
    for (GroupURI gu : guris) {
      for(Group g : gu.getGroupsCol()) {
        if (isDefaultGroupURI(gu, g)) {
          // The longest group name wins, which is the deepest default path. On equal length, the
          // first one found is kept.
          if (found == null || found.getName().length() < g.getName().length()) {
            found = g;
          }
        }
      }
    }
    return found;
  }

  /**
   * Find the correct group for this GroupURI
   *
   * @param db         The database instance
   * @param guriId     The ID of the GroupURI
   * @param userDetails The details of the user
   * @return The Group that should be associated with the GroupURI
   * @throws DatabaseException
   */
  public static Group getGroupForGroupURI(Database db, Long guriId, UserDetails userDetails) throws DatabaseException {
    if (guriId == null) return null;
    // The keys of the user's flags are group names; a Group listed there takes precedence.
    Collection<String> disp_grps = userDetails.flags().keySet();
    GroupURI guri = DatabaseQuery.getGroupURIById(db, guriId);
    Collection<Group> grps = guri.getGroupsCol();
    Group def_grp = null;
    for (Group group : grps) {
      // A default Group the user has flags for is returned at once. Otherwise it is only
      // remembered as a fallback.
      if (isDefaultGroupURI(guri, group)) {
        def_grp = group;
        if (disp_grps.contains(def_grp.getName())) return def_grp;
      }
    }
    Iterator<Group> grpi = grps.iterator();
    Group grp = null;
    while (grpi.hasNext()) {
      Group temp_grp = grpi.next();
      // Public groups are never chosen in this loop.
      if (GroupRule.isPublicGroup(temp_grp.getName())) continue;
      if (disp_grps.contains(temp_grp.getName())) {
        grp = temp_grp;
        // A Group the user has flags for replaces the remembered default and ends the search.
        def_grp = null;
        break;

      } else if (grp == null) {
        grp = temp_grp;
        continue;
      } else {
        // The first non-public Group is kept unless a later one has 'p' in its flags and the kept
        // one does not. Choosing such a Group also drops the default fallback.
        if ((grp.getFlags() != null && grp.getFlags().indexOf('p') != -1) || temp_grp.getFlags() == null || temp_grp.getFlags().indexOf('p') == -1) {
          continue;
        }
      }
      grp = temp_grp;
      def_grp = null;
    }
    return (def_grp != null)? def_grp : grp;
  }

  /**
   * Check for any folder URIs that need to be created on the local server for this GroupURI
   *
   * @param guri The GroupURI under question
   * @param db The data base
   * @throws DatabaseException Thrown if there is a problem accessing the database
   *
   * @return A collection of the folder URIs that were created
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Database db) throws DatabaseException {
    Collection<URI> created = new ArrayList<>();

    // "/%" and external GroupURIs never get folder URIs.
    if (guri.getPath().endsWith("/%")) return created;
    if (URIRule.isExternal(guri)) return created;
    String path = GroupURIs.truncatePath(guri.getPath());

    // Check whether this GroupURI exactly matches an existing folder URI and create one if necessary
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
    if (uri == null) {
      String realpath = URIRule.getRealPath(Settings.getContextPath(), path);
      File directory = new File(realpath);

      // Folder does not exist on the sever so try and create it
      if (!directory.exists()) {
        directory.mkdirs();
      }

      // mkdirs() may fail, so existence is checked again before the URI is created.
      if (!directory.exists()) {
        LOGGER.error("Failed to create folder on the file system {}", path);
      } else {
        String baseline = null;
        String user = null;
        // Folder URIs are created with no baseline and no user.
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, baseline, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, user, "folder", true);
        if (uri == null) {
          LOGGER.error("Failed to create folder URI {}", path);
        } else {
          created.add(uri);
        }
      }
    }

    // Check if this GroupURI is a folder URI and if it is, look for a more specific GroupURI that would no longer
    // exactly match a folder and therefore would no longer have a URI of its own. Then the uri entry will need to be
    // given to that more specific GroupURI.
    if (guri.getPath().endsWith("/*")) {
      Collection<GroupURI> subguris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
      for (GroupURI subguri : subguris) {
        // Ids are compared by value; comparing the Long objects with != would compare references.
        if (subguri.getId().longValue() != guri.getId().longValue()) {
          created.addAll(createFolderURIs(guri, subguri, db));
        }
      }
    }

    // Check whether this GroupURI is completely hidden by an generic GroupURI and create folder URIs for each level if necessary
    String guriPath = "";
    for (String folder : path.substring(1).split("/")) {
      guriPath += '/' + folder;
      if (guriPath.equals(path)) continue;
      GroupURI ancestorGuri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), guriPath + "/*");
      if (ancestorGuri != null) {
        created.addAll(createFolderURIs(ancestorGuri, guri, db));
        break;
      }
    }

    return created;
  }

  private static Collection<URI> createFolderURIs(GroupURI ancestor, GroupURI descendant, Database db) throws DatabaseException {
    String ancestorPath = GroupURIs.truncatePath(ancestor.getPath());
    String descendantPath = GroupURIs.truncatePath(descendant.getPath());
    Collection<URI> created = new ArrayList<>();
    // The descendant must lie strictly below the ancestor. For ancestor "/a" and descendant
    // "/a/b/c", the levels "/a/b" and "/a/b/c" are handled.
    if (descendantPath.startsWith(ancestorPath + '/')) {
      String between = descendantPath.substring(ancestorPath.length() + 1);
      String uriPath = ancestorPath;
      for (String folder : between.split("/")) {
        uriPath += '/' + folder;
        // All levels use the ancestor's scheme, host and port. Levels that already have a URI are
        // left as they are.
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath);
        if (uri == null) {
          String realpath = URIRule.getRealPath(Settings.getContextPath(), uriPath);
          File directory = new File(realpath);

          // Folder does not exist on the sever so try and create it
          if (!directory.exists()) {
            directory.mkdirs();
            if (!directory.exists()) {
              LOGGER.error("Failed to create folder on the file system {}", uriPath);
              // A level whose folder cannot be made stops deeper levels; URIs created so far are
              // still returned.
              break;
            }
          }

          String baseline = null;
          String user = null;
          uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, baseline, ancestor.getScheme(), ancestor.getHost().getName(), ancestor.getPort(), uriPath, null, null, user, "folder", true);
          if (uri == null) {
            LOGGER.error("Failed to create folder URI {}", uriPath);
          } else {
            created.add(uri);
          }
        }
      }
    }
    return created;
  }
}
