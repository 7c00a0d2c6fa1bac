/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class URI extends Persistent<URI> {
  public static URI create(Database db) { return new URI(); }
  public String getScheme() { return g("scheme"); }
  public void setScheme(String x) { s("scheme", x); }
  public Host getHost() { return g("host"); }
  public void setHost(Host x) { s("host", x); }
  public Integer getPort() { return g("port"); }
  public void setPort(Integer x) { s("port", x); }
  public String getPath() { return g("path"); }
  public void setPath(String x) { s("path", x); }
  public String getDescription() { return g("description"); }
  public void setDescription(String x) { s("description", x); }
  public String getDocID() { return g("docID"); }
  public void setDocID(String x) { s("docID", x); }
  public Boolean getExternal() { return g("external"); }
  public void setExternal(Boolean x) { s("external", x); }
  public String getLabels() { return g("labels"); }
  public void setLabels(String x) { s("labels", x); }
  public Date getLastModified() { return g("lastModified"); }
  public void setLastModified(Date x) { s("lastModified", x); }
  public Date getDateCreated() { return g("dateCreated"); }
  public void setDateCreated(Date x) { s("dateCreated", x); }
  public Long getSize() { return g("size"); }
  public void setSize(Long x) { s("size", x); }
  public String getType() { return g("type"); }
  public void setType(String x) { s("type", x); }
  public String getUserTitle() { return g("userTitle"); }
  public void setUserTitle(String x) { s("userTitle", x); }
  public String getBehavior() { return g("behavior"); }
  public void setBehavior(String x) { s("behavior", x); }
  public XLink getXLink() { return g("XLink"); }
  public void setXLink(XLink x) { s("XLink", x); }

  /** The path with its %-escapes decoded. */
  public String getDecodedPath() {
    String p = getPath();
    return p == null ? null : java.net.URLDecoder.decode(p.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
  }
  /** The title given by a user or else the last part of the decoded path. */
  public String getDisplayTitle() {
    if (getUserTitle() != null) return getUserTitle();
    String p = getDecodedPath();
    return p == null ? null : p.substring(p.lastIndexOf('/', p.length() - 2) + 1);
  }
  public void addLocators(Locator x) { add("locators", x, "URI"); }
  public void removeLocators(Locator x) { remove("locators", x, "URI"); }
  public Iterator<Locator> getLocators() { return it("locators"); }
  public Iterator<Locator> getLocators(Object p) { return this.<Locator>col("locators", p).iterator(); }
  public Collection<Locator> getLocatorsCol() { return col("locators"); }
  public void addGroupURIs(GroupURI x) { add("groupURIs", x, null); }
  public void removeGroupURIs(GroupURI x) { remove("groupURIs", x, null); }
  public Iterator<GroupURI> getGroupURIs() { return it("groupURIs"); }
}
