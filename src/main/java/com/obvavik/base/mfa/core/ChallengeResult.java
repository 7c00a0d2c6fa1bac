package com.obvavik.base.mfa.core;

/**
 * The result of verifying the response to a challenge.
 */
public enum ChallengeResult {

  /** The response is correct */
  SUCCESS,

  /** The response is wrong */
  FAILURE,

  /** The challenge has expired */
  EXPIRED,

  /** No such challenge for this authenticator */
  INVALID_CHALLENGE,

  /** The authenticator is locked after too many failed attempts */
  LOCKED_OUT,

  /** The response could not be verified because of an error */
  ERROR;

  /** @return {@code true} only for {@link #SUCCESS} */
  public boolean isSuccessful() {
    return this == SUCCESS;
  }

}
