/*
 * Tests sign-in and the account rules around it: password strength and hashing, login by email,
 * lockout after bad logins and bad password resets, and remember-me cookies across logout. It also
 * covers identity-config parsing, session user details drawn from group memberships, and token
 * revocation on password change. Tests that need settings write their own global.properties or
 * identity-config.xml into a JUnit temp folder and call the setup methods before the code under
 * test reads them. The tests share the database from Database.open and use distinct usernames, so
 * rows from one test do not collide with another's.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

class SignInTest {

  @Test
  void signInThenLockout(@TempDir Path app) throws Exception {
    Path settings = app.resolve("global.properties");
    // Equal minimum and maximum values fix the limits at exactly 3 bad attempts and a 1-minute
    // lock; forward slashes keep a Windows path intact, since backslash is an escape character in
    // a properties file.
    Files.writeString(settings, "minBadLogins=3\nmaxBadLogins=3\nminAccountLockout=1\nmaxAccountLockout=1\nlogsFolder=" + app.toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(settings.toFile());
    Settings.setup(app.toFile());
    // This re-reads the lockout limits from the global settings just set up.
    AccountLockout.retrieveSettings();
    try (Database db = Database.open()) {
      Member bob = Member.create(db);
      bob.setUsername("signin-bob");
      bob.setEmail("bob@signin.example");
      // Strength comes from the password levels
      assertFalse(SecurityUtils.isPasswordAtLeast("password1", "weak"));
      assertTrue(SecurityUtils.isPasswordAtLeast("Tq7#vLp2@xWz9!mR4&kYs8", "strong"));
      bob.setPassword(SecurityUtils.encodeAndSaltPassword("correct horse"));
      bob.insert(db);
      // By email, the canonical username comes back
      String[] credentials = { "bob@signin.example", "correct horse" };
      // The credentials array is both input and output: a sign-in by email rewrites element 0 to
      // the stored username.
      assertTrue(SecurityUtils.checkPassword(db, credentials, "127.0.0.1"));
      assertEquals("signin-bob", credentials[0]);
      // Wrong passwords count until the account is locked, then even the right one is refused
      for (int i = 0; i < 3; i++) {
        assertFalse(SecurityUtils.checkPassword(db, new String[] { "signin-bob", "wrong" }, "127.0.0.1"));
      }
      assertTrue(AccountLockout.isLoginLocked("signin-bob"));
      // Once locked, the right password is refused by an exception rather than a false result.
      assertThrows(LockedAccountException.class,
          () -> SecurityUtils.checkPassword(db, new String[] { "signin-bob", "correct horse" }, "127.0.0.1"));
      AccountLockout.unlockLogin("signin-bob");
      assertTrue(SecurityUtils.checkPassword(db, new String[] { "signin-bob", "correct horse" }, "127.0.0.1"));
      // Failed password resets count in their own cache, and a lock ends after its time (a minute here)
      for (int i = 0; i < 3; i++) AccountLockout.badResetPassword("bob@signin.example");
      assertTrue(AccountLockout.isResetPasswordLocked("bob@signin.example"));
      // Timeline: one failure at 0 s and two at about 30 s, so the lock is set at about 30 s; at
      // about 61 s the reset lock set near 0 s has expired, while this login lock still has about
      // 29 s left.
      AccountLockout.badLogin("signin-late", null, "127.0.0.1");
      Thread.sleep(30_000);
      for (int i = 0; i < 2; i++) AccountLockout.badLogin("signin-late", null, "127.0.0.1");
      Thread.sleep(31_000);
      assertFalse(AccountLockout.isResetPasswordLocked("bob@signin.example"));
      // That time runs from the failure that locks, not from the first one
      assertTrue(AccountLockout.isLoginLocked("signin-late"));
      // Failures that come at the same moment are all counted
      for (int round = 0; round < 50; round++) {
        String username = "signin-parallel" + round;
        // Three parallel threads each check the lock and then record a failure; all three failures
        // must count to reach the limit. Fifty rounds with fresh usernames give such races many
        // chances to happen.
        IntStream.range(0, 3).parallel().forEach(i -> {
          if (!AccountLockout.isLoginLocked(username)) AccountLockout.badLogin(username, null, "127.0.0.1");
        });
        assertTrue(AccountLockout.isLoginLocked(username));
      }
    }
  }

  @Test
  void logoutWithoutResponseIgnoresTheRememberMeCookie() throws Exception {
    try (Database db = Database.open()) {
      Member eve = Member.create(db);
      eve.setUsername("logout-eve");
      eve.setEmail("eve@logout.example");
      eve.setActivated(new Date());
      eve = eve.insert(db);
      MockHttpServletRequest req = new MockHttpServletRequest();
      MockHttpServletResponse res = new MockHttpServletResponse();
      req.getSession(true);
      SecurityUtils.setRememberMeCookie(db, req, res, eve);
      // Copying the response cookies onto the request acts like a browser sending the remember-me
      // cookie back.
      req.setCookies(res.getCookies());
      assertEquals(eve, SecurityUtils.checkRememberMeCookie(db, req, res));
      // With no response, logout cannot clear the cookie, and the cookie is still on the request;
      // the null that follows shows the server no longer accepts it.
      SecurityUtils.logout(db, req, null);
      assertNull(SecurityUtils.checkRememberMeCookie(db, req, res));
    }
  }

  @Test
  void identityConfigDecidesHowDomainsSignIn(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    Path config = Files.createDirectories(app.resolve("WEB-INF/config")).resolve("identity-config.xml");
    Files.writeString(config, "<identity-config default-authentication=\"any\">"
        + "<provider id=\"corp\" authority-url=\"https://login.corp.example\" client-id=\"c1\" title=\"Corp\"/>"
        + "<domain name=\"corp.example\" authentication=\"external\" providers=\"corp\"/></identity-config>");
    // Passing true makes the configuration be read again from the file just written.
    IdentityConfig identity = SecurityUtils.getIdentityConfig(true);
    // The domain rule for corp.example requires external sign-in through provider corp, while
    // other domains fall back to default-authentication any.
    assertFalse(identity.allowsPasswordForEmail("ann@corp.example"));
    assertTrue(identity.allowsIDTokenForEmail("ann@corp.example"));
    assertTrue(identity.allowsPasswordForEmail("bob@other.example"));
    assertTrue(identity.isExternalProvider("https://login.corp.example", "c1"));
    // A value the parser does not know gives the default configuration
    Files.writeString(config, "<identity-config><portal title=\"P\" href=\"/p\" display=\"Always\"/></identity-config>");
    // The configuration is read again here, after the file has been rewritten.
    assertEquals(IdentityConfig.defaultConfig(), SecurityUtils.getIdentityConfig(true));
  }

  @Test
  void userDetailsOfSessionComeFromMemberships() throws Exception {
    try (Database db = Database.open()) {
      Group group = Group.create(db);
      group.setName("details-acme");
      group = group.insert(db);
      Member carl = Member.create(db);
      carl.setUsername("details-carl");
      carl.setActivated(new Date());
      carl = carl.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(carl);
      mfg.setEditorFlags("e");
      group.addMembersForGroup(mfg);
      MockHttpSession session = new MockHttpSession();
      // Without a member id in the session, the details carry no flags for the group.
      assertEquals(null, SecurityUtils.getUserDetails(db, session).getFlags("details-acme"));
      session.setAttribute(SecurityUtils.SESSION_MEMBERID, carl.getId());
      // A manager edits: its role flag and the contributor flag
      assertEquals("ec", SecurityUtils.getUserDetails(db, session).getFlags("details-acme"));
    }
  }

  @Test
  void passwordChangeRevokesTokens() throws Exception {
    try (Database db = Database.open()) {
      Member dan = Member.create(db);
      dan.setUsername("change-dan");
      dan = dan.insert(db);
      // Three tokens are issued: remember-me, activation, and one changed to purpose refresh and
      // bound to a client owned by the same member.
      PersistentToken.issuePSToken(db, dan, PersistentToken.Purpose.REMEMBER_ME, "test", null);
      PersistentToken.issuePSToken(db, dan, PersistentToken.Purpose.activate_member, "test", null);
      PersistentToken refresh = PersistentToken.issuePSToken(db, dan, PersistentToken.Purpose.REMEMBER_ME, "test", null);
      refresh.setPurpose("refresh");
      Client client = Client.create(db);
      client.setMember(dan);
      refresh.setClient(client.insert(db));
      // Changing one's own password keeps the client's token; a reset revokes it too
      assertEquals(1, PasswordChange.revokeTokens(db, dan, PasswordChange.Reason.BY_MEMBER));
      assertEquals(1, PasswordChange.revokeTokens(db, dan, PasswordChange.Reason.RESET));
      assertEquals(1, OAuthQuery.listPersistentTokensByMemberID(db, dan.getId()).size());
      // This removes the client the test inserted.
      client.delete(db);
    }
  }
}
