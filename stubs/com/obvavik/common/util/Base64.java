// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import java.nio.charset.Charset;

/** Base64 (RFC 4648) with characters; decoding ignores line breaks. */
public final class Base64 {

  private Base64() {}

  public static char[] encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes).toCharArray();
  }

  public static byte[] decode(char[] chars) {
    return java.util.Base64.getMimeDecoder().decode(new String(chars));
  }

  /** @return the text that the base64 holds in the charset */
  public static String decode(String base64, Charset charset) {
    return new String(decode(base64.toCharArray()), charset);
  }

  /** @return the text that the base64 holds in the named charset */
  public static String decode(String base64, String charset) {
    return decode(base64, Charset.forName(charset));
  }
}
