/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class Host extends Persistent<Host> {
  public static Host create(Database db) { return new Host(); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public Boolean getExternal() { return g("external"); }
  public void setExternal(Boolean x) { s("external", x); }

  public boolean isExternal() { return b("external"); }
  public Iterator<HostAlias> getHostAliases() { return it("hostAliases"); }
  public void addHostAliases(HostAlias x) { add("hostAliases", x, "host"); }
}
