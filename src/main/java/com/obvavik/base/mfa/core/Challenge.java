package com.obvavik.base.mfa.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.jspecify.annotations.Nullable;

/**
 * A challenge issued for an authenticator, valid until it expires or is answered.
 *
 * <p>The ID is 32 random bytes in base64url; WebAuthn uses it as its challenge.
 *
 * @see ChallengeManager
 */
public final class Challenge {

  private final String id;
  private final String authenticatorId;
  private final @Nullable String code;
  private final long expires;

  Challenge(String id, String authenticatorId, @Nullable String code, long expires) {
    this.id = id;
    this.authenticatorId = authenticatorId;
    this.code = code;
    this.expires = expires;
  }

  /** @return the challenge ID */
  public String getId() {
    return this.id;
  }

  /** @return the public ID of the authenticator challenged */
  public String getAuthenticatorId() {
    return this.authenticatorId;
  }

  /** @return whether the challenge has expired */
  public boolean hasExpired() {
    return System.currentTimeMillis() > this.expires;
  }

  /**
   * Compares the response with the code sent, in constant time.
   *
   * @param response The code entered by the user
   *
   * @return {@code true} if a code was sent and the response is that code
   */
  public boolean matches(@Nullable String response) {
    return this.code != null && response != null && MessageDigest.isEqual(
        this.code.getBytes(StandardCharsets.UTF_8), response.trim().getBytes(StandardCharsets.UTF_8));
  }

}
