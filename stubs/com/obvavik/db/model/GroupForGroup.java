/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class GroupForGroup extends Persistent<GroupForGroup> {
  public static GroupForGroup create(Database db) { return new GroupForGroup(); }
  public Group getGroup() { return g("group"); }
  public Group getMemberGroup() { return g("memberGroup"); }
  public void setMemberGroup(Group x) { s("memberGroup", x); }
  public Boolean getListed() { return g("listed"); }
  public void setListed(Boolean x) { s("listed", x); }
  public String getNotification() { return g("notification"); }
  public void setNotification(String x) { s("notification", x); }
  public String getRoleFlags() { return g("roleFlags"); }
  public void setRoleFlags(String x) { s("roleFlags", x); }
}
