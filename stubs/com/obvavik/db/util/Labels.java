/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.model.XLink;
import java.util.*;

/** The labels of an XLink, kept comma-separated. */
public final class Labels {
  private Labels() {}

  public static String[] getLabels(XLink xl) {
    String s = xl.getLabels();
    return s == null || s.isBlank() ? new String[0] : Arrays.stream(s.split(",")).map(String::trim).filter(l -> !l.isEmpty()).toArray(String[]::new);
  }
  public static void setLabels(XLink xl, String[] labels) {
    String s = labelsToCommaSeparated(labels);
    xl.setLabels(s.isEmpty() ? null : s);
  }
  /** Adds the labels the XLink doesn't have yet. */
  public static void addLabels(XLink xl, String[] labels) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(xl)));
    if (labels != null) all.addAll(Arrays.asList(labels));
    setLabels(xl, all.toArray(new String[0]));
  }
  public static String labelsToCommaSeparated(String[] labels) {
    return labels == null ? "" : String.join(",", Arrays.stream(labels).filter(l -> l != null && !l.isBlank()).map(String::trim).toList());
  }
}
