package com.obvavik.base.cache;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

/**
 * Keeps a cache's metadata store in step with its entries: created or updated entries get
 * metadata, removed, expired and evicted ones lose it.
 */
final class MetadataLifecycleListener<K, V> implements CacheEventListener<K, V> {

  private final CacheMetadataStore<Object> store;

  MetadataLifecycleListener(CacheMetadataStore<Object> store) {
    this.store = store;
  }

  @Override
  public void onEvent(CacheEvent<? extends K, ? extends V> event) {
    switch (event.getType()) {
      case CREATED, UPDATED -> this.store.onCreateIfAbsent(event.getKey());
      default -> this.store.onRemove(event.getKey());
    }
  }
}
