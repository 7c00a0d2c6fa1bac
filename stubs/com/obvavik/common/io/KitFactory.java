// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import com.obvavik.common.properties.TemplateConstants;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Makes the kit for a template folder. */
public final class KitFactory {

  private KitFactory() {}

  /** @return the kit that searches the folder, then the custom folder (constant customFolder), then default */
  public static Kit getKit(String folder) {
    Set<String> folders = new LinkedHashSet<>();
    if (folder != null && !folder.isEmpty()) folders.add(folder);
    String custom = TemplateConstants.get("customFolder");
    if (custom != null && !custom.isEmpty()) folders.add(custom);
    folders.add("default");
    return new Kit(List.copyOf(folders));
  }

  /**
   * @return the kit that searches the folder, then the parent folder, then the custom folder and default;
   *         null if no folder is given
   */
  public static Kit getKit(String folder, String parent) {
    if (folder == null || folder.isEmpty()) return null;
    Set<String> folders = new LinkedHashSet<>();
    folders.add(folder);
    if (parent != null && !parent.isEmpty()) folders.add(parent);
    folders.addAll(getKit(null).folders());
    return new Kit(List.copyOf(folders));
  }
}
