/*
 * Encrypts and decrypts strings with AES in GCM mode, using secret keys fetched by alias from
 * KeyStorage and optionally bound to an extra authenticated string. Each public method fetches the
 * key and delegates to doEncrypt or doDecrypt. The encrypted layout is a 12-byte random nonce
 * followed by the ciphertext with its 16-byte tag, encoded with the caller's BinaryFormat.
 * Decryption splits that same layout, and any failure yields null rather than an exception. Nonces
 * come from one generator created in the static initializer and shared under a lock.
 */
package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple encryption/decryption utility using the GCM mode.
 *
 */
public final class GCM {

  /**
   * Every encrypted message starts with a nonce of exactly this many bytes, and doDecrypt splits
   * on this fixed prefix length.
   */
  private static final int GCM_NONCE_LENGTH   = 12;
  private static final int GCM_TAG_LENGTH     = 16;

  private static final Logger LOGGER = LoggerFactory.getLogger(GCM.class);

  /**
   * Shared by all threads; newNonce locks on this object before each draw.
   */
  private static Random SR;

  static {
    Random random;
    try {
      random = SecureRandom.getInstance("SHA1PRNG");
      // Draw once first so the generator seeds itself; the later seed only supplements it.
      random.nextBytes(new byte[1]);
      random.setSeed(System.nanoTime());
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Reverting to non-secure random generator due to {}",ex.getMessage(), ex);
      random = new Random();
    }
    SR = random;
  }

  private GCM() {
    // Utility class
  }

  public static String encrypt(String keyAlias, String message, BinaryFormat format) {
    // KeyStorage generates and stores a new key under this alias when none exists yet.
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES);
    byte[] encrypted = doEncrypt(key, message, null);
    // Null when doEncrypt failed.
    return encrypted != null ? format.encode(encrypted) : null;
  }

  public static String encrypt(String keyAlias, String message, String authenticated, BinaryFormat format) {
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES);
    byte[] encrypted = doEncrypt(key, message, authenticated);
    return encrypted != null ? format.encode(encrypted) : null;
  }

  /**
   *
   * @param message message to decrypt
   * @return data if the message is valid or <code>null</code>
   */
  public static @Nullable String decrypt(String keyAlias, String message, BinaryFormat format) {
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES);
    try {
      // A decoding failure reported as an IllegalArgumentException is turned into null, the same
      // result as a failed tag check.
      byte[] bytes = format.decode(message);
      return doDecrypt(key, bytes, null);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   *
   * @param message message to decrypt
   * @return data if the message is valid or <code>null</code>
   */
  public static @Nullable String decrypt(String keyAlias, String message, String authenticated, BinaryFormat format) {
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES);
    try {
      byte[] bytes = format.decode(message);
      // The authenticated string must match the one given at encryption exactly, or the tag check
      // fails and null is returned.
      return doDecrypt(key, bytes, authenticated);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  private static byte @Nullable [] doEncrypt(SecretKey key, String message, @Nullable String authenticated) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
      // generate a random nonce
      byte[] nonce = newNonce();
      // The tag length is passed in bits: 16 × 8 = 128.
      GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, nonce);
      // initialise the cipher
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      // encrypt the message
      byte[] plainText = message.getBytes(StandardCharsets.UTF_8);
      if (authenticated != null) {
        byte[] aad = authenticated.getBytes();
        cipher.updateAAD(aad);
      }
      // The output is the ciphertext with the 16-byte tag appended, so a 5-byte message gives 21
      // bytes here and 33 bytes after the nonce is prepended.
      byte[] cipherText = cipher.doFinal(plainText);
      // return nonce + ciphertext
      return merge(nonce, cipherText);
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to encrypt message: {}", ex.getMessage());
    }
    return null;
  }

  /**
   *
   * @param message message to decrypt
   * @return data if the message is valid or <code>null</code>
   */
  private static @Nullable String doDecrypt(SecretKey key, byte[] message, @Nullable String authenticated) {
    String plain = null;
    try {
      // Twelve bytes or fewer cannot hold a nonce plus any ciphertext. The shortest valid input,
      // from an empty message, is 12 + 16 = 28 bytes.
      if (message.length <= GCM_NONCE_LENGTH) return null;
      // Retrieve nonce
      byte[] nonce = Arrays.copyOf(message, GCM_NONCE_LENGTH);
      // Retrieve cyphertext
      byte[] cipherText = Arrays.copyOfRange(message, GCM_NONCE_LENGTH, message.length);
      // Decrypt
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
      GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, nonce);
      // initialise the cipher
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
      // Add AAD if any
      if (authenticated != null) {
        byte[] aad = authenticated.getBytes();
        cipher.updateAAD(aad);
      }
      // Decrypt
      byte[] plainText = cipher.doFinal(cipherText);
      plain = new String(plainText, StandardCharsets.UTF_8);
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to decrypt message: {}", ex.getMessage());
    }
    return plain;
  }

  private static byte[] newNonce() throws NoSuchAlgorithmException {
    byte[] nonce = new byte[GCM_NONCE_LENGTH];
    synchronized (SR) {
      SR.nextBytes(nonce);
    }
    return nonce;
  }

  private static byte[] merge(byte[] first, byte[] second) {
    // copyOf sizes the array for both parts and copies the first into the front; arraycopy then
    // fills the tail.
    byte[] merge = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, merge, first.length, second.length);
    return merge;
  }

}
