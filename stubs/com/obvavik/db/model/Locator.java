/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Locator extends Persistent<Locator> {
  public static Locator create(Database db) { return new Locator(); }
  public String getFragment() { return g("fragment"); }
  public void setFragment(String x) { s("fragment", x); }
  public String getBehavior() { return g("behavior"); }
  public void setBehavior(String x) { s("behavior", x); }
  public URI getURI() { return g("URI"); }

  public void addXLinksForLocator(LocatorForXLink x) { add("xlinksForLocator", x, "locator"); }
  public void removeXLinksForLocator(LocatorForXLink x) { remove("xlinksForLocator", x, "locator"); }
  public Iterator<LocatorForXLink> getXLinksForLocator() { return it("xlinksForLocator"); }
  public Iterator<LocatorForXLink> getXLinksForLocator(Object p) { return this.<LocatorForXLink>col("xlinksForLocator", p).iterator(); }
}
