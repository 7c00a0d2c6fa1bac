package com.obvavik.base.cache;

import java.time.Duration;

import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.spi.serialization.Serializer;
import org.jspecify.annotations.Nullable;

/**
 * The definition of an application cache, from which the CacheProvider creates it.
 *
 * @param name            The cache alias
 * @param keyType         The type of keys
 * @param valueType       The type of values
 * @param onHeapEntries   The number of entries kept on heap
 * @param onDiskMb        The disk size in MB, against the default cache disk budget
 * @param version         The version of the stored data; a different stored version clears it
 * @param expiryPolicy    The expiry of entries
 * @param valueSerializer The serializer of values, or null for Java serialization
 */
public record CacheSpec<K, V>(String name, Class<K> keyType, Class<V> valueType,
                              long onHeapEntries, long onDiskMb, int version,
                              ExpiryPolicy<? super K, ? super V> expiryPolicy,
                              @Nullable Serializer<V> valueSerializer) {

  /**
   * Returns a spec of version 1 whose entries never expire.
   */
  public static <K, V> CacheSpec<K, V> of(String name, Class<K> keyType, Class<V> valueType, long onHeapEntries, long onDiskMb) {
    return new CacheSpec<>(name, keyType, valueType, onHeapEntries, onDiskMb, 1, ExpiryPolicyBuilder.noExpiration(), null);
  }

  /**
   * Returns a copy of this spec whose entries expire when left unread for the given time.
   */
  public CacheSpec<K, V> withTimeToIdle(Duration idle) {
    return new CacheSpec<>(this.name, this.keyType, this.valueType, this.onHeapEntries, this.onDiskMb, this.version,
        ExpiryPolicyBuilder.timeToIdleExpiration(idle), this.valueSerializer);
  }
}
