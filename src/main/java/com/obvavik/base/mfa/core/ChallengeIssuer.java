package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

/**
 * Issues challenges for one type of authenticator.
 */
@FunctionalInterface
public interface ChallengeIssuer {

  /**
   * Issues a challenge for the authenticator, sending a code when the type requires it.
   *
   * @param authenticator The authenticator
   * @param member        The member who owns it
   *
   * @return the challenge request
   *
   * @throws Exception If the challenge could not be issued or sent
   */
  ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws Exception;

}
