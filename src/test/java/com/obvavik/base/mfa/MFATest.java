package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class MFATest {

  @Test
  void totpChallengeOfMember() throws Exception {
    Database db = Database.open();
    Member member = Member.create(db);
    member.setUsername("ann");
    member.insert(db);
    assertTrue(MFA.isEnabled());
    assertTrue(MFA.isSupportedType("totp"));
    assertFalse(MFA.isSupportedType("sms"));
    assertFalse(MFA.isRequired(db, member));

    Authenticator app = Authenticator.create(db);
    app.setType("totp");
    app.setPublicId(UUID.randomUUID().toString());
    app.setSecret("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"); // "12345678901234567890" in base32
    app.setMember(member);
    app.setVerified(true);
    app.insert(db);
    assertTrue(MFA.isRequired(db, member));

    MockHttpServletRequest start = new MockHttpServletRequest();
    start.setParameter("remember", "true");
    ChallengeRequest issued = MFA.challenge(db, member, start, List.of(app));
    assertEquals(ChallengeRequest.Status.ISSUED, issued.getStatus());
    String id = issued.getChallenge().getId();
    assertEquals(ChallengeRequest.Status.READY, MFA.createChallenge(db, app, member).getStatus());
    assertSame(issued.getChallenge(), MFA.createChallenge(db, app, member).getChallenge());
    MockHttpSession session = (MockHttpSession) start.getSession();
    assertTrue(MFA.hasRememberMe(start));
    assertFalse(MFA.isPasswordChangedSinceChallenge(start, member));

    String code = totp("12345678901234567890", System.currentTimeMillis() / 30_000);
    String wrong = code.equals("000000") ? "000001" : "000000";
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.checkChallenge(answer(session, "other", code), db));
    assertEquals(ChallengeResult.FAILURE, MFA.checkChallenge(answer(session, id, wrong), db));
    assertEquals(ChallengeResult.SUCCESS, MFA.checkChallenge(answer(session, id, code), db));
    assertNotNull(app.getLastUsed());

    // each failed answer counts: the fifth locks the authenticator
    for (int i = 0; i < 5; i++)
      assertNotEquals(ChallengeResult.LOCKED_OUT, MFA.checkChallenge(answer(session, id, wrong), db));
    assertEquals(ChallengeResult.LOCKED_OUT, MFA.checkChallenge(answer(session, id, code), db));

    member.setLastPasswordChange(new Date(System.currentTimeMillis() + 1000));
    assertTrue(MFA.isPasswordChangedSinceChallenge(start, member));
  }

  private static MockHttpServletRequest answer(MockHttpSession session, String challenge, String code) {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setSession(session);
    req.setParameter("challenge", challenge);
    req.setParameter("code", code);
    return req;
  }

  /** The six-digit code of RFC 6238 (HMAC-SHA1) for the time step. */
  private static String totp(String key, long step) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
    byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int o = h[h.length - 1] & 0xf;
    return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1_000_000);
  }
}
