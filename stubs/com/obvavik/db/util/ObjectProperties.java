/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.model.XLink;
import java.util.*;

/** Named properties kept as lines "name=value" (a name may have several values). */
public final class ObjectProperties {
  private ObjectProperties() {}

  public static Map<String, List<String>> toMap(String properties) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (properties != null) for (String line : properties.split("\\R")) {
      int eq = line.indexOf('=');
      if (eq > 0) map.computeIfAbsent(line.substring(0, eq), k -> new ArrayList<>()).add(line.substring(eq + 1));
    }
    return map;
  }
  /** Sets the values of a property of the XLink (none removes it). */
  public static void setXLinkProperty(XLink xl, String name, List<String> values) {
    Map<String, List<String>> map = toMap(xl.getProperties());
    if (values == null || values.isEmpty()) map.remove(name); else map.put(name, values);
    xl.setProperties(toString(map));
  }
  /** The properties as lines "name=value", or null when there are none. */
  public static String toString(Map<String, List<String>> map) {
    StringBuilder s = new StringBuilder();
    map.forEach((k, vs) -> vs.forEach(v -> s.append(s.length() > 0 ? "\n" : "").append(k).append('=').append(v.replaceAll("\\R", " "))));
    return s.length() == 0 ? null : s.toString();
  }
}
