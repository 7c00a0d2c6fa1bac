/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Authenticator extends Persistent<Authenticator> {
  public static Authenticator create(Database db) { return new Authenticator(); }
  public String getType() { return g("type"); }
  public void setType(String x) { s("type", x); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public String getPublicId() { return g("publicId"); }
  public void setPublicId(String x) { s("publicId", x); }
  public Date getLastUsed() { return g("lastUsed"); }
  public void setLastUsed(Date x) { s("lastUsed", x); }
  public Member getMember() { return g("member"); }
  public void setMember(Member x) { s("member", x); }
  public Boolean getVerified() { return g("verified"); }
  public void setVerified(Boolean x) { s("verified", x); }
  public String getSecret() { return g("secret"); }
  public void setSecret(String x) { s("secret", x); }
  public String getPhone() { return g("phone"); }
  public void setPhone(String x) { s("phone", x); }
}
