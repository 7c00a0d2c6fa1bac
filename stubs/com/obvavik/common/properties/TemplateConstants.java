// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Constants of the site's templates (e.g. sitePrefix, customFolder, webSiteAddress), read from the properties
 * file given to {@link #setup(File)}; a name it does not set is looked up in {@link GlobalSettings}.
 */
public final class TemplateConstants {

  private static Properties constants = new Properties();

  private TemplateConstants() {}

  /** Loads the constants from the given properties file (replacing any loaded before). */
  public static synchronized void setup(File properties) {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(properties.toPath())) {
      p.load(in);
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to read template constants " + properties, ex);
    }
    constants = p;
  }

  /** @return the value of the constant, or null */
  public static String get(String name) {
    String value = constants.getProperty(name);
    return value != null ? value.trim() : GlobalSettings.get(name);
  }

  public static String get(String name, String def) {
    String value = get(name);
    return value != null ? value : def;
  }
}
