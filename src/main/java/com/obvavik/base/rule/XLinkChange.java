package com.obvavik.base.rule;

import com.obvavik.db.model.XLink;

/**
 * A change made to an XLink, waiting in XLinkChanges to be notified.
 */
final class XLinkChange {

  private final XLink xlink;

  /** The type of change, e.g. "added", "status-added", "modified", "archived" or "moderated". */
  private final String type;

  private final Notify notify;

  XLinkChange(XLink xlink, String type, Notify notify) {
    this.xlink = xlink;
    this.type = type;
    this.notify = notify;
  }

  public XLink getXLink() {
    return this.xlink;
  }

  public String getType() {
    return this.type;
  }

  public Notify getNotify() {
    return this.notify;
  }
}
