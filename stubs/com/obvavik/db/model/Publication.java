/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import java.util.Date;

/** A publication: an XLink of content role "publication" (its title is the ID) under a root URI. */
public class Publication {
  private final String id, title, type;
  private final long hostId, rootURIId, xlinkId;
  private final Long defaultGroupId;
  private final Date rootModified;

  public Publication(XLink xlink, URI root, Group group) {
    this(xlink.getContentTitle(), root.getHost().getId(), root.getId(), root.getLastModified(), root.getDisplayTitle(), xlink.getId(), group == null ? null : group.getId(), xlink.getType());
  }
  public Publication(String id, long hostId, long rootURIId, Date rootModified, String title, long xlinkId, Long defaultGroupId, String type) {
    this.id = id; this.hostId = hostId; this.rootURIId = rootURIId; this.rootModified = rootModified;
    this.title = title; this.xlinkId = xlinkId; this.defaultGroupId = defaultGroupId; this.type = type;
  }
  public String getId() { return id; }
  public long getHostId() { return hostId; }
  public long getRootURIId() { return rootURIId; }
  public Date getRootModified() { return rootModified; }
  public String getTitle() { return title; }
  public long getXLinkId() { return xlinkId; }
  public Long getDefaultGroupId() { return defaultGroupId; }
  public String getType() { return type; }
}
