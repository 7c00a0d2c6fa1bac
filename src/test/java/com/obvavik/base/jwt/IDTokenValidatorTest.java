package com.obvavik.base.jwt;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.Settings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDTokenValidatorTest {

  @TempDir
  Path webapp;

  @Test
  void idTokenCheckedWithIssuerKeys() throws Exception {
    try (TestIssuer issuer = new TestIssuer()) {
      Path config = Files.createDirectories(webapp.resolve("WEB-INF/config"));
      Files.writeString(config.resolve("identity-config.xml"), "<identity-config default-authentication=\"any\">"
          + "<provider authority-url=\"" + issuer.url + "\" client-id=\"app-1\" id=\"test\" email-verification=\"required\"/>"
          + "</identity-config>");
      Settings.setup(webapp.toFile());
      SecurityUtils.getIdentityConfig(true);
      IDTokenValidator validator = new IDTokenValidator();
      long now = System.currentTimeMillis();
      PrivateKey key = issuer.keys.getPrivate();

      Claims claims = validator.validate(token(issuer.url, "app-1", "ann@example.org", true, now + 600_000, key));
      assertNotNull(claims);
      assertEquals("ann@example.org", claims.get("email"));

      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(2048);
      PrivateKey other = gen.generateKeyPair().getPrivate();
      assertNull(validator.validate(token(issuer.url, "app-1", "ann@example.org", true, now + 600_000, other)), "other key");
      assertNull(validator.validate(token(issuer.url, "app-1", "ann@example.org", true, now - 600_000, key)), "expired");
      assertNull(validator.validate(token(issuer.url, "app-2", "ann@example.org", true, now + 600_000, key)), "other audience");
      assertNull(validator.validate(token(issuer.url, "app-1", "bob@example.org", false, now + 600_000, key)), "email not verified");
    } finally {
      Settings.setup(new File("."));
      SecurityUtils.getIdentityConfig(true);
    }
  }

  private static String token(String iss, String aud, String email, boolean verified, long exp, PrivateKey key) {
    return Jwts.builder().header().keyId("k1").and()
        .issuer(iss).audience().add(aud).and().subject(email)
        .claim("email", email).claim("email_verified", verified)
        .issuedAt(new Date()).expiration(new Date(exp))
        .signWith(key).compact();
  }
}
