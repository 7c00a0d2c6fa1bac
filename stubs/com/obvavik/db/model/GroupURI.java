/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class GroupURI extends Persistent<GroupURI> {
  public static GroupURI create(Database db) { return new GroupURI(); }
  public String getScheme() { return g("scheme"); }
  public void setScheme(String x) { s("scheme", x); }
  public Host getHost() { return g("host"); }
  public void setHost(Host x) { s("host", x); }
  public Integer getPort() { return g("port"); }
  public void setPort(Integer x) { s("port", x); }
  public String getPath() { return g("path"); }
  public void setPath(String x) { s("path", x); }
  public Boolean getExternal() { return g("external"); }
  public void setExternal(Boolean x) { s("external", x); }

  public void addGroups(GroupURIForGroup x) { add("groupsForGroupURI", x, "groupURI"); }
  public Iterator<Group> getGroups() { return getGroupsCol().iterator(); }
  public Collection<GroupURIForGroup> getGroupsForGroupURICol() { return col("groupsForGroupURI", null); }
  public Collection<Group> getGroupsCol() { return this.<GroupURIForGroup>col("groupsForGroupURI", null).stream().map(GroupURIForGroup::getGroup).toList(); }
  /** Removes the links between this group URI and the given group. */
  public void removeGroups(Group grp) {
    for (GroupURIForGroup x : this.<GroupURIForGroup>col("groupsForGroupURI", null)) if (x.getGroup() == grp) x.unlink();
  }
}
