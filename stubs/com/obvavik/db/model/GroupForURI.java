/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class GroupForURI extends Persistent<GroupForURI> {
  public static GroupForURI create(Database db) { return new GroupForURI(); }
  public Group getGroup() { return g("group"); }
  public void setGroup(Group x) { s("group", x); }
  public URI getURI() { return g("URI"); }
  public void setURI(URI x) { s("URI", x); }
  public Date getCreated() { return g("created"); }
  public void setCreated(Date x) { s("created", x); }
  public Date getModified() { return g("modified"); }
  public void setModified(Date x) { s("modified", x); }
  public String getDescription() { return g("description"); }
  public void setDescription(String x) { s("description", x); }
  public String getTitle() { return g("title"); }
  public void setTitle(String x) { s("title", x); }
  public String getLabels() { return g("labels"); }
  public void setLabels(String x) { s("labels", x); }
  public Boolean getArchived() { return g("archived"); }
  public void setArchived(Boolean x) { s("archived", x); }

  public boolean isArchived() { return b("archived"); }
}
