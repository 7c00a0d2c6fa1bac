/*
 * Maps each custom template folder name to its organization config file, skipping folders without
 * one.
 */
package com.obvavik.base.organization;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ConfigSupplier implements Supplier<Map<String, File>> {

  @Override
  public Map<String, File> get() {
    HashMap<String, File> map = new HashMap<>();
    final String template_path = Settings.getContextPath() + "WEB-INF" + File.separator + "template";
    // Entries named default or containing a dot are excluded, so acme is kept while acme.bak or
    // notes.txt is skipped.
    final File[] template_dirs = new File(template_path).listFiles(pathname -> !"default".equals(pathname.getName()) && (pathname.getName().indexOf('.') == -1));
    // listFiles returns null when the template folder is missing or unreadable
    if (template_dirs == null) return map;
    for (final File dir : template_dirs) {
      // The key is the folder name, so acme maps to acme/organization/organization-config.xml.
      final File config = new File(dir, "organization/organization-config.xml");
      if (config.exists()) {
        map.put(dir.getName(), config);
      }
    }
    return map;
  }

}
