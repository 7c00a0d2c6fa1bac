package com.obvavik.base.mfa.sms;

import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * One-time codes sent by SMS to the phone number of the authenticator; a provider delivers the text.
 *
 * @see SMSProviders
 */
public abstract class SMSOTP implements ChallengeIssuer, ChallengeVerifier {

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws IOException {
    String code = ChallengeManager.newCode();
    send(authenticator.getPhone(), "Your verification code is " + code);
    Challenge challenge = ChallengeManager.singleton().create(authenticator, code);
    return ChallengeRequest.issued(challenge);
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    return ChallengeManager.singleton().verify(authenticator, challengeId, c -> c.matches(response));
  }

  /**
   * Delivers a text message.
   *
   * @param phone The phone number
   * @param text  The text
   *
   * @throws IOException If the message could not be delivered
   */
  protected abstract void send(String phone, String text) throws IOException;

}
