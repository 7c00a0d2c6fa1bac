/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.oauth;

import com.obvavik.db.*;
import com.obvavik.db.model.*;
import java.io.IOException;
import java.time.Duration;
import org.obvavik.xmlwriter.XMLWriter;
import java.util.*;
import java.util.concurrent.TimeUnit;

public class PersistentToken extends Persistent<PersistentToken> {
  public static PersistentToken create(Database db) { return new PersistentToken(); }
  public String getActualToken() { return g("actualToken"); }
  public void setActualToken(String x) { s("actualToken", x); }
  public Client getClient() { return g("client"); }
  public void setClient(Client x) { s("client", x); }
  public String getData() { return g("data"); }
  public void setData(String x) { s("data", x); }
  public Date getExpires() { return g("expires"); }
  public void setExpires(Date x) { s("expires", x); }
  public Date getIssuedAt() { return g("issuedAt"); }
  public void setIssuedAt(Date x) { s("issuedAt", x); }
  public Member getMember() { return g("member"); }
  public void setMember(Member x) { s("member", x); }
  public String getScope() { return g("scope"); }
  public void setScope(String x) { s("scope", x); }
  public String getPurpose() { return g("purpose"); }
  public void setPurpose(String x) { s("purpose", x); }
  public String getUserAgent() { return g("userAgent"); }
  public void setUserAgent(String x) { s("userAgent", x); }

  /** What a token is for. */
  public enum Purpose { REMEMBER_ME, RESET_PASSWORD, CHANGE_EMAIL, remember_me, reset_password, change_email, activate_member }

  /** Issues and stores a new random token of the member, valid for the given time (or without end). */
  public static PersistentToken issuePSToken(Database db, Member member, Purpose purpose, String userAgent, Duration validity) {
    byte[] b = new byte[24]; RANDOM.nextBytes(b);
    PersistentToken t = new PersistentToken();
    Date now = new Date();
    t.setActualToken(Base64.getUrlEncoder().withoutPadding().encodeToString(b));
    t.setMember(member); t.setPurpose(purpose.name().toLowerCase()); t.setUserAgent(userAgent); t.setIssuedAt(now);
    if (validity != null) t.setExpires(new Date(now.getTime() + validity.toMillis()));
    return t.insert(db);
  }
  private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
  /** Writes the token's own values as attributes of the element just opened; the token's value only when asked. */
  public void toXMLAttributes(XMLWriter xml, boolean includeToken) throws IOException {
    if (getId() != null) xml.attribute("id", getId());
    if (includeToken && getActualToken() != null) xml.attribute("token", getActualToken());
    if (getScope() != null) xml.attribute("scope", getScope());
    if (getIssuedAt() != null) xml.attribute("issued", getIssuedAt().toInstant().toString());
    if (getExpires() != null) xml.attribute("expires", getExpires().toInstant().toString());
    xml.attribute("expired", String.valueOf(hasExpired()));
  }
  public boolean hasPurpose(Purpose p) { return p.name().equalsIgnoreCase(getPurpose()); }
  public boolean hasExpired() { return getExpires() != null && !getExpires().after(new Date()); }
  /** The lifetime of the token from its issue. */
  public long maxAge(TimeUnit unit) { return getExpires() == null || getIssuedAt() == null ? -1 : unit.convert(getExpires().getTime() - getIssuedAt().getTime(), TimeUnit.MILLISECONDS); }
}
