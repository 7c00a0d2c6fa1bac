// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import java.util.HexFormat;

/** Ways to write bytes as text. */
public enum BinaryFormat {
  HEX, BASE_64, BASE_64_URL;

  /** Same as {@link #BASE_64_URL}. */
  public static final BinaryFormat base64url = BASE_64_URL;

  /** @return the bytes as text (base64url without padding) */
  public String encode(byte[] bytes) {
    return switch (this) {
      case HEX -> HexFormat.of().formatHex(bytes);
      case BASE_64 -> java.util.Base64.getEncoder().encodeToString(bytes);
      case BASE_64_URL -> java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    };
  }

  /** @return the bytes of the text; IllegalArgumentException if it is not in this format */
  public byte[] decode(String text) {
    return switch (this) {
      case HEX -> HexFormat.of().parseHex(text);
      case BASE_64 -> java.util.Base64.getDecoder().decode(text);
      case BASE_64_URL -> java.util.Base64.getUrlDecoder().decode(text);
    };
  }
}
