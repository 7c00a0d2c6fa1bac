// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import java.util.regex.Pattern;

/** Rules for URLs. */
public final class Rules {

  private static final Pattern HOST = Pattern.compile(
      "(?i)([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?)(\\.[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?)*\\.?|\\[[0-9a-f:.]+\\]");

  private Rules() {}

  /** @return whether the host is a valid domain name, IPv4 address or bracketed IPv6 address */
  public static boolean isValidHost(String host) {
    return host != null && host.length() <= 253 && HOST.matcher(host).matches();
  }

  /** @return the default port of the scheme (http 80, https 443, ftp 21), -1 if unknown */
  public static int getDefaultPort(String scheme) {
    if (scheme == null) return -1;
    return switch (scheme.toLowerCase()) {
      case "http" -> 80;
      case "https" -> 443;
      case "ftp" -> 21;
      default -> -1;
    };
  }

  /** @return a path encoded by URLEncoder (+ for spaces) made a URL path (%20 for spaces) */
  public static String URIDBPathToEncodedPath(String path) {
    return path.replace("+", "%20");
  }
}
