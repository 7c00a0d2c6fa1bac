package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

class SignInTest {

  @Test
  void signInThenLockout(@TempDir Path app) throws Exception {
    Path settings = app.resolve("global.properties");
    Files.writeString(settings, "minBadLogins=3\nmaxBadLogins=3\nlogsFolder=" + app.toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(settings.toFile());
    AccountLockout.retrieveSettings();
    try (Database db = Database.open()) {
      Member bob = Member.create(db);
      bob.setUsername("signin-bob");
      bob.setEmail("bob@signin.example");
      bob.setPassword(SecurityUtils.encodeAndSaltPassword("correct horse"));
      bob.insert(db);
      // By email, the canonical username comes back
      String[] credentials = { "bob@signin.example", "correct horse" };
      assertTrue(SecurityUtils.checkPassword(db, credentials, "127.0.0.1"));
      assertEquals("signin-bob", credentials[0]);
      // Wrong passwords count until the account is locked, then even the right one is refused
      for (int i = 0; i < 3; i++) {
        assertFalse(SecurityUtils.checkPassword(db, new String[] { "signin-bob", "wrong" }, "127.0.0.1"));
      }
      assertTrue(AccountLockout.isLoginLocked("signin-bob"));
      assertThrows(LockedAccountException.class,
          () -> SecurityUtils.checkPassword(db, new String[] { "signin-bob", "correct horse" }, "127.0.0.1"));
      AccountLockout.unlockLogin("signin-bob");
      assertTrue(SecurityUtils.checkPassword(db, new String[] { "signin-bob", "correct horse" }, "127.0.0.1"));
    }
  }
}
