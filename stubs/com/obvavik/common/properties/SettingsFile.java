// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.properties;

/** The two files of global settings: the site's own and the defaults that ship beside it. */
public enum SettingsFile {
  GLOBAL("global.properties"), GLOBAL_DEFAULT("global-default.properties");

  private final String filename;

  SettingsFile(String filename) { this.filename = filename; }

  /** @return the file name, e.g. global.properties */
  public String filename() { return this.filename; }
}
