// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import java.io.File;
import java.util.List;

/** Finds the resources of a kit in the folder of the web application. */
public final class KitResources {

  /** Where resources stand: TEMPLATE in [webapp]/WEB-INF/template/[folder], WEB (public) in [webapp]/template/[folder]. */
  public enum Zone {
    TEMPLATE("WEB-INF/template"), WEB("template");

    private final String root;

    Zone(String root) { this.root = root; }
  }

  private final Kit kit;
  private final File webapp;

  public KitResources(Kit kit, File webapp) {
    this.kit = kit;
    this.webapp = webapp;
  }

  /** @return the resource at the path in the first folder of the kit that has it; null if none has it */
  public File find(Zone zone, String path) {
    return find(this.kit, zone, this.webapp, path);
  }

  public static File find(Kit kit, Zone zone, File webapp, String path) {
    for (String folder : kit.folders()) {
      File f = file(zone, webapp, folder, path);
      if (f.exists()) return f;
    }
    return null;
  }

  /** @return the resource found as by find, or else where the last folder of the kit would have it */
  public static File get(Kit kit, Zone zone, File webapp, String path) {
    File f = find(kit, zone, webapp, path);
    List<String> folders = kit.folders();
    return f != null ? f : file(zone, webapp, folders.get(folders.size() - 1), path);
  }

  /** @return the template file at the path, as by find in the TEMPLATE zone */
  public static File findFile(Kit kit, File webapp, String path) {
    return find(kit, Zone.TEMPLATE, webapp, path);
  }

  private static File file(Zone zone, File webapp, String folder, String path) {
    return new File(webapp, zone.root + File.separator + folder + File.separator + path);
  }
}
