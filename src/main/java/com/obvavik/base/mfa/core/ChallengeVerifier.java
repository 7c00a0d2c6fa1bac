package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;

import org.jspecify.annotations.Nullable;

/**
 * Verifies the responses to challenges for one type of authenticator.
 */
@FunctionalInterface
public interface ChallengeVerifier {

  /**
   * @param authenticator The authenticator challenged
   * @param challengeId   The challenge ID
   * @param response      The code or credential sent by the user
   *
   * @return the result of the verification
   *
   * @throws Exception If the response could not be verified
   */
  ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response)
      throws Exception;

}
