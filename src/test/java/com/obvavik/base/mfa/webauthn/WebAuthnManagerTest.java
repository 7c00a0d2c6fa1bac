/*
 * Runs a WebAuthn sign-in with no browser or device: a P-256 key pair is stored as a passkey, and
 * assertions are built and signed by hand the way a browser returns them. Registration is skipped
 * by writing the attested credential data, with the public key in COSE form, straight into the
 * authenticator's secret as unpadded base64url. The three answers to one challenge differ only in
 * the signing key or the origin, so each check is seen failing on its own before the correct
 * answer passes.
 */
package com.obvavik.base.mfa.webauthn;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;

import com.webauthn4j.converter.AttestedCredentialDataConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebAuthnManagerTest {

  /**
   * WebAuthn carries binary values as base64url without padding.
   */
  private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

  @Test
  void assertionSignedWithTheRegisteredKeyPasses(@TempDir Path dir) throws Exception {
    // The origin the relying party expects; the client data of a passing assertion must name it.
    Files.writeString(dir.resolve("global.properties"), "webauthnOrigin=https://localhost\n");
    GlobalSettings.setup(dir.resolve("global.properties").toFile());
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair key = gen.generateKeyPair();
    KeyPair other = gen.generateKeyPair();
    byte[] credentialId = "credential-1".getBytes(StandardCharsets.UTF_8);
    // The AAGUID is random, and the COSE key holds only the public half, marked for ES256.
    byte[] credential = new AttestedCredentialDataConverter(new ObjectConverter())
        .convert(new AttestedCredentialData(new AAGUID(UUID.randomUUID()), credentialId, EC2COSEKey.create(key, COSEAlgorithmIdentifier.ES256)));
    Authenticator passkey = new Authenticator();
    passkey.setPublicId("webauthn-1");
    passkey.setSecret(B64.encodeToString(credential));
    WebAuthnManager webauthn = new WebAuthnManager(Database.open());

    String challenge = webauthn.issueChallenge(passkey, null).getChallenge().getId();
    // Two failures leave the challenge open, so the correct assertion can still use it.
    assertEquals(ChallengeResult.FAILURE, webauthn.verifyChallenge(passkey, challenge, assertion(other, credentialId, challenge, "https://localhost")));
    assertEquals(ChallengeResult.FAILURE, webauthn.verifyChallenge(passkey, challenge, assertion(key, credentialId, challenge, "https://evil.example")));
    assertEquals(ChallengeResult.SUCCESS, webauthn.verifyChallenge(passkey, challenge, assertion(key, credentialId, challenge, "https://localhost")));
  }

  /** What a browser sends back for navigator.credentials.get(), signed with the key. */
  private static String assertion(KeyPair key, byte[] credentialId, String challenge, String origin) throws Exception {
    // The challenge id goes into the client data as it stands.
    byte[] clientData = ("{\"type\":\"webauthn.get\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}")
        .getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream authData = new ByteArrayOutputStream();
    // The authenticator data begins with the 32-byte SHA-256 of the relying party id, making 37
    // bytes with the flag byte and counter; no credential data or extensions follow.
    authData.write(MessageDigest.getInstance("SHA-256").digest("localhost".getBytes(StandardCharsets.UTF_8)));
    authData.write(0x01); // user present
    authData.write(new byte[] {0, 0, 0, 1}); // sign counter
    Signature sig = Signature.getInstance("SHA256withECDSA");
    sig.initSign(key.getPrivate());
    sig.update(authData.toByteArray());
    // The signature covers the authenticator data followed by the SHA-256 of the client data JSON,
    // as WebAuthn assertions define it; SHA256withECDSA yields the DER form that ES256 uses.
    sig.update(MessageDigest.getInstance("SHA-256").digest(clientData));
    String id = B64.encodeToString(credentialId);
    // Both id and rawId carry the base64url credential id, and userHandle is null.
    return "{\"id\":\"" + id + "\",\"rawId\":\"" + id + "\",\"type\":\"public-key\",\"response\":{"
        + "\"clientDataJSON\":\"" + B64.encodeToString(clientData) + "\",\"authenticatorData\":\"" + B64.encodeToString(authData.toByteArray())
        + "\",\"signature\":\"" + B64.encodeToString(sig.sign()) + "\",\"userHandle\":null},\"clientExtensionResults\":{}}";
  }
}
