package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Issues, looks up and revokes OAuth access tokens, kept in memory.
 *
 * <p>Expired tokens are purged every five minutes.
 *
 * @see AccessToken
 */
public final class AccessTokenManager {

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  static final int MAX_CAPACITY = 100_000;

  private final MemoryTokenStorage<AccessToken> storage =
      new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  private AccessTokenManager() {
  }

  /** @return the singleton instance of the access token manager. */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issue an access token.
   *
   * @param clientId The client ID
   * @param memberId The member ID
   * @param scope    The authorized scopes; may be {@code null} for an empty scope
   * @param maxAge   How long the token is valid, in seconds
   *
   * @return the new token
   *
   * @throws OAuthException If the token could not be stored
   */
  public AccessToken issue(String clientId, long memberId, @Nullable String scope, long maxAge) throws OAuthException {
    // 32 random bytes in hex: 256 bits
    AccessToken token = new AccessToken(Passwords.randomBytes(32, BinaryFormat.HEX), clientId, memberId,
        scope != null ? scope : "", maxAge);
    this.storage.store(token);
    return token;
  }

  /**
   * @param token The token string
   *
   * @return the token stored under that string (expired or not) or {@code null}
   */
  public @Nullable AccessToken get(String token) {
    return this.storage.get(token);
  }

  /**
   * Revoke an access token.
   *
   * @param token The token string
   *
   * @return the token revoked or {@code null} if there was none
   */
  public @Nullable AccessToken revoke(String token) {
    return this.storage.remove(token);
  }

}
