// Stands in for the maker's library (org.obvavik.psml.util), which is not available: written from its callers.
package org.obvavik.psml.util;

import java.nio.file.Path;

/** Turns the links of a document into links relative to where the document is shown. */
public final class RelativePaths {

  private RelativePaths() {}

  /**
   * @param path         the link (src or href) as written in the document
   * @param parentFolder the folder of the document the link is relative to
   * @param context      the folder the output is shown in (ends with '/')
   * @param groupRoot    the root folder of the group (ends with '/')
   * @param independent  1 when the targets are copied beside the output: only the file name is kept
   * @param sitePrefix   the site prefix, kept on links that leave the group
   * @return the link relative to the context when it stays in the group, else the full path
   */
  public static String relativiseFullPath(String path, String parentFolder, String context, String groupRoot,
      int independent, String sitePrefix) {
    if (path.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") || path.startsWith("#")) return path;
    String anchor = "";
    int hash = path.indexOf('#');
    if (hash > 0) {
      anchor = path.substring(hash);
      path = path.substring(0, hash);
    }
    Path full = path.startsWith("/") ? Path.of(path) : Path.of(parentFolder.startsWith("/") ? parentFolder : "/" + parentFolder).resolve(path);
    full = full.normalize();
    if (independent == 1) return full.getFileName() + anchor;
    String fullpath = full.toString();
    if (fullpath.startsWith(groupRoot)) return Path.of(context).relativize(full).toString() + anchor;
    if (sitePrefix != null && !sitePrefix.isEmpty() && !fullpath.startsWith(sitePrefix + "/")) fullpath = sitePrefix + fullpath;
    return fullpath + anchor;
  }
}
