/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Member extends Persistent<Member> {
  public static Member create(Database db) { return new Member(); }
  public String getUsername() { return g("username"); }
  public void setUsername(String x) { s("username", x); }
  public String getEmail() { return g("email"); }
  public void setEmail(String x) { s("email", x); }
  public String getPassword() { return g("password"); }
  public void setPassword(String x) { s("password", x); }
  public String getFirstName() { return g("firstName"); }
  public void setFirstName(String x) { s("firstName", x); }
  public String getSurname() { return g("surname"); }
  public void setSurname(String x) { s("surname", x); }
  public String getExternalUserId() { return g("externalUserId"); }
  public void setExternalUserId(String x) { s("externalUserId", x); }
  public String getSubmitPref() { return g("submitPref"); }
  public void setSubmitPref(String x) { s("submitPref", x); }
  public Date getCreated() { return g("created"); }
  public void setCreated(Date x) { s("created", x); }
  public Date getActivated() { return g("activated"); }
  public void setActivated(Date x) { s("activated", x); }
  public Date getLastLogin() { return g("lastLogin"); }
  public void setLastLogin(Date x) { s("lastLogin", x); }
  public Date getLastPasswordChange() { return g("lastPasswordChange"); }
  public void setLastPasswordChange(Date x) { s("lastPasswordChange", x); }
  public Integer getBadLogins() { return g("badLogins"); }
  public void setBadLogins(Integer x) { s("badLogins", x); }

  public Iterator<MemberForGroup> getGroupsForMember(Object p) { return this.<MemberForGroup>col("groupsForMember", p).iterator(); }
  public Collection<MemberForGroup> getGroupsForMemberCol(Object p) { return col("groupsForMember", p); }
}
