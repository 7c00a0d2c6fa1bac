// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.security.SecureRandom;

/** Makes secrets. */
public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Passwords() {}

  /** @return the given number of secure random bytes, encoded in the format */
  public static String randomBytes(int count, BinaryFormat format) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }
}
