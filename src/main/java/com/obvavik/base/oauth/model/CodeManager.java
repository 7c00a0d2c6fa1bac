/*
 * Issues and redeems authorization codes, with a separate in-memory store for each of two flows so
 * that a code from one flow cannot be redeemed in the other. Each of the two singleton managers
 * owns a MemoryTokenStorage capped at 10,000 entries. Its scavenger first purges ten minutes after
 * creation and then every five minutes. Codes are created by issue and redeemed at most once by
 * consumeIfMatch, which removes them; get and getIfMatch only look them up. When a redeem misses,
 * the other managers are checked, and a code presented to the wrong flow is reported to the
 * security log.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Manages {@link AuthorizationCode} using a thread-safe in-memory token storage.
 *
 * <p>One manager instance exists per {@link Purpose} (OAuth flow and sign-in flow); use {@link #oauth()} or
 * {@link #signIn()}.
 *
 * <p>Expired codes are purged every five minutes to prevent leaking codes that were never exchanged.
 *
 * @see AuthorizationCode
 */
public final class CodeManager {

  /**
   * The flow a CodeManager's codes are issued in.
   */
  public enum Purpose {
    OAUTH,
    SIGN_IN;

    /** Lower-case hyphenated form used in log context, e.g. "oauth" / "sign-in". */
    public String id() {
      // OAUTH becomes "oauth" and SIGN_IN becomes "sign-in".
      return name().toLowerCase().replace('_', '-');
    }
  }

  /**
   * Built during class initialisation, so both stores and their scavenger threads start as soon as
   * the class is first used, and all callers share them.
   */
  private static final CodeManager OAUTH = new CodeManager(Purpose.OAUTH);
  private static final CodeManager SIGN_IN = new CodeManager(Purpose.SIGN_IN);
  private static final List<CodeManager> ALL = List.of(OAUTH, SIGN_IN);

  /**
   * Per-manager cap; once it is reached, issue throws an OAuthException until codes are consumed,
   * purged, revoked or cleared.
   */
  static final int MAX_CAPACITY = 10_000;

  private final MemoryTokenStorage<AuthorizationCode> storage =
      new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  private final Purpose purpose;

  /** The singleton manager for the OAuth flow. */
  public static CodeManager oauth() {
    return OAUTH;
  }

  /** The singleton manager for the sign-in flow. */
  public static CodeManager signIn() {
    return SIGN_IN;
  }

  /** All per-purpose managers. */
  public static List<CodeManager> all() {
    return ALL;
  }

  private CodeManager(Purpose purpose) {
    this.purpose = purpose;
  }

  /** @return the purpose this manager issues codes for */
  public Purpose purpose() {
    return this.purpose;
  }

  /**
   * Create and store an authorization code.
   *
   * @param clientId The client ID
   * @param redirectURI The registered redirect URI
   * @param memberId The member ID
   * @param scope The authorized scopes; may be {@code null} to default to an empty scope
   *
   * @return the code.
   *
   * @throws OAuthException If the code could not be stored
   */
  public String issue(String clientId, String redirectURI, long memberId, @Nullable String scope)
      throws OAuthException {
    return issue(clientId, redirectURI, memberId, scope, null, null);
  }

