/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.oauth;

import com.obvavik.db.*;
import com.obvavik.db.model.*;
import java.io.IOException;
import java.util.*;
import org.obvavik.xmlwriter.XMLWriter;
import java.util.concurrent.TimeUnit;

public class Client extends Persistent<Client> {
  public static Client create(Database db) { return new Client(); }
  public String getIdentifier() { return g("identifier"); }
  public void setIdentifier(String x) { s("identifier", x); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public String getAppName() { return g("appName"); }
  public void setAppName(String x) { s("appName", x); }
  public String getDescription() { return g("description"); }
  public void setDescription(String x) { s("description", x); }
  public String getClientURI() { return g("clientURI"); }
  public void setClientURI(String x) { s("clientURI", x); }
  public String getRedirectURI() { return g("redirectURI"); }
  public void setRedirectURI(String x) { s("redirectURI", x); }
  public String getGrantType() { return g("grantType"); }
  public void setGrantType(String x) { s("grantType", x); }
  public String getScope() { return g("scope"); }
  public void setScope(String x) { s("scope", x); }
  public String getWebhookSecret() { return g("webhookSecret"); }
  public void setWebhookSecret(String x) { s("webhookSecret", x); }
  public Boolean getConfidential() { return g("confidential"); }
  public void setConfidential(Boolean x) { s("confidential", x); }
  public Boolean getRequiresConsent() { return g("requiresConsent"); }
  public void setRequiresConsent(Boolean x) { s("requiresConsent", x); }
  public Date getDateCreated() { return g("dateCreated"); }
  public void setDateCreated(Date x) { s("dateCreated", x); }
  public Date getDateModified() { return g("dateModified"); }
  public void setDateModified(Date x) { s("dateModified", x); }
  public Date getDateLastToken() { return g("dateLastToken"); }
  public void setDateLastToken(Date x) { s("dateLastToken", x); }
  public Member getMember() { return g("member"); }
  public void setMember(Member x) { s("member", x); }
  public Long getAccessTokenMaxAge() { return g("accessTokenMaxAge"); }
  public void setAccessTokenMaxAge(Long x) { s("accessTokenMaxAge", x); }
  public Long getRefreshTokenMaxAge() { return g("refreshTokenMaxAge"); }
  public void setRefreshTokenMaxAge(Long x) { s("refreshTokenMaxAge", x); }

  /** Writes the client's own values as attributes of the element just opened. */
  public void toXMLAttributes(XMLWriter xml) throws IOException {
    if (getId() != null) xml.attribute("id", getId());
    xml.attribute("identifier", getIdentifier());
    for (String[] a : new String[][] {{"name", getName()}, {"app", getAppName()}, {"description", getDescription()}, {"client-uri", getClientURI()},
        {"redirect-uri", getRedirectURI()}, {"grant-type", getGrantType()}, {"scope", getScope()}}) if (a[1] != null) xml.attribute(a[0], a[1]);
    xml.attribute("confidential", String.valueOf(isConfidential()));
    xml.attribute("requires-consent", String.valueOf(b("requiresConsent")));
  }
  public boolean isConfidential() { return b("confidential"); }
  public Set<String> getScopes() { Set<String> s = new LinkedHashSet<>(); for (Scope x : Scope.fromDelimitedString(getScope())) s.add(x.name()); return s; }
  /** The lifetime of its access tokens (kept in seconds). */
  public long getAccessTokenMaxAge(TimeUnit unit) { Long s = getAccessTokenMaxAge(); return s == null ? 0 : unit.convert(s, TimeUnit.SECONDS); }
  public long getRefreshTokenMaxAge(TimeUnit unit) { Long s = getRefreshTokenMaxAge(); return s == null ? 0 : unit.convert(s, TimeUnit.SECONDS); }
}
