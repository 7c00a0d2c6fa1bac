package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.oauth.Scope;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Authorization Code
 *
 * <p>
 * A record contains the member ID, client information + scope
 * required by the client.
 *
 * <p>The default validity duration for codes is 10 minutes.
 *
 */
public final class AuthorizationCode implements Token, Serializable {

  private static final long serialVersionUID = 20160405L;

  /**
   * 600000 ms is 10 × 60 × 1000, the ten-minute lifetime. Expiry checks, maxAge and the printed
   * expiry all derive from this value.
   */
  private static final long TEN_MINUTES_IN_MILLIS = 600000L;

  /**
   * The offset section is optional and there is no fraction of a second, so printed times are cut
   * to whole seconds.
   */
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern(
      "uuuu-MM-dd'T'HH:mm:ss[xxx]");

  private final String code;
  private final String clientId;
  private final String scope;
  private final String redirectURI;
  private final long memberId;
  private final OffsetDateTime issued;

  private final @Nullable String codeChallenge;
  private final @Nullable String codeChallengeMethod;

  /**
   * Create a new authorization code.
   *
   * @param code        the code to use
   * @param clientId    the client ID
   * @param redirectURI the redirect URI
   * @param memberId    the member ID
   * @param scope       the scope
   */
  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope) {
    this(code, clientId, redirectURI, memberId, scope, null, null);
  }

  /**
   * Create a new authorization code with optional PKCE parameters.
   *
   * @param code                the code to use
   * @param clientId            the client ID
   * @param redirectURI         the redirect URI
   * @param memberId            the member ID
   * @param scope               the scope
   * @param codeChallenge       the PKCE code challenge (nullable)
   * @param codeChallengeMethod the PKCE challenge method (nullable)
   */
  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope,
      @Nullable String codeChallenge, @Nullable String codeChallengeMethod) {
    this.code = Objects.requireNonNull(code);
    this.clientId = Objects.requireNonNull(clientId);
    this.redirectURI = Objects.requireNonNull(redirectURI);
    this.memberId = memberId;
    // The lifetime starts when this object is constructed, not when it is stored or first looked
    // up.
    this.issued = OffsetDateTime.now();
    // Scope is not null-checked here; CodeManager passes an empty string when no scope is given.
    this.scope = scope;
    this.codeChallenge = codeChallenge;
    this.codeChallengeMethod = codeChallengeMethod;
  }

  public String code() {
    return this.code;
  }

  @Override
  public String token() {
    return this.code;
  }

  @Override
  public String getClientId() {
    return this.clientId;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this.issued;
  }

  @Override
  public long maxAge(TimeUnit timeUnit) {
    // For example, MINUTES gives 10 and SECONDS gives 600. Conversion to coarser units truncates.
    return timeUnit.convert(TEN_MINUTES_IN_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Override
  public String scope() {
    return this.scope;
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  /**
   * @return the redirectURI
   */
  public String getRedirectURI() {
    return this.redirectURI;
  }

  /**
   * @return the memberId
   */
  @Override
  public long getMemberId() {
    return this.memberId;
  }

  /**
   * Check whether this {@link AuthorizationCode} was issued to this client application client/redirect-uri
   *
   * @param clientId    the client application id to check
   * @param redirectURI the redirect URL to check
   *
   * @return <code>true</code> if this {@link AuthorizationCode} was issued to this client application;
   * <code>false</code> otherwise.
   */
  public boolean match(String clientId, String redirectURI) {
    // Both values must be exactly equal, including case. Null arguments return false rather than
    // throwing.
    return this.clientId.equals(clientId) && this.redirectURI.equals(redirectURI);
  }

  /**
   * Verifies the PKCE code verifier against the stored challenge.
   *
   * @param verifier the code verifier from the token request (nullable)
   *
   * @return <code>true</code> if the verifier is valid, or if no challenge was stored
   */
  public boolean verifyCodeVerifier(@Nullable String verifier) {
    // A code issued without a challenge accepts any verifier, including null.
    if (this.codeChallenge == null) {
      return true;
    }
    if (verifier == null) {
      return false;
    }
    // An absent method means "plain", where the verifier is compared directly with the challenge.
    if (this.codeChallengeMethod == null || "plain".equals(this.codeChallengeMethod)) {
      return verifier.equals(this.codeChallenge);
    }
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The challenge is compared against BASE64URL(SHA-256(ASCII(verifier))) without padding.
      final byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
      final String computed = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
      return computed.equals(this.codeChallenge);
    } catch (final NoSuchAlgorithmException ex) {
      // Every Java platform must support SHA-256, so this path is not expected to run.
      throw new IllegalStateException("SHA-256 not available", ex);
    }
  }

  @Override
  public boolean hasExpired() {
    // A code is expired only strictly after ten minutes; at exactly 600000 ms it is still valid.
    // This reads the system clock on every call.
    return (System.currentTimeMillis() - this.issued.toInstant().toEpochMilli()) > TEN_MINUTES_IN_MILLIS;
  }

  /**
   * The time is in epoch milliseconds. Returns true only when the expiry instant is strictly
   * earlier.
   */
  public boolean expiresBefore(long time) {
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).toInstant()
        .isBefore(Instant.ofEpochMilli(time));
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    // OffsetDateTime.isBefore compares instants, so the two values may use different offsets.
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).isBefore(time);
  }

  /**
   * @return the date-time when this code expires
   */
  @Override
  public OffsetDateTime expires() {
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS);
  }

  @Override
  public String toString() {
    // The code value itself is left out of this text.
    return this.clientId + "/" + this.redirectURI + "/" + this.memberId + "/" + this.issued;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("authorization-code");
    out.field("code", this.code);
    out.field("client-id", this.clientId);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    out.field("redirect-uri", this.redirectURI);
    out.field("issued", this.issued.format(ISO8601_DATETIME));
    out.field("expires", this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).format(ISO8601_DATETIME));
    if (this.codeChallenge != null) {
      // The method is printed only when a challenge exists, and an absent method is shown as
      // "plain". The challenge itself is never printed.
      out.field("code-challenge-method", this.codeChallengeMethod != null ? this.codeChallengeMethod : "plain");
    }
    out.endObject();
  }
}
