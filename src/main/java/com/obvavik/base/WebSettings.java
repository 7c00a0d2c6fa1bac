package com.obvavik.base;

import com.obvavik.common.properties.Settings;

/**
 * A set of methods to access properties in the <code>web.properties</code>.
 */
public final class WebSettings {

  /**
   * Static access only; no instances.
   */
  private WebSettings() {}

  /**
   * Returns the value of the specified property in the "web.properties" properties file.
   * 
   * @param name The name of the property to find.
   * 
   * @return the property value
   */
  public static String get(String name) {
    // All three overloads read the "web" settings set. The overloads that take def return it when
    // the name is not found.
    return Settings.get("web", name);
  }

  /**
   * Returns the value of the specified property in the "web.properties" properties file.
   * 
   * @param name The name of the property to find.
   * @param def the default value
   * 
   * @return the property value or the default value
   */
  public static String get(String name, String def) {
    return Settings.get("web", name, def);
  }

  /**
   * Returns the value of the specified property in the "web.properties" properties file.
   * 
   * @param name The name of the property to find.
   * @param def the default value
   * 
   * @return the property value as a boolean or the default value
   */
  public static boolean get(String name, boolean def) {
    return Settings.get("web", name, def);
  }

}
