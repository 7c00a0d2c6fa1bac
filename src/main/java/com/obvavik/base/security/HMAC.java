/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of a string and encodes the 32-byte result with the
 * caller's BinaryFormat. The alias overload fetches, or first generates, the key from KeyStorage,
 * then delegates to the key overload. Failures yield null.
 */
package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to generate SHA256 HMAC.
 *
 */
public final class HMAC {

  private static final Logger LOGGER = LoggerFactory.getLogger(HMAC.class);

  private static final String HMAC_ALGORITHM = "HmacSHA256";

  private HMAC() {
    // Nothing to do.
  }

  public static String digest(String keyAlias, String value, BinaryFormat format) {
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.HmacSHA256);
    return digest(key, value, format);
  }

  public static String digest(Key key, String value, BinaryFormat format) {
    String digest = null;
    try {
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(key);
      // Always 32 bytes, whatever the input length.
      byte[] bytes = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
      digest = format.encode(bytes);
    } catch (GeneralSecurityException ex) {
      // digest stays null in this case.
      LOGGER.warn("Unable to generate digest: {}", ex.getMessage());
    }
    return digest;
  }

}
