package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A manager of authorization codes.
 *
 * <p>
 * Provides methods to issue and revoke authorization codes.
 * Codes are generated as 128 random bits using {@link Passwords#randomBytes(int, BinaryFormat)}.
 *
 */
public final class CodeManager {
  /**
   * One shared store per JVM; the private constructor prevents other instances.
   */
  private final static CodeManager SINGLETON = new CodeManager();

  final static int MAX_CAPACITY = 10_000;

  private final MemoryTokenStorage<AuthorizationCode> storage =
      new MemoryTokenStorage<>(MAX_CAPACITY, 5L, TimeUnit.MINUTES);

  /**
   * Create a new code manager
   */
  private CodeManager() {
  }

  /**
   * @return the singleton instance of the code manager.
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Issue an authorization code for the client and member.
   *
   * <p>The default validity duration for codes is 10 minutes.
   *
   * @param clientId    the client ID
   * @param redirectURI the redirect URI to return to
   * @param memberId    the member ID
   * @param scope       the scope
   *
   * @return the authorization code.
   *
   * @throws OAuthException If the code could not be registered
   */
  public String issue(String clientId, String redirectURI, long memberId, @Nullable String scope)
      throws OAuthException {
    return issue(clientId, redirectURI, memberId, scope, null, null);
  }

  /**
   * Issue an authorization code for the client and member with optional PKCE parameters.
   *
   * <p>The default validity duration for codes is 10 minutes.
   *
   * @param clientId            the client ID
   * @param redirectURI         the redirect URI to return to
   * @param memberId            the member ID
   * @param scope               the scope
   * @param codeChallenge       the PKCE code challenge (nullable)
   * @param codeChallengeMethod the PKCE challenge method (nullable)
   *
   * @return the authorization code.
   *
   * @throws OAuthException If the code could not be registered
   */
  public String issue(String clientId, String redirectURI, long memberId, @Nullable String scope,
      @Nullable String codeChallenge, @Nullable String codeChallengeMethod) throws OAuthException {
    // 16 random bytes give 128 bits, which is 32 characters in hex.
    final String code = Passwords.randomBytes(16, BinaryFormat.HEX);
    // A null scope is stored as an empty string, so codes issued here never hold a null scope.
    this.storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId,
        scope != null ? scope : "", codeChallenge, codeChallengeMethod));
    return code;
  }

  /**
   * Returns an authorization code with the specified code string if the client and redirect match.
   *
   * <p>This will also clear the code corresponding to the supplied code if it matches or has expired.
   *
   * @param code     the code to search for
   * @param clientId the client ID
   * @param redirect the redirect URI
   *
   * @return the authorization code otherwise <code>null</code>
   */
  public @Nullable AuthorizationCode consumeIfMatch(String code, String clientId, String redirect) {
    return consumeIfMatch(code, clientId, redirect, null);
  }

  /**
   * Returns an authorization code with the specified code string if the client, redirect, and optional
   * PKCE code verifier all match.
   *
   * <p>This will also clear the code corresponding to the supplied code if it matches or has expired.
   *
   * @param code         the code to search for
   * @param clientId     the client ID
   * @param redirect     the redirect URI
   * @param codeVerifier the PKCE code verifier (nullable)
   *
   * @return the authorization code otherwise <code>null</code>
   */
  public @Nullable AuthorizationCode consumeIfMatch(String code, String clientId, String redirect,
      @Nullable String codeVerifier) {
    // An unknown code returns null and leaves storage untouched.
    final AuthorizationCode authCode = this.storage.get(code);
    if (authCode == null)
      return null;

    final boolean match = authCode.match(clientId, redirect);
    final boolean expired = authCode.hasExpired();
    // All three checks are made before any removal, so removal does not depend on the PKCE result.
    final boolean pkceValid = authCode.verifyCodeVerifier(codeVerifier);

    // Once the client and redirect match, the code is removed even if it has expired or PKCE
    // fails, so it can be presented only once. A request from another client leaves an unexpired
    // code in place.
    if (match || expired) {
      this.storage.remove(code);
    }

    // The code is returned only when the client and redirect match, it has not expired and PKCE
    // passes.
    return match && !expired && pkceValid ? authCode : null;
  }

  /**
   * @param code the code to search for
   *
   * @return the authorization code with the specified code string.
   */
  public @Nullable AuthorizationCode get(String code) {
    return this.storage.get(code);
  }

  /**
   * Returns the number of codes.
   *
   * @return the number of codes.
   */
  public int size() {
    return this.storage.size();
  }

  /**
   * @return the maximum number of codes cached.
   */
  public static int getMaxCapacity() {
    return MAX_CAPACITY;
  }

  /**
   * Returns the codes.
   *
   * @return An unmodifiable collection of codes
   */
  public Collection<AuthorizationCode> getCodes() {
    // Callers cannot add or remove codes through this collection.
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Purges all expired authorization codes.
   *
   * @return the number of authorization codes removed.
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Revoke the authorization codes for the specified client.
   *
   * @param clientId the client ID
   *
   * @return the number of authorization codes removed.
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  /**
   * @return when the codes were last purged, if known.
   */
  public @Nullable OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  /**
   * Removes all codes.
   *
   * @return The number of items removed.
   */
  public int clear() {
    // Unlike purge, this also removes codes that have not expired.
    return this.storage.removeAll();
  }

  /**
   * Handles shutting down the service gracefully.
   */
  public void destroy() {
    this.storage.destroy();
  }

}
