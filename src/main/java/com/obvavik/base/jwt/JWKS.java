package com.obvavik.base.jwt;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A JSON Web Key Set (RFC 7517) loaded from an issuer; kept for one hour before it must be reloaded.
 */
final class JWKS {

  private static final long MAX_AGE_MILLIS = 3_600_000L;

  private final List<JSONWebKey> keys;

  private final long loaded = System.currentTimeMillis();

  private JWKS(List<JSONWebKey> keys) {
    this.keys = keys;
  }

  /**
   * Loads the key set at the specified URL.
   */
  static JWKS load(String url) throws JWTException {
    JsonNode keys = OpenIdConfiguration.getJSON(url).get("keys");
    if (keys == null || !keys.isArray())
      throw new JWTException("No keys in key set at " + url);
    List<JSONWebKey> list = new ArrayList<>();
    for (JsonNode key : keys) list.add(new JSONWebKey(key));
    return new JWKS(list);
  }

  /** @return whether the key set should be reloaded */
  boolean hasExpired() {
    return System.currentTimeMillis() - this.loaded > MAX_AGE_MILLIS;
  }

  /** @return the key with the specified key ID, or {@code null} */
  @Nullable JSONWebKey getKey(@Nullable String keyId) {
    for (JSONWebKey key : this.keys) {
      if (Objects.equals(keyId, key.keyId())) return key;
    }
    return null;
  }

}
