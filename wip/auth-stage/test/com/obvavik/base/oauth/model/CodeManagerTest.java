package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

  private static final String CB = "https://app.test/cb";

  @Test
  void codeIsExchangedOnceForItsClientAndRedirect() throws Exception {
    CodeManager m = CodeManager.oauth();
    String code = m.issue("client-1", CB, 7L, "openid email");
    assertNull(m.consumeIfMatch(code, "client-2", CB, null));
    assertNull(m.consumeIfMatch(code, "client-1", "https://other.test/cb", null));
    AuthorizationCode c = m.consumeIfMatch(code, "client-1", CB, null);
    assertEquals(7L, c.getMemberId());
    assertEquals("openid email", c.scope());
    assertNull(m.consumeIfMatch(code, "client-1", CB, null));
    // a sign-in code is refused by the OAuth flow
    String signIn = CodeManager.signIn().issue("client-1", CB, 7L, null);
    assertNull(m.consumeIfMatch(signIn, "client-1", CB, null));
  }

  @Test
  void accessTokensAreIssuedLookedUpExpiredAndRevoked() throws Exception {
    AccessTokenManager t = AccessTokenManager.singleton();
    AccessToken token = t.issue("client-1", 7L, "openid", 3600);
    AccessToken expired = t.issue("client-1", 8L, "openid", 0);
    Thread.sleep(5);
    assertSame(token, t.get(token.token()));
    assertFalse(token.hasExpired());
    assertTrue(expired.hasExpired());
    assertSame(token, t.revoke(token.token()));
    assertNull(t.get(token.token()));
  }

  @Test
  void storageRefusesWhenFullAndScavengerRemovesExpired() throws Exception {
    MemoryTokenStorage<AccessToken> s = new MemoryTokenStorage<>(1, 20, TimeUnit.MILLISECONDS);
    try {
      s.store(new AccessToken("x", "c", 1, "", 0));
      OAuthException ex = assertThrows(OAuthException.class, () -> s.store(new AccessToken("y", "c", 1, "", 60)));
      assertEquals(OAuthErrorType.temporarily_unavailable, ex.getErrorType());
      long until = System.currentTimeMillis() + 5000;
      while (s.size() > 0 && System.currentTimeMillis() < until) Thread.sleep(10);
      assertEquals(0, s.size());
      assertNotNull(s.getLastPurged());
    } finally {
      s.destroy();
    }
  }

}
