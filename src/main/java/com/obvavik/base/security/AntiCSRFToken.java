package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A CSRF token to be used to prevent Cross Site Request Forgery.
 *
 */
public final class AntiCSRFToken {

  /**
   * Tokens are made and read with this one key alias, so only parse can read what generateToken
   * produces.
   */
  private static final String KEY_ALIAS = "csrf-gcm";

  /**
   * The session ID stored in this token.
   */
  private final String sessionId;

  // Hide constructor
  private AntiCSRFToken(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * @return the session id stored in this token.
   */
  public String sessionId() {
    return this.sessionId;
  }

  /**
   * Returns a new generated GCM token from this object.
   *
   * @return a randomly generated token that can be used to check CSRF attempts.
   *
   * @see AntiCSRFToken#parse(String) to parse a token into a token object.
   */
  public String generateToken() {
    // Encryption uses a fresh random nonce each time, so the same session ID gives a different
    // token on each call. The result is null if encryption fails.
    return GCM.encrypt(KEY_ALIAS, this.sessionId, BinaryFormat.BASE_64_URL);
  }

  /**
   * Returns a new generated GCM token for a given session ID.
   *
   * @param sessionId The session ID to store in the token.
   *
   * @return the corresponding token.
   *
   * @see AntiCSRFToken#parse(String) to parse a token into a token object.
   */
  public static String generateToken(String sessionId) {
    AntiCSRFToken token = new AntiCSRFToken(sessionId);
    return token.generateToken();
  }

  /**
   * Parses the value of a token.
   *
   * @param token The token to parse.
   *
   * @return The corresponding anti CSRF token object or <code>null</code> if the token could not be parsed.
   */
  public static @Nullable AntiCSRFToken parse(String token) {
    // The result is null for a token that is badly encoded, too short, or fails the GCM tag check.
    String sessionId = GCM.decrypt(KEY_ALIAS, token, BinaryFormat.BASE_64_URL);
    if (sessionId != null)
      return new AntiCSRFToken(sessionId);
    else return null;
  }

}