  /**
   * Create and store an authorization code.
   *
   * @param clientId            The client ID
   * @param redirectURI         The registered redirect URI
   * @param memberId            The member ID
   * @param scope               The authorized scopes; may be {@code null} to default to an empty scope
   * @param codeChallenge       The PKCE code challenge, or {@code null}
   * @param codeChallengeMethod The PKCE challenge method, or {@code null}
   *
   * @return the code.
   *
   * @throws OAuthException If the code could not be stored
   */
  public String issue(String clientId, String redirectURI, long memberId, @Nullable String scope,
      @Nullable String codeChallenge, @Nullable String codeChallengeMethod) throws OAuthException {
    // Sixteen random bytes rendered as hex; the result is the storage key and is later looked up
    // exactly as returned.
    String code = Passwords.randomBytes(16, BinaryFormat.HEX);
    // If the store is full, this throws before the code is returned, so a caller never holds a
    // code that was not stored. A null scope is stored as an empty string.
    storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId,
        scope != null ? scope : "", codeChallenge, codeChallengeMethod));
    return code;
  }

  /**
   * Attempts to consume an code.
   *
   * <p>An expired code is removed even if it does not match; a valid code that does not match is kept.</p>
   *
   * <p>This method removes the code and verifies it in one transaction.</p>
   *
   * @param code         The authorization code
   * @param clientId     The client ID
   * @param redirectURI  The redirect URI
   * @param codeVerifier The PKCE code verifier, or {@code null}
   *
   * @return the matching code or {@code null}.
   */
  public @Nullable AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI,
      @Nullable String codeVerifier) {
    AuthorizationCode r = storage.get(code);
    if (r == null) {
      logOtherPurpose(code, clientId);
      return null;
    }
    boolean match = r.match(clientId, redirectURI);
    boolean expired = r.hasExpired();
    // A live code that does not match is left in place, so a request with the wrong client or
    // redirect URI cannot burn the code. An expired code goes on to be removed whether it matches
    // or not.
    if (!match && !expired)
      return null;

    // only the caller that removes the code consumes it
    if (storage.remove(code) != r)
      return null;

    // the code must still be valid and pass the code verifier check
    if (!expired && r.verifyCodeVerifier(codeVerifier))
      return r;
    return null;
  }

  /**
   * If no code for this flow was found, warn if the value is a valid code issued in a different
   * flow — e.g. a sign-in code presented to the OAuth token endpoint, possibly as an attack.
   */
  private void logOtherPurpose(String code, String clientId) {
    for (CodeManager other : ALL) {
      // Each other manager holding the same value raises one alert; this manager is skipped
      // because its lookup already missed.
      if (other != this && other.storage.get(code) != null) {
        SecurityLog.alert(SecurityLog.EventType.OAUTH,
            "Rejected {} code for client {} presented for {}", other.purpose.id(), clientId,
            this.purpose.id());
      }
    }
  }

  /**
   * @param code The authorization code
   *
   * @return the matching code or {@code null}.
   */
  public @Nullable AuthorizationCode get(String code) {
    return storage.get(code);
  }

  /**
   * @param code        The authorization code
   * @param clientId    The client ID
   * @param redirectURI The redirect URI
   *
   * @return the matching code or {@code null}.
   */
  public @Nullable AuthorizationCode getIfMatch(String code, String clientId, String redirectURI) {
    AuthorizationCode result = storage.get(code);
    // Unlike consumeIfMatch, this leaves the code in place and does not check a PKCE verifier. An
    // expired code yields null but is not removed.
    return result != null && !result.hasExpired() && result.match(clientId, redirectURI) ? result : null;
  }

  /**
   * @return the number of the codes stored.
   */
  public int size() {
    return storage.size();
  }

  /**
   * @return the maximum number of codes that can be stored.
   */
  public static int getMaxCapacity() {
    return MAX_CAPACITY;
  }

  /**
   * @return A unmodifiable collection of codes.
   */
  public Collection<AuthorizationCode> getCodes() {
    // A snapshot copied under the read lock; later issues or removals do not change it.
    return storage.tokens();
  }

  /**
   * Remove all the expired codes.
   *
   * @return the number of entries removed
   */
  public int purge() {
    return storage.purge();
  }

  /**
   * Remove all codes for a specific oauth client; use when revoking a client's access.
   *
   * @param clientId Client ID.
   *
   * @return the number of codes of this client that were removed.
   */
  public int revokeForClient(String clientId) {
    return storage.removeForClient(clientId);
  }

  /**
   * @return the last time purged
   */
  public @Nullable OffsetDateTime getLastPurged() {
    // Null until the first purge, whether run by the scavenger or called directly.
    return storage.getLastPurged();
  }

  /**
   * Remove all stored codes.
   *
   * @return the number of entries removed
   */
  public int clear() {
    return storage.removeAll();
  }

  /**
   * Destroy this manager; this removes the scheduled scavenging of the codes.
   */
  public void destroy() {
    // Stops only the scheduled purge. Codes can still be issued and consumed, but expired ones now
    // leave only through purge, clear, revokeForClient or consumeIfMatch.
    storage.destroy();
  }

}
