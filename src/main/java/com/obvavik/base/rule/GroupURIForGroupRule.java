package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Some useful methods for the links between group URIs and groups.
 */
public final class GroupURIForGroupRule {

  private GroupURIForGroupRule() {}

  /**
   * @param db       The database.
   * @param url      The URL of a document or a folder.
   * @param isFolder Whether the URL is a folder: a folder also matches the group URIs of its
   *                 content (path/*).
   *
   * @return the links to groups of the group URIs that hold the URL.
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsForURL(Database db, URL url, boolean isFolder)
      throws DatabaseException {
    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    String path = url.getPath();
    if (isFolder && path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
    Collection<GroupURIForGroup> links = new ArrayList<>();
    for (GroupURI guri : URIRule.matchGroupURIs(db, url.getProtocol(), url.getHost(), port, path)) {
      for (GroupURIForGroup link : guri.getGroupsForGroupURICol()) {
        links.add(link);
      }
    }
    return links;
  }

  /**
   * @return the group whose default group URI is among the links (the deepest one), or
   *         <code>null</code>.
   */
  public static Group getDefaultGroupForGroupURIs(Collection<GroupURIForGroup> links) {
    Group found = null;
    if (links == null) return null;
    for (GroupURIForGroup link : links) {
      Group g = link.getGroup();
      if (g != null && GroupURIRule.isDefaultGroupURI(link.getGroupURI(), g)
          && (found == null || found.getName().length() < g.getName().length())) {
        found = g;
      }
    }
    return found;
  }

}
