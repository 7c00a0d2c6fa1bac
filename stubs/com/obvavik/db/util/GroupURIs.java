/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

/** Paths of group URIs: a folder path may end with '/' or '/*' (the folder and what it holds). */
public final class GroupURIs {
  private GroupURIs() {}

  /** The path of the folder itself: without a trailing '*' nor '/'. */
  public static String truncatePath(String path) {
    if (path == null) return null;
    if (path.endsWith("*")) path = path.substring(0, path.length() - 1);
    if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
    return path;
  }
}
