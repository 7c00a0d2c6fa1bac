/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.model.Group;
import java.util.*;

public final class Groups {
  private Groups() {}

  public static List<String> getGroupNames(Collection<Group> groups) { return groups.stream().map(Group::getName).toList(); }
}
