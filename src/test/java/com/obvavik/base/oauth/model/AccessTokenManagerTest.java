/*
 * Covers the in-memory OAuth access tokens: the singleton manager issues, looks up and revokes
 * them, a bounded MemoryTokenStorage refuses stores when full and purges expired tokens in the
 * background, and SecurityUtils finds a token from a Bearer header.
 */
package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.security.SecurityUtils;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AccessTokenManagerTest {

  @Test
  void issueLookUpExpireRevoke() throws Exception {
    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken a = manager.issue("client-a", 7, "openid profile", 3600);
    // A lifetime of 0 makes this token expired a few milliseconds later; get still returns it, so
    // callers must check hasExpired themselves.
    AccessToken b = manager.issue("client-b", 8, null, 0);
    assertNotEquals(a.token(), b.token());
    assertEquals(64, a.token().length());
    assertSame(a, manager.get(a.token()));
    assertEquals(7, manager.get(a.token()).getMemberId());
    assertFalse(a.hasExpired());
    Thread.sleep(5);
    assertTrue(manager.get(b.token()).hasExpired());
    assertNull(manager.get("no-such-token"));
    // Revoke returns the token it removed, and null when there was none.
    assertSame(a, manager.revoke(a.token()));
    assertNull(manager.get(a.token()));
    assertNull(manager.revoke(a.token()));
  }

  @Test
  void scavengerRemovesExpiredAndStoreRefusesWhenFull() throws Exception {
    MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(2, 20, TimeUnit.MILLISECONDS);
    try {
      AccessToken live = new AccessToken("live", "c", 1, "", 3600);
      storage.store(live);
      storage.store(new AccessToken("dead", "c", 1, "", 0));
      // The storage already holds two tokens, one of them expired, and still refuses a third with
      // temporarily_unavailable.
      OAuthException full = assertThrows(OAuthException.class, () -> storage.store(new AccessToken("more", "c", 1, "", 60)));
      assertEquals(OAuthErrorType.temporarily_unavailable, full.getErrorType());
      // Polls for up to five seconds until the background purge has dropped the expired token.
      long end = System.currentTimeMillis() + 5000;
      while (storage.size() > 1 && System.currentTimeMillis() < end) Thread.sleep(10);
      assertNull(storage.get("dead"));
      assertSame(live, storage.get("live"));
      assertNotNull(storage.getLastPurged());
    } finally {
      // Called in finally, so the storage is destroyed even when an assert fails.
      storage.destroy();
    }
  }

  @Test
  void requestCarryingTokenIsAuthenticated() throws Exception {
    AccessToken token = AccessTokenManager.singleton().issue("client-r", 9, "openid", 3600);
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", "Bearer " + token.token());
    assertSame(token, SecurityUtils.getToken(request));
    MockHttpServletRequest basic = new MockHttpServletRequest();
    basic.addHeader("Authorization", "Basic " + token.token());
    // The same value under the Basic scheme is not taken as a token, and a revoked token is no
    // longer found.
    assertNull(SecurityUtils.getToken(basic));
    AccessTokenManager.singleton().revoke(token.token());
    assertNull(SecurityUtils.getToken(request));
  }
}
