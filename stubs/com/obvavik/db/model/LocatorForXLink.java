/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class LocatorForXLink extends Persistent<LocatorForXLink> {
  public static LocatorForXLink create(Database db) { return new LocatorForXLink(); }
  public String getLabel() { return g("label"); }
  public void setLabel(String x) { s("label", x); }
  public String getRole() { return g("role"); }
  public void setRole(String x) { s("role", x); }
  public String getTitle() { return g("title"); }
  public void setTitle(String x) { s("title", x); }
  public Locator getLocator() { return g("locator"); }

  public XLink getXLink() { return g("xlink"); }
  public void setXLink(XLink x) { one("xlink", x, "locatorsForXLink"); }
}
