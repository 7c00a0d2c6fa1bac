package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * What issuing a challenge gave: a new challenge, one already current, or an error.
 */
public final class ChallengeRequest {

  /** The status of a challenge request */
  public enum Status {
    /** A new challenge was issued (and any code sent) */
    ISSUED,
    /** A current challenge exists and can be answered */
    READY,
    /** No challenge could be issued */
    ERROR
  }

  private static final ChallengeRequest ERROR = new ChallengeRequest(Status.ERROR, null);

  private final Status status;
  private final @Nullable Challenge challenge;

  private ChallengeRequest(Status status, @Nullable Challenge challenge) {
    this.status = status;
    this.challenge = challenge;
  }

  /** @return a request for a newly issued challenge */
  public static ChallengeRequest issued(Challenge challenge) {
    return new ChallengeRequest(Status.ISSUED, challenge);
  }

  /** @return a request for a challenge already current */
  public static ChallengeRequest ready(Challenge challenge) {
    return new ChallengeRequest(Status.READY, challenge);
  }

  /** @return a request that failed */
  public static ChallengeRequest error() {
    return ERROR;
  }

  /** @return the status */
  public Status getStatus() {
    return this.status;
  }

  /** @return {@code true} unless the request failed */
  public boolean isSuccessful() {
    return this.status != Status.ERROR;
  }

  /** @return the challenge, {@code null} if the request failed */
  public @Nullable Challenge getChallenge() {
    return this.challenge;
  }

}
