/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class MemberForGroup extends Persistent<MemberForGroup> {
  public static MemberForGroup create(Database db) { return new MemberForGroup(); }
  public MemberForGroupStatus getStatus() { return g("status"); }
  public void setStatus(MemberForGroupStatus x) { s("status", x); }
  public Date getCreated() { return g("created"); }
  public void setCreated(Date x) { s("created", x); }
  public Boolean getListed() { return g("listed"); }
  public void setListed(Boolean x) { s("listed", x); }
  public String getNotification() { return g("notification"); }
  public void setNotification(String x) { s("notification", x); }
  public Boolean getEditor() { return g("editor"); }
  public void setEditor(Boolean x) { s("editor", x); }
  public String getEditorFlags() { return g("editorFlags"); }
  public void setEditorFlags(String x) { s("editorFlags", x); }
  public MemberGroupDetails getMemberGroupDetails() { return g("memberGroupDetails"); }
  public void setMemberGroupDetails(MemberGroupDetails x) { s("memberGroupDetails", x); }
  public Group getGroup() { return g("group"); }

  public Member getMember() { return g("member"); }
  public void setMember(Member x) { one("member", x, "groupsForMember"); }
}
