package com.obvavik.base.oauth.jwt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The claims of a JSON Web Token, such as an OpenID ID token, in the order they were added.
 */
public final class JWTClaimSet {

  private final Map<String, Object> claims = new LinkedHashMap<>();

  /**
   * Adds a claim, replacing any claim of the same name; a {@code null} value is left out.
   *
   * @param name  The claim name
   * @param value The claim value
   */
  public void addClaim(String name, @Nullable Object value) {
    if (value != null) this.claims.put(name, value);
  }

  /** @return the claims as an unmodifiable map, e.g. to build the token */
  public Map<String, Object> getClaims() {
    return Collections.unmodifiableMap(this.claims);
  }

}
