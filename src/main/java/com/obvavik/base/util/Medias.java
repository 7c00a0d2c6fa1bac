package com.obvavik.base.util;

import com.obvavik.common.properties.Settings;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class to get media info based on extension.
 */
public final class Medias {

  /**
   * Not instantiable.
   */
  private Medias() {
  }

  /**
   * Return the mime type for this file.
   *
   * @param file the file to retrieve a media type for.
   *
   * @return the corresponding media type if defined, otherwise <code>application/octet-stream</code>;
   *         <code>null</code> if the file is <code>null</code> or has no extension.
   */
  public static String getMediaType(File file) {
    if (file == null) return null;
    // Uses the last dot of the file name only, so "a.tar.gz" gives "gz" and dots in directory
    // names are ignored.
    int dot = file.getName().lastIndexOf('.');
    // No extension gives null, which is distinct from the unknown media type.
    if (dot < 0) return null;
    return getMediaType(file.getName().substring(dot + 1).toLowerCase());
  }

  /**
   * Check for a media type for this path.
   *
   * @param path the path to retrieve a media type for.
   *
   * @return the media type if defined, otherwise <code>application/octet-stream</code>;
   *         <code>null</code> if the path has no extension.
   */
  public static @Nullable String getMediaTypeForPath(String path) {
    // Unlike the File overload, this searches the whole path, so a dot in a directory name counts.
    int dot = path.lastIndexOf('.');
    if (dot < 0) return null;
    return getMediaType(path.substring(dot + 1).toLowerCase());
  }

  /**
   * Returns the media type from the settings file.
   *
   * @param extension  The extension to retrieve media for.
   *
   * @return The corresponding media type.
   */
  public static @Nullable String getMediaType(String extension) {
    if (extension == null) return null;
    // Looks up the lowercased extension in the "mime" settings, falling back to
    // application/octet-stream.
    return Settings.get("mime",extension.toLowerCase(), getUnknownMediaType());
  }

  /**
   * Returns the value of the media type for unknown media.
   *
   * @return The media type used for unknown documents.
   */
  public static String getUnknownMediaType() {
    return "application/octet-stream";
  }

  /**
   * Check if a media type is a text file.
   *
   * @param media The media type to check.
   *
   * @return <code>true</code> if it is a text file;
   *         <code>false</code> otherwise.
   */
  public static boolean isText(String media) {
    if (media == null) return false;
    // "application/xml", "image/svg+xml" and "application/ld+json" all count as text.
    return media.startsWith("text")
        || media.endsWith("xml")
        || media.endsWith("javascript")
        || media.endsWith("json");
  }

}
