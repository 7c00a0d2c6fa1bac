package com.obvavik.base.cache;

import java.time.Instant;

/**
 * A cached value that knows when it was cached, so that its metadata keeps its own creation time.
 */
public interface CacheElement {

  /**
   * @return When the value was cached, in epoch milliseconds.
   */
  long cachedAt();

  /**
   * @return When the value was cached.
   */
  default Instant cachedAtInstant() {
    return Instant.ofEpochMilli(cachedAt());
  }
}
