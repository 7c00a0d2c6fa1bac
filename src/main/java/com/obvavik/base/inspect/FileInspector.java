package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Reads the attributes of a file of a given type.
 */
public interface FileInspector {

  /**
   * @param file The file to inspect
   * @return The attributes read from the file
   *
   * @throws IOException If the file could not be read
   */
  Map<String, String> inspect(File file) throws IOException;

}
