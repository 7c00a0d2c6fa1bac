/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import java.util.*;

/** A thread of comments: a root XLink and its replies. */
public class Discussion {
  private final XLink root;

  public Discussion(XLink root) { this.root = root; }

  public Long getThreadID() { return root.getId(); }
  public String getTitle() { return root.getContentTitle(); }
  public XLink getRootComment() { return root; }
  /** The replies, a draft reply left aside. */
  public List<XLink> getReplies() { return root.getRepliesCol().stream().filter(x -> !"Documentation-Draft".equals(x.getStatus())).toList(); }
  public Integer getReplyCount() { return getReplies().size(); }
  /** The latest reply that is not a draft. */
  public XLink getLastReply() {
    return getReplies().stream().reduce((a, b) -> b).orElse(null);
  }
  /** The latest draft reply. */
  public XLink getDraftReply() {
    return root.getRepliesCol().stream().filter(x -> "Documentation-Draft".equals(x.getStatus())).reduce((a, b) -> b).orElse(null);
  }
  private XLink last() { XLink l = getLastReply(); return l == null ? root : l; }
  public Long getLastCommentID() { return last().getId(); }
  public Date getLastCommentDate() { return last().getDate(); }
  public Locator getLocator() { Collection<LocatorForXLink> c = root.getLocatorsForXLinkCol(); return c.isEmpty() ? null : c.iterator().next().getLocator(); }
  public URI getUri() { Locator l = getLocator(); return l == null ? null : l.getURI(); }
}
