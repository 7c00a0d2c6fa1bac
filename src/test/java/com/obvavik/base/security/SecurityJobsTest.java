/*
 * Tests the key store and the helpers built on its keys: GCM, HMAC, cookie password encoding,
 * anti-CSRF tokens and unsubscribe tokens. It also tests CORS origin checks and Argon password
 * hashing. The @BeforeAll method points Settings at a fresh folder under target before any test
 * runs, so KeyStorage writes its JCEKS file there and not into a shared location. The key-based
 * tests use distinct key names, so they do not depend on each other's keys whatever order they run
 * in.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;

class SecurityJobsTest {

  /** The key store goes to WEB-INF/config/obvavik.jceks of this folder (a temp folder under target). */
  @BeforeAll
  static void app() throws Exception {
    // createTempDirectory needs its parent to exist, and createDirectories does nothing when
    // target is already there.
    Files.createDirectories(Path.of("target"));
    Settings.setup(Files.createTempDirectory(Path.of("target"), "security-app").toFile().getAbsoluteFile());
  }

  @Test
  void keysAreKeptInTheJceksStore() {
    SecretKey key = KeyStorage.getInstance().getSecretKey("test-aes", KeyStorage.KeyType.AES);
    // 16 encoded bytes make a 128-bit AES key.
    assertEquals(16, key.getEncoded().length);
    // Asking again for the same name must return an equal key, which shows the key is stored and
    // read back, not generated anew on each call.
    assertEquals(key, KeyStorage.getInstance().getSecretKey("test-aes", KeyStorage.KeyType.AES));
    assertNotEquals(key, KeyStorage.getInstance().getSecretKey("test-other", KeyStorage.KeyType.AES));
    // The store file exists once a key has been requested.
    assertTrue(Files.isRegularFile(Path.of(Settings.getContextPath(), "WEB-INF", "config", "obvavik.jceks")));
  }

  @Test
  void gcmEncryptsAndDecrypts() {
    String a = GCM.encrypt("test-gcm", "first message", BinaryFormat.BASE_64_URL);
    // The four-argument form also binds "group-1" as authenticated data, so decryption must be
    // given the same value.
    String b = GCM.encrypt("test-gcm", "second message", "group-1", BinaryFormat.HEX);
    assertEquals("first message", GCM.decrypt("test-gcm", a, BinaryFormat.BASE_64_URL));
    assertEquals("second message", GCM.decrypt("test-gcm", b, "group-1", BinaryFormat.HEX));
    // wrong authenticated data, another key, tampered or malformed text
    assertNull(GCM.decrypt("test-gcm", b, "group-2", BinaryFormat.HEX));
    assertNull(GCM.decrypt("test-gcm-other", a, BinaryFormat.BASE_64_URL));
    // The last two characters are swapped for a different pair, choosing BB when the text already
    // ends in AA, so the tampered text always differs from the original.
    assertNull(GCM.decrypt("test-gcm", a.substring(0, a.length() - 2) + (a.endsWith("AA") ? "BB" : "AA"), BinaryFormat.BASE_64_URL));
    // The space and the exclamation mark are outside the Base64 URL alphabet, so decoding fails
    // before any decryption.
    assertNull(GCM.decrypt("test-gcm", "not base64!", BinaryFormat.BASE_64_URL));
    // This is valid Base64 that decodes to only three bytes, and the test expects it to be refused
    // with null rather than an exception.
    assertNull(GCM.decrypt("test-gcm", "AAAA", BinaryFormat.BASE_64_URL));
  }

  @Test
  void cookiePasswordIsEncodedWithTheSitesKey(@TempDir Path config) throws Exception {
    // With no cookiePasswordKey set in the global settings, the encoder is expected to use the key
    // change-me-cookie-key.
    assertEquals("correct horse", decode(SecurityUtils.encodePasswordForCookie("correct horse"), "change-me-cookie-key"));
    // After GlobalSettings.setup reads a file that sets cookiePasswordKey, the same call must use
    // the new key.
    GlobalSettings.setup(Files.writeString(config.resolve("global.properties"), "cookiePasswordKey=our own key\n").toFile());
    assertEquals("correct horse", decode(SecurityUtils.encodePasswordForCookie("correct horse"), "our own key"));
  }

  /** Reads a cookie password: 8 bytes of salt, then the cipher text. */
  private static String decode(String cookie, String key) throws Exception {
    byte[] bytes = Base64.getUrlDecoder().decode(cookie);
    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
    // The salt is the first 8 bytes, with 500 iterations; these must match the encoder's
    // parameters or decryption fails.
    cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key.toCharArray())),
        new PBEParameterSpec(Arrays.copyOf(bytes, 8), 500));
    // ISO-8859-1 maps each byte to one char, so the ASCII password comes back unchanged.
    return new String(cipher.doFinal(bytes, 8, bytes.length - 8), StandardCharsets.ISO_8859_1);
  }

  @Test
  void hmacSignsAndVerifies() {
    String sig = HMAC.digest("test-hmac", "payload", BinaryFormat.HEX);
    // 64 hex digits are 32 bytes of digest.
    assertEquals(64, sig.length());
    assertEquals(sig, HMAC.digest("test-hmac", "payload", BinaryFormat.HEX));
    assertNotEquals(sig, HMAC.digest("test-hmac", "payload2", BinaryFormat.HEX));
    // The same payload under another key name must give a different signature, so the key, not
    // only the payload, feeds the digest.
    assertNotEquals(sig, HMAC.digest("test-hmac-other", "payload", BinaryFormat.HEX));
  }

  @Test
  void antiCsrfTokensAreIssuedAndChecked() {
    String t1 = AntiCSRFToken.generateToken("SESSION-1");
    String t2 = AntiCSRFToken.generateToken("SESSION-1");
    // Two tokens for the same session differ, so each token holds something beyond the session id.
    assertNotEquals(t1, t2);
    assertEquals("SESSION-1", AntiCSRFToken.parse(t1).sessionId());
    assertEquals("SESSION-1", AntiCSRFToken.parse(t2).sessionId());
    // A string that generateToken did not produce parses to null rather than throwing.
    assertNull(AntiCSRFToken.parse("forged-token"));
  }

  @Test
  void unsubscribeTokensAreMadeAndChecked() {
    // The arguments are the group id 12, the email and the xlink 34; the second call shows that
    // xlink may be null.
    String token = UnsubscribeToken.generateToken(12L, "ann@example.org", 34L);
    String noXlink = UnsubscribeToken.generateToken(12L, "bob@example.org", null);
    // parse takes the group id the token must belong to.
    UnsubscribeToken t = UnsubscribeToken.parse(token, 12L);
    assertEquals("ann@example.org", t.email());
    assertEquals(34L, t.xlink());
    assertFalse(t.hasExpired());
    UnsubscribeToken u = UnsubscribeToken.parse(noXlink, 12L);
    assertEquals("bob@example.org", u.email());
    assertNull(u.xlink());
    // the token of another group is refused
    assertNull(UnsubscribeToken.parse(token, 13L));
  }

  @Test
  void corsAllowsOnlyClientOrigins() throws Exception {
    Client client = Client.create(null);
    // Registering a client with this URI is what makes its scheme, host and port an acceptable
    // origin.
    client.setClientURI("https://app.example.org/callback");
    client.insert(null);
    Database db = Database.open();
    assertTrue(CORS.isAcceptableOrigin("https://app.example.org", db));
    // Writing the default HTTPS port 443 out still counts as the same origin, while http, another
    // host or the literal null origin do not.
    assertTrue(CORS.isAcceptableOrigin("https://app.example.org:443", db));
    assertFalse(CORS.isAcceptableOrigin("http://app.example.org", db));
    assertFalse(CORS.isAcceptableOrigin("https://evil.example.org", db));
    assertFalse(CORS.isAcceptableOrigin("null", db));
    // Only the origin part of the URL given to addOrigin is matched, and removeOrigin with a
    // different path removes that same origin.
    CORS.addOrigin("https://added.example.org:8443/x");
    assertTrue(CORS.isAcceptableOrigin("https://added.example.org:8443", db));
    CORS.removeOrigin("https://added.example.org:8443/");
    assertFalse(CORS.isAcceptableOrigin("https://added.example.org:8443", db));
  }

  @Test
  void argonHashesWithPepper() throws Exception {
    ArgonPassword argon = ArgonPassword.getInstance("a1:8:1");
    // The stored form is the spec, then '$', then further data; encoding the same password twice
    // gives different strings.
    String stored = argon.encode("correct horse");
    assertTrue(stored.startsWith("a1:8:1$"));
    assertNotEquals(stored, argon.encode("correct horse"));
    // The parameters are read back from the prefix before '$', so checking needs nothing but the
    // stored string.
    ArgonPassword read = ArgonPassword.getInstance(stored.substring(0, stored.indexOf('$')));
    assertTrue(read.check("correct horse", stored));
    assertFalse(read.check("correct horse!", stored));
    // A spec of only "a2" selects the parameters that toString reports.
    assertEquals("Argon(t=2,m=19,p=1)", ArgonPassword.getInstance("a2").toString());
    // An unknown prefix letter or a non-numeric field is refused when the spec is parsed, and a
    // stored value with too little after '$' is refused when it is checked.
    assertThrows(PasswordFormatException.class, () -> ArgonPassword.getInstance("x1:2:3"));
    assertThrows(PasswordFormatException.class, () -> ArgonPassword.getInstance("a1:y"));
    assertThrows(IllegalArgumentException.class, () -> read.check("p", "a1:8:1$onlysalt"));
  }
}
