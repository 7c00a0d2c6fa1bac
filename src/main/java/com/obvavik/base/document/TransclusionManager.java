package com.obvavik.base.document;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager for transclusion resolvers.
 *
 */
public final class TransclusionManager {

  /**
   * The singleton instance of this class.
   */
  private static final TransclusionManager INSTANCE = new TransclusionManager();

  /**
   * The registered handlers.
   */
  private final Map<String, TransclusionResolver> handlers = new HashMap<>();

  /**
   * Prevent instantiation.
   */
  private TransclusionManager() {
  }

  /**
   * @return The singleton instance of this class; cannot be <code>null</code>.
   */
  public static TransclusionManager getInstance() {
    return INSTANCE;
  }


  /**
   * Register a resolver.
   *
   * @param handler Resolver to register
   */
  public void registerHandler(TransclusionResolver handler) {
    if (handler != null) {
      for (String mt: handler.getSupportedMediaTypes()) {
        // A resolver is stored under each of its media types. Registering another resolver for the
        // same type replaces the earlier one. A null handler is ignored.
        this.handlers.put(mt, handler);
      }
    }
  }

  /**
   * @param mediaType the media type to retrieve.
   *
   * @return The corresponding handler or <code>null</code> if not set
   */
  public TransclusionResolver getHandler(String mediaType) {
    // A null media type returns null without a lookup.
    if (mediaType == null)
      return null;
    return this.handlers.get(mediaType);
  }


}
