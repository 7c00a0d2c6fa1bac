/*
 * Checks TOTPVerifier's base32 decoding and six-digit codes against the SHA-1 test vectors of RFC
 * 6238, then a live challenge answered with the code of the current 30-second step.
 */
package com.obvavik.base.mfa.totp;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.db.model.Authenticator;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TOTPVerifierTest {

  /** The secret of RFC 6238's SHA-1 test vectors ("12345678901234567890") in base32. */
  private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

  @Test
  void codesOfRFC6238() {
    // Lower case decodes the same as upper case.
    byte[] key = TOTPVerifier.base32(SECRET.toLowerCase());
    assertArrayEquals("12345678901234567890".getBytes(StandardCharsets.US_ASCII), key);
    // the last six digits of the RFC's eight-digit values
    assertEquals("287082", TOTPVerifier.code(key, 59 / 30));
    assertEquals("081804", TOTPVerifier.code(key, 1111111109L / 30));
    assertEquals("005924", TOTPVerifier.code(key, 1234567890L / 30));
    assertEquals("279037", TOTPVerifier.code(key, 2000000000L / 30));
    // The digit 1 lies outside the base32 alphabet, so decoding throws.
    assertThrows(IllegalArgumentException.class, () -> TOTPVerifier.base32("GEZ1"));
  }

  @Test
  void currentCodeAnswersTheChallengeOnce() throws Exception {
    Authenticator app = new Authenticator();
    app.setPublicId("totp-1");
    app.setSecret(SECRET);
    TOTPVerifier totp = new TOTPVerifier();
    String now = TOTPVerifier.code(TOTPVerifier.base32(SECRET), System.currentTimeMillis() / 30_000);
    String wrong = now.equals("000000") ? "000001" : "000000";

    Challenge c = totp.issueChallenge(app, null).getChallenge();
    assertEquals(ChallengeResult.FAILURE, totp.verifyChallenge(app, c.getId(), wrong));
    assertEquals(ChallengeResult.SUCCESS, totp.verifyChallenge(app, c.getId(), now));
    // A code that was accepted once has used the challenge up.
    assertEquals(ChallengeResult.INVALID_CHALLENGE, totp.verifyChallenge(app, c.getId(), now));
  }
}
