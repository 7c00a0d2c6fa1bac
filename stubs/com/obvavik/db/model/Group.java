/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Group extends Persistent<Group> {
  public static Group create(Database db) { return new Group(); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public String getTitle() { return g("title"); }
  public void setTitle(String x) { s("title", x); }
  public String getDescription() { return g("description"); }
  public void setDescription(String x) { s("description", x); }
  public String getFlags() { return g("flags"); }
  public void setFlags(String x) { s("flags", x); }
  public String getControlGroupName() { return g("controlGroupName"); }
  public void setControlGroupName(String x) { s("controlGroupName", x); }
  public String getOwner() { return g("owner"); }
  public void setOwner(String x) { s("owner", x); }
  public String getOwnerDirectory() { return g("ownerDirectory"); }
  public void setOwnerDirectory(String x) { s("ownerDirectory", x); }
  public String getHomeURL() { return g("homeURL"); }
  public void setHomeURL(String x) { s("homeURL", x); }
  public String getMessage() { return g("message"); }
  public void setMessage(String x) { s("message", x); }
  public Integer getIndexVersion() { return g("indexVersion"); }
  public void setIndexVersion(Integer x) { s("indexVersion", x); }
  public String getDetailsForm() { return g("detailsForm"); }
  public void setDetailsForm(String x) { s("detailsForm", x); }
  public Locator getDefaultLocator() { return g("defaultLocator"); }
  public void setDefaultLocator(Locator x) { s("defaultLocator", x); }

  public boolean hasFlag(char c) { return getFlags() != null && getFlags().indexOf(c) >= 0; }
  public void addGroupURIs(GroupURIForGroup x) { add("groupURIsForGroup", x, "group"); }
  public Iterator<GroupURI> getGroupURIs() { return this.<GroupURIForGroup>col("groupURIsForGroup", null).stream().map(GroupURIForGroup::getGroupURI).iterator(); }
  /** Removes the links between this group and the given group URI. */
  public void removeGroupURIs(GroupURI guri) {
    for (GroupURIForGroup x : this.<GroupURIForGroup>col("groupURIsForGroup", null)) if (x.getGroupURI() == guri) x.unlink();
  }
  public void addMembersForGroup(MemberForGroup x) { add("membersForGroup", x, "group"); }
  public Collection<MemberForGroup> getMembersForGroupCol() { return col("membersForGroup"); }
  public Collection<MemberForGroup> getMembersForGroupCol(Object p) { return col("membersForGroup", p); }
  /** The groups that are members of this group. */
  public Collection<GroupForGroup> getMemberGroups() { return col("memberGroups"); }
  public void addMemberGroups(GroupForGroup x) { add("memberGroups", x, "group"); }
}
