// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Percent-encodes text as UTF-8 (spaces as %20). */
public final class URLCoder {

  private URLCoder() {}

  public static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** Decodes %XX sequences (and + as a space); a malformed sequence throws IllegalArgumentException. */
  public static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }
}
