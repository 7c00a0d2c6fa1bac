package com.obvavik.base.oauth.core;

/**
 * The error codes of OAuth 2.0 (RFC 6749) used by this library; the names are the codes as sent.
 */
public enum OAuthErrorType {

  /** The code, token or grant is invalid, expired, revoked or was issued to another client. */
  invalid_grant,

  /** The server cannot handle the request for now, e.g. when its token store is full. */
  temporarily_unavailable;

}
