package com.obvavik.base.jwt;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * A public key of a JSON Web Key Set (RFC 7517); RSA keys are supported.
 */
final class JSONWebKey {

  private final JsonNode json;

  JSONWebKey(JsonNode json) {
    this.json = json;
  }

  /** @return the key ID ("kid") */
  @Nullable String keyId() {
    return this.json.hasNonNull("kid") ? this.json.get("kid").asText() : null;
  }

  /**
   * @return the public key
   *
   * @throws JWTException if the key is not a valid RSA key
   */
  PublicKey toPublicKey() throws JWTException {
    if (!"RSA".equals(this.json.path("kty").asText()))
      throw new JWTException("Unsupported key type for " + keyId());
    try {
      Base64.Decoder b64 = Base64.getUrlDecoder();
      BigInteger n = new BigInteger(1, b64.decode(this.json.path("n").asText()));
      BigInteger e = new BigInteger(1, b64.decode(this.json.path("e").asText()));
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new JWTException("Invalid key " + keyId(), ex);
    }
  }

}
