/*
 * Checks authorization codes: a code is handed out once, only to the client and redirect URI it
 * was issued for, and a PKCE code also needs the verifier that matches its challenge. Codes of the
 * OAuth manager and the sign-in manager are kept apart.
 */
package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

  private static final String CB = "https://app.test/cb";

  @Test
  void codeIsExchangedOnceForItsClientAndRedirect() throws Exception {
    CodeManager m = CodeManager.oauth();
    String code = m.issue("client-1", CB, 7L, "openid email");
    // A wrong client or redirect returns null without using the code up, since the right pair
    // still gets it below.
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
  void codeWithChallengeNeedsItsVerifier() throws Exception {
    CodeManager m = CodeManager.oauth();
    String verifier = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
    String challenge = "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM"; // RFC 7636, appendix B
    // With S256 the challenge is the unpadded base64url SHA-256 of the verifier.
    String code = m.issue("client-1", CB, 7L, null, challenge, "S256");
    assertNotNull(m.consumeIfMatch(code, "client-1", CB, verifier));
    // a wrong verifier uses the code up
    String other = m.issue("client-1", CB, 7L, null, challenge, "S256");
    assertNull(m.consumeIfMatch(other, "client-1", CB, "wrong-verifier"));
    assertNull(m.consumeIfMatch(other, "client-1", CB, verifier));
    // a plain challenge is the verifier itself
    assertNotNull(m.consumeIfMatch(m.issue("client-1", CB, 7L, null, verifier, "plain"), "client-1", CB, verifier));
  }

}
