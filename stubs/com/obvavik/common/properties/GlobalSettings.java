// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

/**
 * Static store of the application's settings, read from a plain properties file given to {@link #setup(File)}
 * (global.properties); a global-default.properties beside it, if any, gives the values the file leaves out.
 * The file is read again when it changes on disk.
 */
public final class GlobalSettings {

  private static File file;
  private static long modified;
  private static Properties settings = new Properties();
  private static Properties defaults = new Properties();

  private GlobalSettings() {}

  /** Loads the settings from the given properties file (replacing any loaded before). */
  public static synchronized void setup(File properties) {
    file = properties;
    modified = properties.lastModified();
    settings = load(properties);
    defaults = load(new File(properties.getAbsoluteFile().getParentFile(), SettingsFile.GLOBAL_DEFAULT.filename()));
  }

  private static Properties load(File f) {
    Properties p = new Properties();
    if (f.isFile()) {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        p.load(in);
      } catch (IOException ex) {
        throw new UncheckedIOException("Unable to read settings " + f, ex);
      }
    }
    return p;
  }

  private static synchronized void refresh() {
    if (file != null && file.lastModified() != modified) setup(file);
  }

  static Set<String> keySet(SettingsFile which) {
    refresh();
    return (which == SettingsFile.GLOBAL ? settings : defaults).stringPropertyNames();
  }

  /** @return the value of the setting, or null */
  public static String get(String name) {
    refresh();
    String value = settings.getProperty(name);
    return value != null ? value.trim() : defaults.getProperty(name) != null ? defaults.getProperty(name).trim() : null;
  }

  public static String get(String name, String def) {
    String value = get(name);
    return value != null ? value : def;
  }

  public static int get(String name, int def) {
    return getInt(name, def);
  }

  public static String getString(String name, String def) {
    return get(name, def);
  }

  public static int getInt(String name, int def) {
    try {
      String v = get(name);
      return v != null && !v.isEmpty() ? Integer.parseInt(v) : def;
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  public static long getLong(String name, long def) {
    try {
      String v = get(name);
      return v != null && !v.isEmpty() ? Long.parseLong(v) : def;
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /** @return true for "true"/"yes"/"on", false for "false"/"no"/"off", the default otherwise */
  public static boolean getBoolean(String name, boolean def) {
    String v = get(name, "").toLowerCase();
    return switch (v) {
      case "true", "yes", "on" -> true;
      case "false", "no", "off" -> false;
      default -> def;
    };
  }

  /** @return the path prefix of the site (setting sitePrefix, e.g. "/ps"), "" if not set */
  public static String getSitePrefix() {
    return get("sitePrefix", "");
  }

  /** @return the host name of the public website (setting webSiteAddress) */
  public static String getWebsiteAddress() {
    return get("webSiteAddress", "localhost");
  }

  /** @return the scheme of the public website (setting webSiteScheme), "" if not set */
  public static String getWebsiteScheme() {
    return get("webSiteScheme", "");
  }

  /** @return the port of the public website (setting webSitePort), -1 for the scheme's default */
  public static int getWebsitePort() {
    return getInt("webSitePort", -1);
  }

  /** @return the URL of the site, e.g. https://example.org:8080/ps (without a trailing slash) */
  public static String getBaseUrl() {
    String scheme = getWebsiteScheme().isEmpty() ? "https" : getWebsiteScheme();
    int port = getWebsitePort();
    boolean usual = port <= 0 || (port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme));
    return scheme + "://" + getWebsiteAddress() + (usual ? "" : ":" + port) + getSitePrefix();
  }
}
