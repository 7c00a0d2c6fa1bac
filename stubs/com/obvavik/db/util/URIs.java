/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.model.URI;

public final class URIs {
  private URIs() {}

  /** scheme://host[:port]path, the port left out when it is the scheme's default. */
  public static String getURIString(URI uri) {
    Integer p = uri.getPort();
    boolean std = p == null || p < 0 || (p == 80 && "http".equals(uri.getScheme())) || (p == 443 && "https".equals(uri.getScheme()));
    return uri.getScheme() + "://" + (uri.getHost() == null ? "" : uri.getHost().getName()) + (std ? "" : ":" + p) + uri.getPath();
  }
  /** Whether the URI, or its host, is outside the server. */
  public static boolean isExternal(URI uri) { return Boolean.TRUE.equals(uri.getExternal()) || (uri.getHost() != null && uri.getHost().isExternal()); }
}
