package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a single entry point to the different inspectors.
 *
 */
public final class FileInspection {

  /**
   * The logger.
   */
  static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /**
   * All the different inspectors distributed by extension.
   *
   * <p>An extension can be mapped to only one inspector.
   */
  private static Map<String, FileInspector> inspectors = new HashMap<String, FileInspector>();
  static {
    // Keys must be lowercase; an extension added twice keeps only the last inspector.
    inspectors.put("psml", new PSMLFileInspector());
    inspectors.put("docx", new OfficeDocumentInspector());
    inspectors.put("xlsx", new OfficeDocumentInspector());
    inspectors.put("pptx", new OfficeDocumentInspector());
    inspectors.put("jpg", new ImageInspector());
    inspectors.put("jpeg", new ImageInspector());
    inspectors.put("gif", new ImageInspector());
    inspectors.put("png", new ImageInspector());
    inspectors.put("pdf", new PDFInspector());
  }

  private FileInspection() {}

  /**
   * Returns an empty map when the file does not exist. A metadata file is used only if it exists,
   * is a file and its name ends with ".psml". Its attributes then replace those of the file, minus
   * the ones removed below. Otherwise the file itself is read, but only if its name ends with
   * ".psml" in any case. Read failures are logged and never thrown.
   */
  public static Map<String, String> inspectPSML(File file, File metadata) {
    Map<String, String> attributes = new HashMap<String, String>();
    if (!file.exists()) return attributes;
    // No metadata file, check the file itself
    if (metadata == null || !metadata.isFile() || !metadata.exists() || !metadata.getName().endsWith(".psml")) {
      if (file.getName().toLowerCase().endsWith(".psml")) {
        try {
          attributes.putAll(inspectors.get("psml").inspect(file));
        } catch (IOException ex) {
          LOGGER.error("Failed to inspect file {}: {}", new Object[] {file.getName(), ex.getLocalizedMessage(), ex});
        }
      }
    } else {
      try {
        attributes.putAll(inspectors.get("psml").inspect(metadata));
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", new Object[] {metadata.getName(), ex.getLocalizedMessage(), ex});
      }
      // Remove all attributes that are wrong
      attributes.remove("behavior");
      attributes.remove("extension");
      attributes.remove("filename");
    }

    return attributes;
  }

  /**
   * Inspect the file, choosing the right inspectors.
   *
   * @param file The file to inspect
   * @return The attributes read from the file.
   */
  public static Map<String, String> inspect(File file) {
    // The result is never null; it is empty when no inspector matches or inspection fails.
    Map<String, String> attributes = new HashMap<String, String>();

    // The extension is everything after the last dot, or the whole name when there is none
    // ("README" gives "README"). The lookup is case-sensitive, so "photo.JPG" finds no inspector.
    String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
    FileInspector inspector = extension == null ? null : inspectors.get(extension);
    if (inspector != null) {
      try {
        Map<String, String> inspected = inspector.inspect(file);
        if (inspected == null) {
          LOGGER.error("Failed to inspect file {}", file.getName());
        } else {
          attributes.putAll(inspected);
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", new Object[] {file.getName(), ex.getLocalizedMessage(), ex});
      }
    }

    return attributes;
  }

}
