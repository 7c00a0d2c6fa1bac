package com.obvavik.base.rule;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some useful methods for URIs: their paths and files, their groups, and the XLinks that hang on
 * them (history, workflows and versions).
 */
public final class URIRule {

  private final static Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /** Letters, digits, '-', '_' and '.', starting with a letter or digit. */
  private final static Pattern DOCUMENT_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.\\-]{0,99}");

  private URIRule() {}

  // Paths and files
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the URI as a string: scheme://host[:port]path
   */
  public static String getURIString(URI uri) {
    return URIs.getURIString(uri);
  }

  /**
   * @return the path of the URI as it is stored, with its %-escapes.
   */
  public static String getURIPathForOutput(URI uri) {
    return uri.getPath();
  }

  /**
   * @return the path of the URI with its %-escapes decoded.
   */
  public static String getURIDecodedPathForOutput(URI uri) {
    return uri.getDecodedPath();
  }

  /**
   * @param contextPath The folder of the web application.
   * @param path        The path of a URI, decoded or not.
   *
   * @return the file path of the URI path in the web application.
   */
  public static String getRealPath(String contextPath, String path) {
    return new File(contextPath, decode(path)).getPath();
  }

  /**
   * @return the file path of the URI path in the web application's folder.
   */
  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * @return the decoded file name of the URI as its base name and its extension with its dot.
   */
  public static String[] getFilename(URI uri) {
    return getFilename(uri.getDecodedPath());
  }

  /**
   * Splits the last part of a path into the base name and the extension: "/a/b.psml" gives
   * {"b", ".psml"}; a name without a dot gives an empty extension.
   */
  public static String[] getFilename(String path) {
    String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
  }

  /**
   * @return the last part of the path with its extension.
   */
  public static String getFilenameAsString(String path) {
    String[] name = getFilename(path);
    return name[0] + name[1];
  }

  /**
   * @return the media type of the URI, from the extension when it is not stored.
   */
  public static String getContentType(URI uri) {
    if (uri.getType() != null) return uri.getType();
    String ext = getFilename(uri)[1];
    return Settings.get("mime", ext.isEmpty() ? "" : ext.substring(1), "application/octet-stream");
  }

  /**
   * The document type is the second dash-separated part of the behavior: "standard-report" gives
   * "report".
   *
   * @return the document type of the URI, or <code>null</code>.
   */
  public static String getStyleConfig(URI uri) {
    if (uri.getBehavior() == null) return null;
    String[] beh = uri.getBehavior().split("-");
    return beh.length >= 2 ? beh[1] : null;
  }

  /**
   * @return whether the URI is a folder.
   */
  public static boolean isFolder(URI uri) {
    return "folder".equals(uri.getType());
  }

  /**
   * @return whether the document ID may be given to a URI.
   */
  public static boolean isValidDocumentID(String docid) {
    return docid != null && DOCUMENT_ID.matcher(docid).matches();
  }

  /**
   * Deletes the folder of the path in the web application with all its content.
   *
   * @param path The path of the folder (as in a URI).
   */
  public static void deleteDirectory(String path) {
    Path dir = Path.of(getRealPath(path));
    if (!Files.isDirectory(dir)) return;
    try (Stream<Path> files = Files.walk(dir)) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete folder {}", dir, ex);
    }
  }

  // External URIs
  // ----------------------------------------------------------------------------------------------

  /**
   * @return whether the group URI is outside the server.
   */
  public static boolean isExternal(GroupURI guri) {
    return Boolean.TRUE.equals(guri.getExternal()) || (guri.getHost() != null && guri.getHost().isExternal());
  }

  /**
   * A URL is external when its host, or the host of its alias, is unknown or external.
   */
  public static boolean isExternal(URL url, Database db) throws QueryFailedException {
    Host host = DatabaseQuery.getHostByName(db, url.getHost());
    if (host == null) {
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, url.getHost());
      host = alias == null ? null : alias.getHost();
    }
    return host == null || host.isExternal();
  }

  /**
   * @return whether the URI is external and archived in the group that the link stands for.
   */
  public static boolean isExternalArchived(URI uri, GroupForURI gfu) {
    return URIs.isExternal(uri) && gfu != null && gfu.isArchived();
  }

  /**
   * @return whether the URI is an external folder (its path ends with '/').
   */
  public static boolean isExternalFolder(URI uri, GroupForURI gfu) {
    return URIs.isExternal(uri) && uri.getPath() != null && uri.getPath().endsWith("/");
  }

  /**
   * Makes sure that the external folders that hold the external URI exist as URIs in the group.
   */
  public static void ensureFolderExternalURIsExist(Database db, URI uri, Group group) throws DatabaseException {
    String path = uri.getPath();
    for (int i = path.lastIndexOf('/', path.length() - 2); i > 0; i = path.lastIndexOf('/', i - 1)) {
      String folderPath = path.substring(0, i + 1);
      URI folder = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), folderPath);
      if (folder == null) {
        folder = URI.create(db);
        folder.setScheme(uri.getScheme());
        folder.setHost(uri.getHost());
        folder.setPort(uri.getPort());
        folder.setPath(folderPath);
        folder.setType("folder");
        folder.setExternal(Boolean.TRUE);
        folder.setDateCreated(new Date());
        folder = folder.insert(db);
      }
      if (DatabaseQuery.getGroupForURI(db, group.getId(), folder.getId()) == null) {
        GroupForURI gfu = GroupForURI.create(db);
        gfu.setGroup(group);
        gfu.setURI(folder);
        gfu.setCreated(new Date());
        gfu.insert(db);
      }
    }
  }

  // Finding URIs
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the URI at the URL, or <code>null</code>.
   */
  public static URI getURIByURL(Database db, URL url) throws DatabaseException {
    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    return DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), port, url.getPath());
  }

  /**
   * @return the URI of the locator.
   */
  public static URI getURIByLocator(Database db, Locator locator) {
    return locator.getURI();
  }

  /**
   * Creates a URI, assigned to the group URIs that hold its path.
   *
   * @param baseline    The batch that change notifications are part of (may be <code>null</code>).
   * @param notify      Whether the listeners of changes are told of the new URI.
   *
   * @return the new URI.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, String baseline,
      String scheme, String host, Integer port, String path, String behavior, String description,
      String userTitle, String type, boolean notify) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, baseline, scheme, host, port, path,
        behavior, description, userTitle, type, null, notify);
  }

  /**
   * Creates a URI with its labels, assigned to the group URIs that hold its path.
   *
   * @return the new URI, or <code>null</code> if the host is unknown.
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db, String baseline,
      String scheme, String host, Integer port, String path, String behavior, String description,
      String userTitle, String type, String[] labels, boolean notify) throws DatabaseException {
    Host h = DatabaseQuery.getHostByName(db, host);
    if (h == null) return null;
    URI uri = URI.create(db);
    uri.setScheme(scheme);
    uri.setHost(h);
    uri.setPort(port);
    uri.setPath(path);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(userTitle);
    uri.setType(type);
    uri.setExternal(Boolean.FALSE);
    if (labels != null && labels.length > 0) uri.setLabels(String.join(",", labels));
    Date now = new Date();
    uri.setDateCreated(now);
    uri.setLastModified(now);
    File file = new File(getRealPath(path));
    if (file.isFile()) uri.setSize(file.length());
    uri = uri.insert(db);
    Collection<Group> groups = new ArrayList<>();
    for (GroupURI guri : matchGroupURIs(db, scheme, host, port, path)) {
      uri.addGroupURIs(guri);
      groups.addAll(guri.getGroupsCol());
    }
    if (notify) ChangesManager.getInstance().createURI(db, baseline, uri, groups);
    return uri;
  }

  /**
   * Deletes the URI with its locators and the links to its groups. Its file stays.
   */
  public static void deleteURI(Database db, URI uri) throws DatabaseException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    for (GroupForURI gfu : DatabaseQuery.getGroupForURIs(db, uri.getId(), groups.stream().map(Group::getName).toList())) {
      gfu.delete(db);
    }
    for (Locator loc : new ArrayList<>(uri.getLocatorsCol())) {
      LocatorRule.deleteLocator(db, uri, loc);
    }
    List<GroupURI> guris = new ArrayList<>();
    uri.getGroupURIs().forEachRemaining(guris::add);
    for (GroupURI guri : guris) {
      groups.addAll(guri.getGroupsCol());
      uri.removeGroupURIs(guri);
    }
    ChangesManager.getInstance().deleteURI(db, null, uri, groups);
    uri.delete(db);
  }

  // Groups
  // ----------------------------------------------------------------------------------------------

  /**
   * A group URI holds a path when their paths are equal, when it ends with "/*" and the path is
   * its folder or inside it, or when it ends with "/%" or "/" and the path is right inside it.
   *
   * @return the group URIs of the scheme, host and port that hold the path.
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String scheme, String host, Integer port, String path)
      throws DatabaseException {
    Collection<GroupURI> matches = new ArrayList<>();
    String p = path.toLowerCase();
    for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme, host, port, "")) {
      String gpath = guri.getPath().toLowerCase();
      String folder = GroupURIs.truncatePath(gpath);
      boolean match = gpath.equals(p);
      if (gpath.endsWith("/*")) {
        match |= p.equals(folder) || p.startsWith(folder + '/');
      } else if (gpath.endsWith("/%") || gpath.endsWith("/")) {
        match |= p.startsWith(folder + '/') && p.indexOf('/', folder.length() + 1) == -1;
      }
      if (match) matches.add(guri);
    }
    return matches;
  }

  /**
   * The default group of a URI is the group whose default folder (sitePrefix/name/*, dashes in the
   * name giving sub-folders) holds it; the deepest one wins.
   *
   * @return the default group of the URI or <code>null</code>.
   */
  public static Group getDefaultGroupForURI(URI uri) {
    if (uri == null || URIs.isExternal(uri) || uri.getHost() == null) return null;
    try (Database db = Database.open()) {
      return defaultGroupOf(db, uri);
    } catch (DatabaseException ex) {
      LOGGER.warn("Unable to find the default group of URI {}", uri.getId(), ex);
      return null;
    }
  }

  private static Group defaultGroupOf(Database db, URI uri) throws DatabaseException {
    if (uri == null || URIs.isExternal(uri) || uri.getHost() == null) return null;
    Group found = null;
    for (GroupURI guri : matchGroupURIs(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath())) {
      for (Group g : guri.getGroupsCol()) {
        if (GroupURIRule.isDefaultGroupURI(guri, g) && (found == null || found.getName().length() < g.getName().length())) {
          found = g;
        }
      }
    }
    return found;
  }

  /**
   * @return the default group of the URI with the ID or <code>null</code>.
   */
  public static Group getDefaultGroupForURI(Database db, Long uriid) throws DatabaseException {
    return defaultGroupOf(db, DatabaseQuery.getURIById(db, uriid));
  }

  /**
   * @return the default group of the URI, else the first group that it belongs to.
   */
  public static Group getGroupForURI(Database db, Long uriid) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, uriid);
    Group group = defaultGroupOf(db, uri);
    if (group == null && uri != null) {
      Collection<Group> groups = groupsOf(db, uri);
      group = groups.isEmpty() ? null : groups.iterator().next();
    }
    return group;
  }

  /**
   * @return whether the group is the default group of the URI.
   */
  public static boolean isDefaultGroup(URI uri, Group group) {
    Group def = getDefaultGroupForURI(uri);
    return def != null && group != null && def.getName().equals(group.getName());
  }

  /**
   * @return whether the URI belongs to the group, directly or through one of its group URIs.
   */
  public static boolean belongsToGroup(Database db, Long uriid, String groupName) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, uriid);
    return uri != null && groupsOf(db, uri).stream().anyMatch(g -> g.getName().equals(groupName));
  }

  private static Collection<Group> groupsOf(Database db, URI uri) throws DatabaseException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    for (Iterator<GroupURI> i = uri.getGroupURIs(); i.hasNext();) {
      for (Group g : i.next().getGroupsCol()) if (!groups.contains(g)) groups.add(g);
    }
    return groups;
  }

  /**
   * Writes how the URI is shared, listing only the groups that the user sees.
   */
  public static void addSharingDetails(Long uriid, UserDetails userdetails, Database db, XMLWriter xml)
      throws IOException {
    Collection<GroupForURI> gfus;
    long total;
    try {
      gfus = DatabaseQuery.getGroupForURIs(db, uriid, userdetails.flags().keySet());
      total = DatabaseQuery.getGroupForURICount(db, uriid);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load the sharing details of URI {}", uriid, ex);
      return;
    }
    xml.openElement("sharing", true);
    xml.attribute("status", total > 1 ? "shared" : "private");
    if (total > gfus.size()) xml.attribute("hidden", total - gfus.size());
    for (GroupForURI gfu : gfus) {
      xml.openElement("group", false);
      xml.attribute("id", gfu.getGroup().getId());
      xml.attribute("name", gfu.getGroup().getName());
      if (gfu.getTitle() != null) xml.attribute("title", gfu.getTitle());
      xml.closeElement();
    }
    xml.closeElement();
  }


  // XLinks of the URI
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates the history XLink of the URI, made now.
   */
  public static XLink addURIHistoryXLink(URI uri, Member author, Database db) throws DatabaseException {
    return addURIHistoryXLink(uri, author, new Date(), "creation", null, db);
  }

  /**
   * Creates the history XLink of the URI, which other XLinks of the URI (publications) hang from.
   *
   * @param action      What happened to the URI (e.g. "creation").
   * @param description An optional text kept as the content of the XLink.
   */
  public static XLink addURIHistoryXLink(URI uri, Member author, Date date, String action, String description,
      Database db) throws DatabaseException {
    if (uri == null) return null;
    XLink xl = XLink.create(db);
    xl.setContentRole("History");
    xl.setContentTitle(action);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setMember(author);
    xl.setDate(date);
    if (description != null) {
      Content content = Content.create(db);
      content.setType("text/plain");
      content.setData(description);
      xl.addContents(content);
    }
    xl = xl.insert(db);
    uri.setXLink(xl);
    return xl;
  }

  /**
   * @param id The ID of the version XLink, or 0 for the original version.
   *
   * @return the version XLink of the URI with the ID, else the history XLink of the URI.
   */
  public static XLink getURIXLink(URI uri, Long id, Database db) {
    if (id != null && id != 0L) {
      for (XLink xl : xlinksOf(uri)) {
        if (id.equals(xl.getId())) return xl;
      }
    }
    return uri.getXLink();
  }

  /**
   * @return the first workflow XLink on the URI itself, which the others reply to.
   */
  public static XLink getRootWorkflowForURI(Database db, URI uri) {
    for (XLink xl : xlinksOf(uri)) {
      if ("Workflow".equals(xl.getContentRole()) && !xl.getReplyTos().hasNext()) return xl;
    }
    return null;
  }

  /**
   * @return the workflow XLinks of the URI in the group, oldest first.
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, String groupName) throws QueryFailedException {
    return workflows(getRootWorkflowForURI(db, uri), groupName);
  }

  /**
   * @return the last workflow XLink in the group of the thread that starts at the root.
   */
  public static XLink getLatestWorkflowForURI(Database db, XLink root, String groupName) {
    List<XLink> workflows = workflows(root, groupName);
    return workflows.isEmpty() ? null : workflows.get(workflows.size() - 1);
  }

  private static List<XLink> workflows(XLink root, String groupName) {
    List<XLink> workflows = new ArrayList<>();
    if (root == null) return workflows;
    List<XLink> thread = new ArrayList<>();
    thread.add(root);
    thread.addAll(root.getRepliesCol());
    for (XLink xl : thread) {
      if ("Workflow".equals(xl.getContentRole()) && inGroup(xl, groupName)) workflows.add(xl);
    }
    workflows.sort(Comparator.comparing(XLink::getId));
    return workflows;
  }

  /**
   * @return the version XLinks of the URI in the group, oldest first.
   */
  public static Collection<XLink> getReleasesForURI(Database db, URI uri, String groupName) throws QueryFailedException {
    return getReleasesForURI(db, uri, groupName, null);
  }

  /**
   * @param publication When not <code>null</code>, only the versions made for that publication
   *                    (attached to it) or for none are returned.
   *
   * @return the version XLinks of the URI in the group, oldest first.
   */
  public static Collection<XLink> getReleasesForURI(Database db, URI uri, String groupName, XLink publication)
      throws QueryFailedException {
    List<XLink> releases = new ArrayList<>();
    for (XLink xl : xlinksOf(uri)) {
      if (!"Documentation-Version".equals(xl.getContentRole()) || !inGroup(xl, groupName)) continue;
      if (publication != null && !xl.getAttached().isEmpty()
          && xl.getAttached().stream().noneMatch(a -> a.getAttachedXLink() == publication)) continue;
      releases.add(xl);
    }
    releases.sort(Comparator.comparing(XLink::getId));
    return releases;
  }

  /** The XLinks on the locators of the URI. */
  private static List<XLink> xlinksOf(URI uri) {
    List<XLink> xlinks = new ArrayList<>();
    for (Locator loc : uri.getLocatorsCol()) {
      for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) {
        XLink xl = i.next().getXLink();
        if (xl != null && !xlinks.contains(xl)) xlinks.add(xl);
      }
    }
    return xlinks;
  }

  private static boolean inGroup(XLink xl, String groupName) {
    return groupName == null || xl.getGroupsForXLinkCol().stream()
        .anyMatch(g -> g.getGroup() != null && groupName.equals(g.getGroup().getName()));
  }

  private static String decode(String path) {
    return path == null ? "" : URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

}
