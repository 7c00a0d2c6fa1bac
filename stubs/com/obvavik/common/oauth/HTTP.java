// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.oauth;

/** Reads the HTTP Authorization header (RFC 7235, RFC 6750). */
public final class HTTP {

  private HTTP() {}

  /** @return the scheme of the header, e.g. "Bearer" or "Basic" (null if none) */
  public static String getAuthScheme(String authorization) {
    if (authorization == null || authorization.isBlank()) return null;
    String h = authorization.trim();
    int space = h.indexOf(' ');
    return space < 0 ? h : h.substring(0, space);
  }

  /** @return the token of a Bearer header (null if the header is not Bearer or has no valid token) */
  public static String getBearerToken(String authorization) {
    if (!"Bearer".equalsIgnoreCase(getAuthScheme(authorization))) return null;
    String token = authorization.trim().substring(6).trim();
    return token.matches("[A-Za-z0-9\\-._~+/]+=*") ? token : null;
  }
}
