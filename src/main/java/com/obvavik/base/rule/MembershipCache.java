package com.obvavik.base.rule;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Collection;

/**
 * Caches the memberships of each member, by member ID, in memory; shared by all instances.
 */
public final class MembershipCache {

  private static final Cache<Long, Collection<?>> CACHE = Caffeine.newBuilder()
      .maximumSize(10000).expireAfterAccess(Duration.ofDays(1)).build();

  /**
   * Removes the memberships of the member, to be called when they change.
   */
  public void remove(Long memberID) {
    CACHE.invalidate(memberID);
  }

  public void removeAll() {
    CACHE.invalidateAll();
  }
}
