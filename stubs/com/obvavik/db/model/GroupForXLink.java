/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class GroupForXLink extends Persistent<GroupForXLink> {
  public static GroupForXLink create(Database db) { return new GroupForXLink(); }
  public Group getGroup() { return g("group"); }
  public void setGroup(Group x) { s("group", x); }
  public XLink getXlink() { return g("xlink"); }
}
