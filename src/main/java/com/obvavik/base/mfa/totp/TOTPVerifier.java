package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;

/**
 * Verifies time-based one-time passwords (TOTP, RFC 6238) from an authenticator app.
 *
 * <p>The authenticator's secret is the shared key in base32 (RFC 4648), as in {@code otpauth://} URIs.
 * Codes have six digits, a step of 30 seconds and are computed with HMAC-SHA1; the code of the
 * previous and next step are also accepted to allow for clock drift.
 */
public final class TOTPVerifier implements ChallengeIssuer, ChallengeVerifier {

  private static final long STEP_SECONDS = 30;

  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    // Nothing to send: the code is shown by the app
    return ChallengeRequest.issued(ChallengeManager.singleton().create(authenticator, null));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    byte[] key = base32(authenticator.getSecret());
    long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
    return ChallengeManager.singleton().verify(authenticator, challengeId, c -> {
      if (response == null) return false;
      byte[] given = response.trim().getBytes(StandardCharsets.US_ASCII);
      boolean ok = false;
      for (long s = step - 1; s <= step + 1; s++)
        ok |= MessageDigest.isEqual(code(key, s).getBytes(StandardCharsets.US_ASCII), given);
      return ok;
    });
  }

  /**
   * Computes the code of a time step (RFC 4226 HOTP with the step as counter).
   */
  static String code(byte[] key, long step) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
      int offset = h[h.length - 1] & 0x0f;
      int bin = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
      return String.format("%06d", bin % 1_000_000);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Decodes base32 (RFC 4648), ignoring case, spaces and padding.
   */
  static byte[] base32(String secret) {
    String s = secret.toUpperCase().replaceAll("[\\s=-]", "");
    ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
    int buffer = 0, bits = 0;
    for (char ch : s.toCharArray()) {
      int v = BASE32.indexOf(ch);
      if (v < 0) throw new IllegalArgumentException("Invalid base32 secret");
      buffer = (buffer << 5) | v;
      bits += 5;
      if (bits >= 8) {
        out.put((byte) (buffer >> (bits - 8)));
        bits -= 8;
      }
    }
    return out.array();
  }

}
