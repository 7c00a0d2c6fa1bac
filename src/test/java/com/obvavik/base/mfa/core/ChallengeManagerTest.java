/*
 * Exercises the shared ChallengeManager directly: each authenticator, keyed by public id, has one
 * current challenge, and an id is accepted only for its own authenticator while it is current.
 * Expiry is forced by setting the static maxAgeMillis below zero, which makes each new challenge
 * already too old; finally restores it for other tests in the JVM.
 */
package com.obvavik.base.mfa.core;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.model.Authenticator;

import org.junit.jupiter.api.Test;

class ChallengeManagerTest {

  @Test
  void expiredOrForeignChallengeIsRefused() {
    ChallengeManager manager = ChallengeManager.singleton();
    Authenticator a = new Authenticator();
    a.setPublicId("auth-a");
    Authenticator b = new Authenticator();
    b.setPublicId("auth-b");
    Challenge first = manager.create(a, "111111");
    Challenge second = manager.create(a, "222222");
    assertSame(second, manager.getCurrentForAuthenticator("auth-a"));
    // Creating the second challenge displaced the first, so the first id is no longer known.
    assertEquals(ChallengeResult.INVALID_CHALLENGE, manager.verify(a, first.getId(), c -> c.matches("111111")));
    assertEquals(ChallengeResult.INVALID_CHALLENGE, manager.verify(b, second.getId(), c -> c.matches("222222")));

    long maxAge = ChallengeManager.maxAgeMillis;
    ChallengeManager.maxAgeMillis = -1;
    try {
      Challenge old = manager.create(b, "333333");
      assertNull(manager.getCurrentForAuthenticator("auth-b"));
      // getCurrentForAuthenticator passed over this expired challenge just above, and after that
      // its id is refused as unknown; the next one, not looked up first, is reported EXPIRED.
      assertEquals(ChallengeResult.INVALID_CHALLENGE, manager.verify(b, old.getId(), c -> c.matches("333333")));
      Challenge late = manager.create(b, "444444");
      assertEquals(ChallengeResult.EXPIRED, manager.verify(b, late.getId(), c -> c.matches("444444")));
    } finally {
      ChallengeManager.maxAgeMillis = maxAge;
    }
  }
}
