// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the web application: its folder (given to {@link #setup(File)}) and groups of settings, each read
 * from the properties file WEB-INF/config/[group].properties of that folder (e.g. "mime", "web", "group").
 */
public final class Settings {

  private static String contextPath = new File(".").getAbsolutePath();
  private static final Map<String, Properties> GROUPS = new ConcurrentHashMap<>();

  private Settings() {}

  /** Sets the folder of the web application; groups are read from its WEB-INF/config folder. */
  public static void setup(File context) {
    String path = context.getAbsolutePath();
    contextPath = path.endsWith(File.separator) ? path : path + File.separator;
    GROUPS.clear();
  }

  /** @return the folder of the web application, ending with a separator */
  public static String getContextPath() {
    return contextPath;
  }

  /** @return the folder of the documents (setting documentPath; by default the web application's folder and the site prefix, where URI paths resolve) */
  public static String getDocumentPath() {
    String def = new File(contextPath, GlobalSettings.getSitePrefix()).getPath();
    return GlobalSettings.get("documentPath", def);
  }

  /** @return the scheme of the server (setting webSiteScheme, https by default) */
  public static String getServerScheme() {
    String scheme = GlobalSettings.getWebsiteScheme();
    return scheme.isEmpty() ? "https" : scheme;
  }

  /** @return the port of the server (setting webSitePort), -1 for the scheme's default */
  public static int getServerPort() {
    return GlobalSettings.getWebsitePort();
  }

  /** @return a copy of the settings of the group (empty if it has no file) */
  public static Properties getProperties(String group) {
    Properties copy = new Properties();
    copy.putAll(group(group));
    return copy;
  }

  public static String get(String group, String name) {
    return group(group).getProperty(name);
  }

  public static String get(String group, String name, String def) {
    return group(group).getProperty(name, def);
  }

  /** @return the setting as a boolean ("true" or "false"), or the default when it is not set */
  public static boolean get(String group, String name, boolean def) {
    String value = get(group, name);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  public static Enumeration<Object> keys(String group) {
    return group(group).keys();
  }

  /** @return the names of the settings in one of the global settings files */
  public static Set<String> keySet(SettingsFile file) {
    return GlobalSettings.keySet(file);
  }

  private static Properties group(String name) {
    return GROUPS.computeIfAbsent(name, n -> {
      Properties p = new Properties();
      File f = new File(contextPath, "WEB-INF" + File.separator + "config" + File.separator + n + ".properties");
      if (f.isFile()) {
        try (InputStream in = Files.newInputStream(f.toPath())) {
          p.load(in);
        } catch (IOException ex) {
          throw new UncheckedIOException("Unable to read settings " + f, ex);
        }
      }
      return p;
    });
  }

}
