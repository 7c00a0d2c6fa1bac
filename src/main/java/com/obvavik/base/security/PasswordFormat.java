package com.obvavik.base.security;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Class for handling password encoding and SAFE password strings.
 *
 */
public abstract class PasswordFormat {

  protected final int saltLengthInBytes;

  PasswordFormat(int saltLength) {
    this.saltLengthInBytes = saltLength;
  }

  /**
   * Encodes the given password so it can be safed.
   *
   * @param password The plain text password to be encoded.
   */
  public final String encode(String password) {
    // A fresh salt per call, so encoding the same password twice gives different strings.
    byte[] salt = generateSalt();
    return format(salt, generateHash(password, salt));
  }

  /**
   * Return <code>true</code> if the entered password matches the safe entry.
   *
   * @param enteredPassword Password entered by the user (when logging in)
   * @param storedPassword Stored value for the password (from the safe)
   */
  abstract boolean check(String enteredPassword, String storedPassword);

  /**
   * Generates the hash for a given password and salt using the specific format.
   *
   * @param password The password to encode
   * @param salt The salt to use in generating the hash.
   *
   * @return The generated hash.
   */
  abstract byte[] generateHash(String password, byte[] salt);

  /**
   * Formats a generated salt and hash into the string format.
   *
   * @param salt The salt used to generate the hash
   * @param hash The hash to store.
   *
   * @return The formatted string value.
   */
  abstract String format(byte[] salt, byte[] hash);
  
  /**
   * Takes the salt as Base64 text and returns the hash as Base64 text.
   */
  public String generateHash(String password, String salt) {
    return asString(generateHash(password, asBytes(salt)));
  }

  /**
   * Generates a new random salt using SHA1PRNG.
   */
  protected byte[] generateSalt() {
    try {
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      // With a zero salt length, as in NilPassword, this returns an empty array.
      byte[] salt = new byte[this.saltLengthInBytes];
      sr.nextBytes(salt);
      return salt;
    } catch (NoSuchAlgorithmException e) {
      throw new UnforeseenException(e);
    }
  }

  /**
   * Converts a string to a byte array using Base64.
   */
  protected static byte[] asBytes(String s) {
    return Base64.decode(s.toCharArray());
  }

  /**
   * Converts a byte array to a string using Base64.
   */
  protected static String asString(byte[] bytes) {
    return new String(Base64.encode(bytes));
  }

  /**
   * Format for entries with no usable password: encode returns "" for any input, and check always
   * fails.
   */
  public static class NilPassword extends PasswordFormat {

    NilPassword() {
      super(0);
    }

    @Override
    boolean check(String enteredPassword, String storedPassword) {
      // Rejects every entered password, including an empty one.
      return false;
    }

    @Override
    byte[] generateHash(String password, byte[] salt) {
      return new byte[0];
    }

    @Override
    String format(byte[] salt, byte[] hash) {
      // Return an empty password; this will never be checked by the check() method
      return "";
    }

  }

}
