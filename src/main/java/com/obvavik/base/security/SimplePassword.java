package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

/**
 * The salted SHA-256 password format "s" followed by a digit n (the hash is repeated 2^(11+n)
 * times), stored as the code, the Base64 salt and the Base64 hash.
 */
public final class SimplePassword extends PasswordFormat {

  private static final int SALT_LENGTH_BYTES = 8;

  /** The length of the salt in Base64. */
  private static final int SALT_LENGTH_CHARS = 12;

  private final String algorithm;

  private SimplePassword(String algorithm) {
    super(SALT_LENGTH_BYTES);
    this.algorithm = algorithm;
  }

  /**
   * @param algorithm The algorithm code, e.g. "s5".
   *
   * @throws PasswordFormatException If the code is not 's' followed by a digit.
   */
  public static SimplePassword getInstance(String algorithm) throws PasswordFormatException {
    if (algorithm.length() != 2 || algorithm.charAt(0) != 's' || !Character.isDigit(algorithm.charAt(1)))
      throw new PasswordFormatException("Algorithm code not supported: " + algorithm);
    return new SimplePassword(algorithm);
  }

  @Override
  boolean check(String enteredPassword, String storedPassword) {
    if (storedPassword.length() <= 2 + SALT_LENGTH_CHARS) return false;
    String salt = storedPassword.substring(2, 2 + SALT_LENGTH_CHARS);
    return storedPassword.substring(2 + SALT_LENGTH_CHARS).equals(generateHash(enteredPassword, salt));
  }

  @Override
  byte[] generateHash(String password, byte[] salt) {
    try {
      return asBytes(SecurityUtils.encodePassword(password, asString(salt), this.algorithm));
    } catch (FoundationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  String format(byte[] salt, byte[] hash) {
    return this.algorithm + asString(salt) + asString(hash);
  }
}
