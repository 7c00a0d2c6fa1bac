/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Webhook extends Persistent<Webhook> {
  public static Webhook create(Database db) { return new Webhook(); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public String getURL() { return g("URL"); }
  public void setURL(String x) { s("URL", x); }
  public String getEvents() { return g("events"); }
  public void setEvents(String x) { s("events", x); }
  public String getGroups() { return g("groups"); }
  public void setGroups(String x) { s("groups", x); }
  public String getProjects() { return g("projects"); }
  public void setProjects(String x) { s("projects", x); }
  public Object getFormat() { return g("format"); }
  public void setFormat(Object x) { s("format", x); }
  public Object getObject() { return g("object"); }
  public void setObject(Object x) { s("object", x); }
  public Object getStatus() { return g("status"); }
  public void setStatus(Object x) { s("status", x); }
  public Boolean getInsecureSSL() { return g("insecureSSL"); }
  public void setInsecureSSL(Boolean x) { s("insecureSSL", x); }
  public Boolean getServer() { return g("server"); }
  public void setServer(Boolean x) { s("server", x); }
  public Date getDateCreated() { return g("dateCreated"); }
  public void setDateCreated(Date x) { s("dateCreated", x); }
  public Date getDateModified() { return g("dateModified"); }
  public void setDateModified(Date x) { s("dateModified", x); }
  public com.obvavik.db.oauth.Client getClient() { return g("client"); }
  public void setClient(com.obvavik.db.oauth.Client x) { s("client", x); }
}
