// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Locations of files of the web application, as seen from the website. */
public final class Locations {

  private Locations() {}

  /** @return the location of the file within the web application, e.g. "/template/default/a.css" */
  public static String toLocation(File webapp, File file) {
    try {
      return "/" + Files.path(webapp, file);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
