package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the current challenges in memory, at most one per authenticator; a challenge is valid
 * for five minutes and can be answered correctly once.
 */
public final class ChallengeManager {

  private static final ChallengeManager SINGLETON = new ChallengeManager();

  /** How long a challenge is valid: five minutes */
  static long maxAgeMillis = 5 * 60_000L;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();

  private ChallengeManager() {
  }

  /** @return the challenge manager */
  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * @param authenticatorId The public ID of an authenticator
   *
   * @return the current (unexpired) challenge of that authenticator, or {@code null}
   */
  public @Nullable Challenge getCurrentForAuthenticator(String authenticatorId) {
    this.challenges.values().removeIf(Challenge::hasExpired);
    for (Challenge c : this.challenges.values()) {
      if (c.getAuthenticatorId().equals(authenticatorId)) return c;
    }
    return null;
  }

  /**
   * Creates a challenge for the authenticator, replacing any other it has.
   *
   * @param authenticator The authenticator
   * @param code          The code sent to the user, {@code null} if none is sent
   *
   * @return the new challenge
   */
  public Challenge create(Authenticator authenticator, @Nullable String code) {
    String authId = authenticator.getPublicId();
    this.challenges.values().removeIf(c -> c.hasExpired() || c.getAuthenticatorId().equals(authId));
    byte[] id = new byte[32];
    RANDOM.nextBytes(id);
    Challenge challenge = new Challenge(Base64.getUrlEncoder().withoutPadding().encodeToString(id), authId,
        code, System.currentTimeMillis() + maxAgeMillis);
    this.challenges.put(challenge.getId(), challenge);
    return challenge;
  }

  /**
   * Verifies a response to a challenge of the authenticator; the challenge is removed once the
   * check passes or when it has expired, and kept after a wrong answer.
   *
   * @param authenticator The authenticator
   * @param challengeId   The challenge ID
   * @param check         The check of the response against the challenge
   *
   * @return the result
   */
  public ChallengeResult verify(Authenticator authenticator, String challengeId, Predicate<Challenge> check) {
    Challenge c = this.challenges.get(challengeId);
    if (c == null || !c.getAuthenticatorId().equals(authenticator.getPublicId()))
      return ChallengeResult.INVALID_CHALLENGE;
    if (c.hasExpired()) {
      this.challenges.remove(challengeId);
      return ChallengeResult.EXPIRED;
    }
    if (!check.test(c)) return ChallengeResult.FAILURE;
    // only the caller that removes the challenge succeeds
    return this.challenges.remove(challengeId, c) ? ChallengeResult.SUCCESS : ChallengeResult.INVALID_CHALLENGE;
  }

  /** @return a random six-digit code */
  public static String newCode() {
    return String.format("%06d", RANDOM.nextInt(1_000_000));
  }

}
