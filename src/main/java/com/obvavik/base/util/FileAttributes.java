package com.obvavik.base.util;

import java.io.File;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * A set of utility functions related to attributes fetched for a file in the file system.
 *
 * <p>The attributes cache is shared by applications.
 */
public final class FileAttributes {

  /**
   * The attribute 'level'.
   */
  public static final String PSML_LEVEL_ATTRIBUTE = "level";

  /**
   * The attribute 'file name'.
   */
  public static final String FILENAME_ATTRIBUTE = "filename";

  /**
   * The attribute 'extension'.
   */
  public static final String EXTENSION_ATTRIBUTE = "extension";

  /**
   * The attribute 'user title'.
   */
  public static final String USERTITLE_ATTRIBUTE = "title";

  /**
   * The attribute 'description'.
   */
  public static final String DESCRIPTION_ATTRIBUTE = "description";

  /**
   * The attribute 'type'.
   */
  public static final String TYPE_ATTRIBUTE = "type";

  /**
   * The attribute 'behavior'.
   */
  public static final String BEHAVIOR_ATTRIBUTE = "behavior";

  /**
   * The attribute 'document ID'.
   */
  public static final String DOCUMENTID_ATTRIBUTE = "docid";

  /**
   * The attribute XML Type.
   */
  public static final String DOCUMENTTYPE_ATTRIBUTE = "document-type";

  /**
   * The attribute Labels.
   */
  public static final String LABELS_ATTRIBUTE = "labels";

  /**
   * The attribute URL.
   */
  public static final String URL_ATTRIBUTE = "url";

  /**
   * Boolean attribute whether the file has already been processed or not.
   */
  public static final String HAS_METADATA_ATTRIBUTE = "has-metadata";

  /**
   * The cache used to store information.
   */
  private static Cache cache;

  static {
    // The shared CacheManager singleton must define a cache named "file-inspection".
    CacheManager manager = CacheManager.getInstance();
    cache = manager.getCache("file-inspection");
  }

  /**
   * Prevents instantiation.
   */
  private FileAttributes() {
  }

  /**
   * Returns any cached attributes for the file if any.
   *
   * @param file the file to look for
   *
   * @return The attributes of the file if available, otherwise <code>null</code>.
   */
  public static Map<String, String> getAttributes(File file) {
    String key = getCacheKey(file);
    Element elem = cache.get(key);
    if (elem != null) {
      // The element version holds the file's lastModified value at the time it was cached. Any
      // change in the timestamp makes the entry stale, and it is evicted.
      if (elem.getVersion() == file.lastModified()) {
        // Only putAttributes stores values here, so the entry is always a Map<String, String>.
        return (Map<String, String>) elem.getObjectValue();
      } else {
        cache.remove(key);
      }
    }
    return null;
  }

  /**
   * Caches the attributes for this file.
   *
   * @param file       the file to process
   * @param attributes The attributes.
   */
  public static void putAttributes(File file, Map<String, String> attributes) {
    String key = getCacheKey(file);
    Element elem = new Element(key, attributes);
    // Stores the timestamp so that getAttributes can detect later modifications.
    elem.setVersion(file.lastModified());
    cache.put(elem);
  }

  /**
   * Removes any cached attributes for this file.
   *
   * @param file the file to process
   */
  public static void clear(File file) {
    cache.remove(getCacheKey(file));
  }

  private static String getCacheKey(File file) {
    // The absolute path lets relative and absolute references to the same file share one entry;
    // ".." is not normalised.
    return file.getAbsolutePath();
  }
}
