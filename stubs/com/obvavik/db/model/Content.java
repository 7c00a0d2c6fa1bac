/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Content extends Persistent<Content> {
  public static Content create(Database db) { return new Content(); }
  public String getType() { return g("type"); }
  public void setType(String x) { s("type", x); }
  public String getData() { return g("data"); }
  public void setData(String x) { s("data", x); }
  public byte[] getBinaryData() { return g("binaryData"); }
  public void setBinaryData(byte[] x) { s("binaryData", x); }
  public String getLabel() { return g("label"); }
  public void setLabel(String x) { s("label", x); }
  public String getTitle() { return g("title"); }
  public void setTitle(String x) { s("title", x); }
  public String getRole() { return g("role"); }
  public void setRole(String x) { s("role", x); }
  public XLink getXlink() { return g("xlink"); }
}
