// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import com.obvavik.common.UnforeseenException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** MD5 digests. */
public final class MD5 {

  private MD5() {}

  /** @return the MD5 of the UTF-8 text, as 32 lower-case hex digits */
  public static String hash(String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }
}
