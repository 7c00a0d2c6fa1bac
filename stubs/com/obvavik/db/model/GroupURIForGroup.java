/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class GroupURIForGroup extends Persistent<GroupURIForGroup> {
  public static GroupURIForGroup create(Database db) { return new GroupURIForGroup(); }
  public Boolean getEditURIs() { return g("editURIs"); }
  public void setEditURIs(Boolean x) { s("editURIs", x); }

  public Group getGroup() { return g("group"); }
  public void setGroup(Group x) { one("group", x, "groupURIsForGroup"); }
  public GroupURI getGroupURI() { return g("groupURI"); }
  public void setGroupURI(GroupURI x) { one("groupURI", x, "groupsForGroupURI"); }
  void unlink() { setGroup(null); setGroupURI(null); delete(null); }
}
