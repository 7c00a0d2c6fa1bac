// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** File helpers. */
public final class Files {

  private Files() {}

  /** Copies the content of the file to the stream (left open). */
  public static void copy(File from, OutputStream to) throws IOException {
    java.nio.file.Files.copy(from.toPath(), to);
  }

  /**
   * @return the path of the file relative to the folder, with / between names (e.g. "a/b.psml")
   * @throws IOException if the file is not inside the folder
   */
  public static String path(File folder, File file) throws IOException {
    java.nio.file.Path base = folder.getCanonicalFile().toPath();
    java.nio.file.Path path = file.getCanonicalFile().toPath();
    if (!path.startsWith(base)) throw new IOException(file + " is not inside " + folder);
    return base.relativize(path).toString().replace(File.separatorChar, '/');
  }
}
