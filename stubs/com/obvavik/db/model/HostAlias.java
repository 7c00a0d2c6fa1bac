/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class HostAlias extends Persistent<HostAlias> {
  public static HostAlias create(Database db) { return new HostAlias(); }
  public String getName() { return g("name"); }
  public void setName(String x) { s("name", x); }
  public Host getHost() { return g("host"); }
}
