// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/** Builds URLs. */
public final class URLs {

  private URLs() {}

  /** @return scheme://host[:port]path, the port left out when it is -1 or the scheme's default */
  public static String asString(String scheme, String host, int port, String path) {
    boolean usual = port <= 0 || port == Rules.getDefaultPort(scheme);
    return scheme + "://" + host + (usual ? "" : ":" + port) + (path == null ? "" : path);
  }
}
