/*
 * Drives the MFA facade end to end against the database of a shared temporary web folder. The TOTP
 * tests add authenticators with the secret of the RFC 6238 test vectors, so the totp helper here
 * computes the code the server expects for the current 30-second step. A challenge is started with
 * one request, and every answer is a fresh request that reuses the session created by that start,
 * as a browser would. The email test runs a GreenMail server on a free local port and reads the
 * code out of the delivered message.
 */
package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.organization.OrganizationMailTest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class MFATest {

  /** The web app's folder: the lockout cache, key store and settings go there. */
  @TempDir
  static Path web;

  @BeforeAll
  static void app() {
    // Runs once, before any test opens the database, so every test works in the same temporary
    // folder.
    Settings.setup(web.toFile());
  }

  /** The caches are closed as on the web app's stop, before the folder is removed. */
  @AfterAll
  static void stopCaches() {
    CacheProvider.shutdown();
  }

  @Test
  void totpChallengeOfMember() throws Exception {
    Database db = Database.open();
    Member member = Member.create(db);
    member.setUsername("ann");
    member.insert(db);
    assertTrue(MFA.isEnabled());
    assertTrue(MFA.isSupportedType("totp"));
    assertFalse(MFA.isSupportedType("sms"));
    // With no authenticator yet, MFA is not required; adding one verified TOTP authenticator below
    // turns it on.
    assertFalse(MFA.isRequired(db, member));

    Authenticator app = totpApp(db, member);
    assertTrue(MFA.isRequired(db, member));

    MockHttpServletRequest start = new MockHttpServletRequest();
    start.setParameter("remember", "true");
    // The remember parameter on this starting request is what hasRememberMe reads back later, and
    // this call creates the session that the answers reuse.
    ChallengeRequest issued = MFA.challenge(db, member, start, List.of(app));
    assertEquals(ChallengeRequest.Status.ISSUED, issued.getStatus());
    String id = issued.getChallenge().getId();
    // While the issued challenge is open, createChallenge reports READY and hands back that same
    // object instead of making a new one, so the id kept in the session stays valid.
    assertEquals(ChallengeRequest.Status.READY, MFA.createChallenge(db, app, member).getStatus());
    assertSame(issued.getChallenge(), MFA.createChallenge(db, app, member).getChallenge());
    MockHttpSession session = (MockHttpSession) start.getSession();
    assertTrue(MFA.hasRememberMe(start));
    assertFalse(MFA.isPasswordChangedSinceChallenge(start, member));

    // Computed from the same clock as the server; wrong is picked so it never equals the right
    // code, even when that code is 000000.
    String code = totp("12345678901234567890", System.currentTimeMillis() / 30_000);
    String wrong = code.equals("000000") ? "000001" : "000000";
    // An id other than the session's challenge is refused before the code is looked at.
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.checkChallenge(answer(session, "other", code), db));
    assertEquals(ChallengeResult.FAILURE, MFA.checkChallenge(answer(session, id, wrong), db));
    assertEquals(ChallengeResult.SUCCESS, MFA.checkChallenge(answer(session, id, code), db));
    // A successful answer stamps the authenticator's last use.
    assertNotNull(app.getLastUsed());

    // each failed answer counts: the fifth locks the authenticator
    for (int i = 0; i < 5; i++)
      assertNotEquals(ChallengeResult.LOCKED_OUT, MFA.checkChallenge(answer(session, id, wrong), db));
    // Once the authenticator is locked, even the right code is refused.
    assertEquals(ChallengeResult.LOCKED_OUT, MFA.checkChallenge(answer(session, id, code), db));

    // A password change one second from now lies after the challenge started, so the check against
    // the starting request turns true.
    member.setLastPasswordChange(new Date(System.currentTimeMillis() + 1000));
    assertTrue(MFA.isPasswordChangedSinceChallenge(start, member));
  }

  @Test
  void switchAuthenticatorKeepsSession() throws Exception {
    Database db = Database.open();
    Member member = Member.create(db);
    member.setUsername("cat");
    member.insert(db);
    // Two TOTP authenticators for one member, and only the second gets a last-use time.
    Authenticator first = totpApp(db, member), second = totpApp(db, member);
    second.setLastUsed(new Date());
    MockHttpServletRequest start = new MockHttpServletRequest();
    // no authenticator asked for: the most recently used one
    assertEquals(ChallengeRequest.Status.ISSUED, MFA.challenge(db, member, start, List.of(first, second)).getStatus());
    MockHttpSession session = (MockHttpSession) start.getSession();
    // The session keeps the chosen authenticator by its public id.
    assertEquals(second.getPublicId(), session.getAttribute(MFA.SESSION_AUTHENTICATOR));

    MockHttpServletRequest change = new MockHttpServletRequest();
    // The switch request carries the same session, and the assert below shows the switch does not
    // replace it.
    change.setSession(session);
    change.setParameter("authenticator", first.getPublicId());
    ChallengeRequest switched = MFA.switchAuthenticator(db, member, change, List.of(first, second));
    assertEquals(ChallengeRequest.Status.ISSUED, switched.getStatus());
    assertSame(session, change.getSession(false));
    assertEquals(first.getPublicId(), session.getAttribute(MFA.SESSION_AUTHENTICATOR));
    // Switching also issues a new challenge and stores its id in the session in place of the old
    // one.
    assertEquals(switched.getChallenge().getId(), session.getAttribute(MFA.SESSION_CHALLENGE));

    change.setParameter("authenticator", "unknown");
    // An unknown public id, or an empty list of authenticators, gives ERROR.
    assertEquals(ChallengeRequest.Status.ERROR, MFA.switchAuthenticator(db, member, change, List.of(first, second)).getStatus());
    assertEquals(ChallengeRequest.Status.ERROR, MFA.switchAuthenticator(db, member, change, List.of()).getStatus());
  }

  /**
   * Inserts a verified TOTP authenticator for the member; the random public id keeps two of them
   * for one member apart.
   */
  private static Authenticator totpApp(Database db, Member member) throws Exception {
    Authenticator app = Authenticator.create(db);
    app.setType("totp");
    app.setPublicId(UUID.randomUUID().toString());
    app.setSecret("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"); // "12345678901234567890" in base32
    app.setMember(member);
    app.setVerified(true);
    app.insert(db);
    return app;
  }

  @Test
  void emailCodeSentAndVerified() throws Exception {
    int port;
    // Binding to port 0 lets the system pick a free port; the socket is closed again so GreenMail
    // can take it.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Path global = Files.createDirectories(web.resolve("WEB-INF/config")).resolve("global.properties");
    Files.copy(Path.of("src/main/webapp/WEB-INF/config/global.properties"), global); // the shipped settings
    // The shipped settings, with this test's SMTP address and port appended.
    Files.writeString(global, "smtpServerAddress=127.0.0.1\nsmtpServerPort=" + port + "\n", StandardOpenOption.APPEND);
    GlobalSettings.setup(global.toFile());
    // Created now but started only after the first challenge, so that first one meets no server.
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    try {
      Database db = Database.open();
      Member member = Member.create(db);
      member.setUsername("bob");
      member.setEmail("bob@example.org");
      member.insert(db);
      Authenticator mail = Authenticator.create(db);
      mail.setType("email-otp");
      mail.setPublicId(UUID.randomUUID().toString());
      mail.setMember(member);
      // An email-otp authenticator, neither verified nor given a secret; its code goes to the
      // member's email address.
      mail.insert(db);

      // the SMTP server down: no code goes out and no challenge stands, so the next one sends the code
      assertEquals(ChallengeRequest.Status.ERROR, MFA.createChallenge(db, mail, member).getStatus());
      smtp.start();
      ChallengeRequest issued = MFA.createChallenge(db, mail, member);
      assertEquals(ChallengeRequest.Status.ISSUED, issued.getStatus());
      assertTrue(smtp.waitForIncomingEmail(10000, 1));
      assertEquals("bob@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
      // The message carries a DKIM signature that checks out against the shipped default key.
      assertTrue(OrganizationMailTest.verify(GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0])));
      // The code is the six digits that follow code is in the message body.
      Matcher m = Pattern.compile("code is (\\d{6})").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
      assertTrue(m.find());
      String id = issued.getChallenge().getId();
      // MFA.verify takes the challenge id and code directly, without a request or session.
      assertEquals(ChallengeResult.FAILURE, MFA.verify(db, mail, id, m.group(1).equals("000000") ? "000001" : "000000"));
      assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, mail, id, m.group(1)));
    } finally {
      smtp.stop();
      // The test's settings file is removed, and the global settings are set up again from its
      // path.
      Files.delete(global);
      GlobalSettings.setup(global.toFile());
    }
  }

  /**
   * Builds an answer post: the shared session plus the challenge and code parameters that
   * checkChallenge reads.
   */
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
    // The key is the ASCII bytes of the string, and the counter is the step as 8 big-endian bytes.
    byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    // The low four bits of the last HMAC byte give an offset from 0 to 15.
    int o = h[h.length - 1] & 0xf;
    // The four bytes at that offset, read big-endian with the sign bit cleared, are taken modulo
    // 1,000,000 and zero-padded; a value of 1,000,042 gives 000042.
    return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1_000_000);
  }
}
