package com.obvavik.base.cache;

import java.time.Instant;

/**
 * Metadata kept for one cache key: when it was created, how often and when it was last read.
 */
public final class CacheEntryMetadata {

  private final Instant created;

  private long hits;

  private Instant lastHit;

  public CacheEntryMetadata(Instant created) {
    this.created = created;
    this.lastHit = created;
  }

  /**
   * Records a read of the entry.
   *
   * @param when The time of the read
   */
  public synchronized void recordHit(Instant when) {
    this.hits++;
    this.lastHit = when;
  }

  public Instant created() {
    return this.created;
  }

  public synchronized long hits() {
    return this.hits;
  }

  public synchronized Instant lastHit() {
    return this.lastHit;
  }
}
