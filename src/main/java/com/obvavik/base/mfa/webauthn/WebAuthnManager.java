package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import com.webauthn4j.converter.AttestedCredentialDataConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;

import java.net.URI;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * Security keys and passkeys (WebAuthn), checked by the webauthn4j library.
 *
 * <p>The challenge ID is the WebAuthn challenge. The relying party is the origin in the global
 * setting {@code webauthnOrigin} (e.g. {@code https://example.org}); its host is the RP ID. The
 * authenticator's secret holds the registered credential (attested credential data, base64url).
 */
public final class WebAuthnManager implements ChallengeIssuer, ChallengeVerifier {

  private static final com.webauthn4j.WebAuthnManager WEBAUTHN = com.webauthn4j.WebAuthnManager.createNonStrictWebAuthnManager();

  private static final AttestedCredentialDataConverter CONVERTER = new AttestedCredentialDataConverter(new ObjectConverter());

  @SuppressWarnings("unused")
  private final Database db;

  public WebAuthnManager(Database db) {
    this.db = db;
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    return ChallengeRequest.issued(ChallengeManager.singleton().create(authenticator, null));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    if (response == null) return ChallengeResult.FAILURE;
    CredentialRecordImpl record = new CredentialRecordImpl(new NoneAttestationStatement(), null, null, null, 0,
        CONVERTER.convert(Base64.getUrlDecoder().decode(authenticator.getSecret())), null, null, null, null);
    return ChallengeManager.singleton().verify(authenticator, challengeId, c -> {
      try {
        WEBAUTHN.verifyAuthenticationResponseJSON(response,
            new AuthenticationParameters(server(challengeId), record, null, false, true));
        return true;
      } catch (RuntimeException ex) {
        // A bad signature, origin, challenge or credential is a wrong answer
        return false;
      }
    });
  }

  private static ServerProperty server(String challengeId) {
    String origin = GlobalSettings.getString("webauthnOrigin", "https://localhost");
    return new ServerProperty(new Origin(origin), URI.create(origin).getHost(),
        new DefaultChallenge(Base64.getUrlDecoder().decode(challengeId)));
  }

}
