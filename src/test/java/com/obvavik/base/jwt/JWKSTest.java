/*
 * Checks that the key set named by a test issuer's OpenID configuration loads and is searched by
 * key ID, and that fetching a path the issuer does not serve fails with the HTTP status in the
 * message.
 */
package com.obvavik.base.jwt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JWKSTest {

  @Test
  void issuerKeysFoundThroughItsOpenIdConfiguration() throws Exception {
    try (TestIssuer issuer = new TestIssuer()) {
      JWKS jwks = JWKS.load(OpenIdConfiguration.load(issuer.url + "/").getJwksUri());
      assertEquals(issuer.keys.getPublic(), jwks.getKey("k1").toPublicKey());
      assertNull(jwks.getKey("k2"));
      assertFalse(jwks.hasExpired());
      JWTException missing = assertThrows(JWTException.class, () -> JWKS.load(issuer.url + "/nothing"));
      assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
    }
  }
}
