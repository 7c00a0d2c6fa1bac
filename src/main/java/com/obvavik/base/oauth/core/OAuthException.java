package com.obvavik.base.oauth.core;

/**
 * An OAuth error, carrying the error code to send back to the client.
 */
public final class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType type;

  private OAuthException(OAuthErrorType type, String description) {
    super(type.name() + ": " + description);
    this.type = type;
  }

  /**
   * @param type        The OAuth error code
   * @param description A description of the error for the developer of the client
   *
   * @return a new exception for this error
   */
  public static OAuthException error(OAuthErrorType type, String description) {
    return new OAuthException(type, description);
  }

  /** @return the OAuth error code */
  public OAuthErrorType getErrorType() {
    return this.type;
  }

}
