/*
 * Counts the entries of each cache from its events. Every listener adjusts a counter in one static
 * map keyed by alias, so listeners of the same alias share a count; setCount replaces it outright.
 */
package com.obvavik.base.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

/**
 * Keeps the number of entries of each cache, counting created entries up and removed, expired
 * and evicted ones down.
 */
final class EntryCountListener<K, V> implements CacheEventListener<K, V> {

  private static final ConcurrentMap<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

  private final String alias;

  EntryCountListener(String alias) {
    this.alias = alias;
  }

  @Override
  public void onEvent(CacheEvent<? extends K, ? extends V> event) {
    switch (event.getType()) {
      case CREATED -> counter(this.alias).incrementAndGet();
      // The count stops at zero, so a removal seen at 0 leaves 0, not -1.
      case REMOVED, EXPIRED, EVICTED -> counter(this.alias).updateAndGet(n -> n > 0 ? n - 1 : 0);
      default -> { }
    }
  }

  static long getCount(String alias) {
    // An unknown alias reads as 0 and adds no counter.
    AtomicLong count = COUNTS.get(alias);
    return count != null ? count.get() : 0L;
  }

  static void setCount(String alias, long count) {
    counter(alias).set(count);
  }

  private static AtomicLong counter(String alias) {
    // computeIfAbsent gives concurrent first events one shared counter.
    return COUNTS.computeIfAbsent(alias, k -> new AtomicLong());
  }
}
