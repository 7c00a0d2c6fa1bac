/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import com.obvavik.db.util.ObjectProperties;
import java.util.*;

public class XLink extends Persistent<XLink> {
  public static XLink create(Database db) { return new XLink(); }
  public String getType() { return g("type"); }
  public void setType(String x) { s("type", x); }
  public String getContentRole() { return g("contentRole"); }
  public void setContentRole(String x) { s("contentRole", x); }
  public String getContentTitle() { return g("contentTitle"); }
  public void setContentTitle(String x) { s("contentTitle", x); }
  public Boolean getAccepted() { return g("accepted"); }
  public void setAccepted(Boolean x) { s("accepted", x); }
  /** Not set is false, as the column's default. */
  public Boolean getAuthorOnly() { return b("authorOnly"); }
  public void setAuthorOnly(Boolean x) { s("authorOnly", x); }
  public Boolean getModeratorOnly() { return g("moderatorOnly"); }
  public void setModeratorOnly(Boolean x) { s("moderatorOnly", x); }
  public String getActuateDefault() { return g("actuateDefault"); }
  public void setActuateDefault(String x) { s("actuateDefault", x); }
  public String getShowDefault() { return g("showDefault"); }
  public void setShowDefault(String x) { s("showDefault", x); }
  public Date getDate() { return g("date"); }
  public void setDate(Date x) { s("date", x); }
  public Date getDueDate() { return g("dueDate"); }
  public void setDueDate(Date x) { s("dueDate", x); }
  public Date getAssignedDate() { return g("assignedDate"); }
  public void setAssignedDate(Date x) { s("assignedDate", x); }
  public Member getAssignedTo() { return g("assignedTo"); }
  public void setAssignedTo(Member x) { s("assignedTo", x); }
  public String getAuthorEmail() { return g("authorEmail"); }
  public void setAuthorEmail(String x) { s("authorEmail", x); }
  public String getAuthorName() { return g("authorName"); }
  public void setAuthorName(String x) { s("authorName", x); }
  public String getExternalUserId() { return g("externalUserId"); }
  public void setExternalUserId(String x) { s("externalUserId", x); }
  public Member getMember() { return g("member"); }
  public void setMember(Member x) { s("member", x); }
  public Member getModifiedBy() { return g("modifiedBy"); }
  public void setModifiedBy(Member x) { s("modifiedBy", x); }
  public Date getModifiedDate() { return g("modifiedDate"); }
  public void setModifiedDate(Date x) { s("modifiedDate", x); }
  public String getPriority() { return g("priority"); }
  public void setPriority(String x) { s("priority", x); }
  public String getProperties() { return g("properties"); }
  public void setProperties(String x) { s("properties", x); }
  public String getStatus() { return g("status"); }
  public void setStatus(String x) { s("status", x); }
  public Member getStatusChangedBy() { return g("statusChangedBy"); }
  public void setStatusChangedBy(Member x) { s("statusChangedBy", x); }
  public Date getStatusChangedDate() { return g("statusChangedDate"); }
  public void setStatusChangedDate(Date x) { s("statusChangedDate", x); }

  /** The labels, comma-separated; kept in the properties as one "label" a label, where the comment printers read them. */
  public String getLabels() { List<String> l = ObjectProperties.toMap(getProperties()).get("label"); return l == null ? null : String.join(",", l); }
  public void setLabels(String x) { ObjectProperties.setXLinkProperty(this, "label", x == null ? null : Arrays.stream(x.split(",")).map(String::trim).filter(l -> !l.isEmpty()).toList()); }
  public void setAccepted(boolean x) { s("accepted", x); }
  public void setModeratorOnly(boolean x) { s("moderatorOnly", x); }
  public boolean isAccepted() { return b("accepted"); }
  public boolean isAuthorOnly() { return b("authorOnly"); }
  public void addReplies(XLink x) { add("replies", x, null); if (!x.l("replyTos").contains(this)) x.l("replyTos").add(this); }
  public void removeReplies(XLink x) { remove("replies", x, null); x.l("replyTos").remove(this); }
  public Iterator<XLink> getReplies() { return it("replies"); }
  public Collection<XLink> getRepliesCol() { return col("replies"); }
  public Iterator<XLink> getReplyTos() { return it("replyTos"); }
  public void addContents(Content x) { add("contents", x, "xlink"); }
  public void removeContents(Content x) { remove("contents", x, "xlink"); }
  public Iterator<Content> getContents() { return it("contents"); }
  public Iterator<Content> getContents(Object p) { return this.<Content>col("contents", p).iterator(); }
  public Collection<Content> getContentsCol() { return col("contents"); }
  public void addGroupsForXLink(GroupForXLink x) { add("groupsForXLink", x, "xlink"); }
  public void removeGroupsForXLink(GroupForXLink x) { remove("groupsForXLink", x, "xlink"); }
  public Iterator<GroupForXLink> getGroupsForXLink() { return it("groupsForXLink"); }
  public Iterator<GroupForXLink> getGroupsForXLink(Object p) { return this.<GroupForXLink>col("groupsForXLink", p).iterator(); }
  public Collection<GroupForXLink> getGroupsForXLinkCol() { return col("groupsForXLink"); }
  public void addLocatorsForXLink(LocatorForXLink x) { add("locatorsForXLink", x, "xlink"); }
  public void removeLocatorsForXLink(LocatorForXLink x) { remove("locatorsForXLink", x, "xlink"); }
  public Iterator<LocatorForXLink> getLocatorsForXLink() { return it("locatorsForXLink"); }
  public Iterator<LocatorForXLink> getLocatorsForXLink(Object p) { return this.<LocatorForXLink>col("locatorsForXLink", p).iterator(); }
  public Collection<LocatorForXLink> getLocatorsForXLinkCol() { return col("locatorsForXLink"); }
  public void addAttached(XLinkForAttachedXLink x) { add("attached", x, "xlink"); }
  public void removeAttached(XLinkForAttachedXLink x) { remove("attached", x, "xlink"); }
  public Collection<XLinkForAttachedXLink> getAttached() { return col("attached"); }
}
