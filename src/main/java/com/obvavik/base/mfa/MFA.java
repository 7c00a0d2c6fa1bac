/*
 * Runs the multi-factor challenge flow for a member across an HTTP session. challenge and
 * switchAuthenticator prepare the session, pick an authenticator from the request or the most
 * recently used one, and ask a type-specific issuer for a challenge. The authenticator's public ID
 * and the challenge ID are stored as session attributes. checkChallenge later reads those
 * attributes back, compares the submitted challenge ID, checks lockout, and passes the response to
 * a type-specific verifier, updating the lockout counter with the outcome. The session attributes
 * are the shared state, so a challenge must be issued in the session before it can be checked.
 * Global settings decide whether MFA applies and which types are offered.
 */
package com.obvavik.base.mfa;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.mail.EmailOTP;
import com.obvavik.base.mfa.recovery.BackupOTP;
import com.obvavik.base.mfa.sms.SMSProviders;
import com.obvavik.base.mfa.totp.TOTPVerifier;
import com.obvavik.base.mfa.webauthn.WebAuthnManager;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.CSRF;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-factor authentication (MFA)
 *
 * <p>This class provides static methods to configure, challenge and verify authenticators
 * for individuals.
 *
 * <h2>Configuration</h2>
 *
 * MFA is enabled unless the global property <strong>{@code mfaDisable}</strong> is set to
 * {@code true}. The supported authenticator types may be restricted with the global property
 * {@code mfaSupport}.
 *
 * <h2>Challenges</h2>
 *
 * Once authenticators have been configured for a user, a user may be challenged in order to
 * perform certain action. There are several static methods to issue and verify a challenge,
 * such as {@link #challenge(Database, Member, HttpServletRequest, List)} or
 * {@link #checkChallenge(HttpServletRequest, Database)}.
 *
 * <p>A member is required to pass a challenge when MFA is enabled and they have at least one
 * verified authenticator.
 *
 * <p>All challenges will be bypassed if {@code mfaDisable=true}.</p>
 *
 */
public final class MFA {

  /** The supported authenticator types (their ids, i.e. the values of {@link AuthenticatorType#id()}) */
  private static final List<String> SUPPORTED_TYPES =
      Arrays.stream(AuthenticatorType.values())
          .map(AuthenticatorType::id)
          .toList();

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  /** Session attribute containing the current challenge id */
  public static final String SESSION_CHALLENGE = "ps-challenge";

  /** Session attribute containing the member id for which challenge is active */
  public static final String SESSION_CHALLENGE_MEMBERID = "ps-challenge-memberid";

  /** Session attribute used to store whether to remember this browser */
  public static final String SESSION_CHALLENGE_REMEMBER = "ps-challenge-remember";

  /** Session attribute set to the time the challenge session was started */
  public static final String SESSION_CHALLENGE_STARTED = "ps-challenge-started";

  /** Session attribute storing the public ID of the authenticator used */
  public static final String SESSION_AUTHENTICATOR = "ps-authenticator";

  /**
   * This class cannot be instantiated
   */
  private MFA() {
  }

  /**
   * @return The list of supported authenticator types.
   */
  public static List<String> getSupportedTypes() {
    // mfaSupport is read on every call. When it is unset, every AuthenticatorType id is returned
    // in enum order.
    String allowed = GlobalSettings.get("mfaSupport");
    if (allowed == null)
      return SUPPORTED_TYPES;

    // Entries are not trimmed, so each piece between commas is passed to fromId exactly as
    // written. Ids fromId does not recognise are dropped, while order and repeats from the setting
    // are kept.
    String[] allowedTypes = allowed.split(",");
    List<String> supported = new ArrayList<>(allowedTypes.length);
    for (String type : allowedTypes) {
      if (AuthenticatorType.fromId(type) != null)
        supported.add(type);
    }
    return supported;
  }

  /**
   * Checks whether the {@code mfaDisable} global property is not set to {@code true}.
   *
   * @return {@code true} if the property is not set or set to {@code false}.
   */
  public static boolean isEnabled() {
    // The default of false means an absent property leaves MFA enabled.
    return !GlobalSettings.getBoolean("mfaDisable", false);
  }

  /**
   * Checks whether a user is required to pass a MFA challenge.
   *
   * <p>A user is challenged when MFA is enabled and they have at least one verified authenticator.
   *
   * @param member  The member being checked.
   *
   * @return True if the user is required to do a challenge.
   */
  public static boolean isRequired(Database db, Member member) throws DatabaseException {
    // When MFA is disabled this returns before any database access.
    if (!isEnabled()) return false;
    // Only verified authenticators count, so a member whose authenticators are all unverified is
    // not challenged.
    return !Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId()).isEmpty();
  }

  /**
   * Checks whether the specified authenticator type is supported.
   *
   * @param  type  An authenticator type to check
   *
   * @return {@code true} if support for that authenticator type is enabled
   */
  public static boolean isSupportedType(@Nullable String type) {
    // getSupportedTypes re-reads the global setting, so a change to mfaSupport is seen on the next
    // call.
    if (type == null) return false;
    return getSupportedTypes().contains(type);
  }

  /**
   * Checks the result of a challenge.
   *
   * @param req  HTTP request
   * @param db   The database
   *
   * @return The verification status
   */
  public static ChallengeResult checkChallenge(HttpServletRequest req, Database db) {
    // Stays FAILURE only when loading the authenticator throws a DatabaseException. Every other
    // path assigns or returns a specific result.
    ChallengeResult result = ChallengeResult.FAILURE;

    // false avoids creating a session. Without a session, or without a stored challenge ID, the
    // result is INVALID_CHALLENGE.
    HttpSession session = req.getSession(false);
    if (session != null && session.getAttribute(SESSION_CHALLENGE) != null) {
      String challenge = (String)session.getAttribute(SESSION_CHALLENGE);
      String challengeId = req.getParameter("challenge");
      // A missing challenge parameter is null, which never equals the stored ID, so it also yields
      // INVALID_CHALLENGE before lockout or verification.
      if (!challenge.equals(challengeId)) {
        SecurityLog.warn(SecurityLog.EventType.MFA, "Specified challenge does not match the expected ID");
        return ChallengeResult.INVALID_CHALLENGE;
      }

      // The member and authenticator come from attributes set when the challenge was issued. The
      // request only supplies the challenge ID and the response.
      Long memberId = (Long)session.getAttribute(SESSION_CHALLENGE_MEMBERID);
      String authId = (String)session.getAttribute(SESSION_AUTHENTICATOR);

      // check whether authenticator OTP has been locked out
      if (AccountLockout.isAuthenticatorLocked(authId)) {
        // Lockout is checked before the response is read, so a locked authenticator returns
        // LOCKED_OUT without being verified or counted again.
        SecurityLog.warn(SecurityLog.EventType.MFA, "Specified authenticator is locked: {}", authId);
        return ChallengeResult.LOCKED_OUT;
      }

      String code = req.getParameter("code");
      // When both parameters are present, code wins; credential is used only when code is absent.
      String credential = req.getParameter("credential");

      // verify response
      try {
        // The lookup is keyed by both member ID and public ID, so an authenticator ID that does
        // not belong to the session's member returns null and gives INVALID_CHALLENGE.
        Authenticator authenticator = Authenticators.getAuthenticator(db, memberId, authId);
        if (authenticator != null) {
          result = verify(db, authenticator, challengeId, code != null ? code : credential);
          if (result.isSuccessful()) {
            SecurityLog.info(SecurityLog.EventType.MFA, "Successfully verified {} challenge of {}", authenticator.getType(), authenticator.getName());
            // A success clears the authenticator's lockout record. Any unsuccessful result,
            // including ERROR from an exception in verify, counts as a bad attempt in the branch
            // below.
            AccountLockout.unlockAuthenticator(authId);
          } else {
            SecurityLog.warn(SecurityLog.EventType.MFA, "Verification failed for {} challenge of {}", authenticator.getType(), authenticator.getName());
            AccountLockout.badAuthenticator(authId);
          }
        } else {
          SecurityLog.warn(SecurityLog.EventType.MFA, "Specified authenticator not registered to this user");
          result = ChallengeResult.INVALID_CHALLENGE;
        }
      } catch (DatabaseException ex) {
        // A database failure leaves the result as FAILURE and does not touch the lockout counter.
        SecurityLog.warn(SecurityLog.EventType.MFA, "Unable to load authenticators for member: {}", memberId);
        LOGGER.error("Unable to load authenticators for member: {}", memberId, ex);
      }
    } else {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Attempted to access challenge without a challenge session");
      result = ChallengeResult.INVALID_CHALLENGE;
    }

    return result;
  }

  /**
   * Create a challenge for a user.
   *
   * <p>This method is normally called when a challenge session has been started and an appropriate
   * authenticator selected.
   *
   * @param db            The database, required in some internal implementations
   * @param authenticator The authenticator
   * @param member        The member
   *
   * @return The challenge request returned by the authenticator.
   */
  public static ChallengeRequest createChallenge(Database db, Authenticator authenticator, Member member) {
    ChallengeManager mgr = ChallengeManager.singleton();
    // When a current challenge already exists for this authenticator, it is returned as ready
    // without calling the issuer again.
    Challenge c = mgr.getCurrentForAuthenticator(authenticator.getPublicId());
    if (c != null) return ChallengeRequest.ready(c);

    // fromId may return null for an unrecognised type, in which case getIssuer supplies a fallback
    // issuer that only returns an error request.
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeIssuer issuer = getIssuer(db, type);
    try {
      // Any exception from the issuer is logged with the public ID and turned into an error
      // request instead of propagating.
      return issuer.issueChallenge(authenticator, member);
    } catch (Exception ex) {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Error while creating challenge for authenticator: {}", authenticator.getPublicId());
      LOGGER.error("Unable to create challenge for authenticator: {}", authenticator.getPublicId(), ex);
      return ChallengeRequest.error();
    }
  }

  /**
   * Creates a challenge issuer for the specified type of authenticator.
   *
   * @param db   The database in case of caching requirements.
   * @param type Type of authenticator
   *
   * @return A challenge issuer for the specified type (or one that always fails)
   */
  private static ChallengeIssuer getIssuer(Database db, @Nullable AuthenticatorType type) {
    // Uses the same type-to-class mapping as getVerifier, so a challenge is issued and verified by
    // the same implementation class.
    if (type == AuthenticatorType.TOTP) {
      return new TOTPVerifier();
    } else if (type == AuthenticatorType.RECOVERY) {
      return new BackupOTP(db);
    } else if (type == AuthenticatorType.EMAIL_OTP) {
      return new EmailOTP(db);
    } else if (type == AuthenticatorType.SMS_OTP) {
      // SMS uses the default provider from SMSProviders rather than a new instance, and does not
      // receive the database.
      return SMSProviders.getDefault();
    } else if (type == AuthenticatorType.WEBAUTHN) {
      return new WebAuthnManager(db);
    }
    // Reached for a null or unmatched type; every call yields an error request.
    return (authenticator, member) -> ChallengeRequest.error();
  }

  /**
   * Verifies a single authenticator.
   *
   * @param db            The database (required for configuration of some authenticators)
   * @param authenticator The authenticator to verify
   * @param challengeId   The challenge ID
   * @param code          The code or other response
   *
   * @return The verification status
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String code) {
    // Resolves the type in the same way as createChallenge, so issuing and verifying agree on the
    // implementation.
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeVerifier verifier = getVerifier(db, type);
    try {
      ChallengeResult result = verifier.verifyChallenge(authenticator, challengeId, code);
      if (result.isSuccessful()) {
        // Only the in-memory authenticator is updated here; this method does not save it.
        // getMostRecentAuthenticator relies on this timestamp.
        authenticator.setLastUsed(new Date());
      }
      return result;
    } catch (Exception ex) {
      // Any exception maps to ERROR, which checkChallenge treats as a failed attempt.
      SecurityLog.warn(SecurityLog.EventType.MFA, "Error while verifying challenge for authenticator");
      LOGGER.error("Unable to verify challenge for authenticator: {}", authenticator.getId(), ex);
      return ChallengeResult.ERROR;
    }
  }

  /**
   * Creates a verifier for the specified type of authenticator.
   *
   * @param db   The database in case of caching requirements.
   * @param type Type of authenticator
   *
   * @return A challenge verifier for the specified type.
   */
  private static ChallengeVerifier getVerifier(Database db, @Nullable AuthenticatorType type) {
    if (type == AuthenticatorType.TOTP) {
      return new TOTPVerifier();
    } else if (type == AuthenticatorType.RECOVERY) {
      return new BackupOTP(db);
    } else if (type == AuthenticatorType.EMAIL_OTP) {
      return new EmailOTP(db);
    } else if (type == AuthenticatorType.SMS_OTP) {
      return SMSProviders.getDefault();
    } else if (type == AuthenticatorType.WEBAUTHN) {
      return new WebAuthnManager(db);
    }
    // An unknown or null type never verifies and reports INVALID_CHALLENGE.
    return (authenticator, challengeId, response) -> ChallengeResult.INVALID_CHALLENGE;
  }

  /**
   * Creates a new challenge session, selects the specified authenticator if valid, and creates
   * a challenge.
   *
   * <p>Any existing session is invalidated first.
   *
   * @param db             The database for some of the authenticators
   * @param member         The member
   * @param req            HTTP request
   * @param authenticators List of authenticator available to the user.
   *
   * @return The challenge request returned by the authenticator.
   */
  public static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req,
      List<Authenticator> authenticators) {
    // Passing false means any existing session is invalidated and a fresh challenge session is
    // started.
    return challenge(db, member, req, authenticators, false);
  }

  /**
   * Switches the authenticator to the one desired.
   *
   * <p>The current challenge session remains active, while the specified authenticator (if valid) is
   * setup in the session and a new challenge issued.
   *
   * @param db             The database
   * @param member         The member
   * @param req            HTTP request
   * @param authenticators List of authenticator available to the user.
   *
   * @return The challenge request.
   */
  public static ChallengeRequest switchAuthenticator(Database db, Member member, HttpServletRequest req,
      List<Authenticator> authenticators) {
    // Passing true keeps the session only when it already belongs to the same member. Otherwise it
    // is replaced just as in challenge.
    return challenge(db, member, req, authenticators, true);
  }

  /**
   * Exposed here is the {@code keepSession} flag so that the challenge can be requested (and
   * the new challenge issued) while the session is still active. This is useful to support a
   * situation where multiple authenticators are offered.
   *
   * @param db             The database
   * @param member         The member
   * @param req            HTTP request
   * @param authenticators List of authenticator available to the user.
   * @param keepSession    Whether the session should be kept as is
   *
   * @return The challenge request for the selected authenticator
   */
  private static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req,
      List<Authenticator> authenticators, boolean keepSession) {
    // The session is prepared first, so the attributes set below land in the session that
    // checkChallenge will later read.
    HttpSession session = ensureChallengeSession(req, member, keepSession);

    // determine which authenticator to use
    String authId = req.getParameter("authenticator");
    // When the request has no authenticator parameter, or an empty one, the most recently used
    // authenticator is chosen.
    Authenticator authenticator = selectAuthenticator(authenticators, authId);
    // The challenge session has already been created at this point, even when no authenticator can
    // be selected.
    if (authenticator == null) return ChallengeRequest.error();
    // Stored before issuing, so a later checkChallenge uses this authenticator. A switch
    // overwrites it.
    session.setAttribute(SESSION_AUTHENTICATOR, authenticator.getPublicId());

    // create challenge
    ChallengeRequest challengeRequest = createChallenge(db, authenticator, member);
    if (challengeRequest.isSuccessful()) {
      SecurityLog.info(SecurityLog.EventType.MFA, "Challenge for authenticator {} sent to {}", authenticator, member.getUsername());
      Challenge challenge = challengeRequest.getChallenge();
      // When the request carries no challenge, the challenge attribute is left unchanged.
      if (challenge != null)
        session.setAttribute(SESSION_CHALLENGE, challenge.getId());
      // The anti-CSRF token is attached only after a successful challenge.
      CSRF.attachAntiCSRFToken(session);
      return challengeRequest;
    } else {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Unable to create challenge for authenticator {} to member: {}", authenticator, member.getUsername());
      return ChallengeRequest.error();
    }
  }

  /**
   * Determine and return the authenticator to use from the list given the context.
   *
   * <p>Uses the authenticator id in the request if available, otherwise defaults to most recently
   * used authenticator.
   *
   * @param authenticators The authenticators available to the user
   * @param authenticatorId The requested authenticator
   *
   * @return The authenticator to use, or {@code null} if none found
   */
  private static @Nullable Authenticator selectAuthenticator(List<Authenticator> authenticators,
      @Nullable String authenticatorId) {
    // An empty list is reported and gives null, which challenge turns into an error request.
    if (authenticators.isEmpty()) {
      SecurityLog.warn(SecurityLog.EventType.MFA, "No authenticators available for challenge");
      return null;

    } else if (authenticatorId != null && !authenticatorId.isEmpty()) {
      // pick the authenticator specified in the request
      for (Authenticator authenticator : authenticators) {
        // Matching is on the public ID, the same value stored in the session and used by
        // checkChallenge.
        if (authenticatorId.equals(authenticator.getPublicId())) {
          SecurityLog.debug(SecurityLog.EventType.MFA, "Selecting authenticator requested by user");
          return authenticator;
        }
      }
      SecurityLog.warn(SecurityLog.EventType.MFA, "No authenticator found for id");
      // A requested ID that matches no authenticator gives null. There is no fallback to the most
      // recently used one.
      return null;

    } else {
      SecurityLog.debug(SecurityLog.EventType.MFA, "Selecting authenticator most recently used available for challenge");
      return getMostRecentAuthenticator(authenticators);
    }
  }

  /**
   * Returns the most recently used authenticator, or the first one if none has been used.
   *
   * @param authenticators The authenticators available (must not be empty).
   *
   * @return The authenticator to use.
   */
  private static Authenticator getMostRecentAuthenticator(List<Authenticator> authenticators) {
    // pick most recently used authenticator
    Authenticator mostRecent = authenticators.get(0);
    // The loop starts with the first element as the candidate. A later entry wins only when it has
    // a timestamp and the candidate has none, or the candidate's is strictly earlier. For example,
    // A (never used), B (t=5) and C (t=3) give B, and a tie keeps the earlier entry. When none has
    // been used, the first is returned.
    for (Authenticator a : authenticators) {
      if (a.getLastUsed() != null) {
        Date mostRecentDate = mostRecent.getLastUsed();
        if (mostRecentDate == null || mostRecentDate.before(a.getLastUsed())) {
          mostRecent = a;
        }
      }
    }
    return mostRecent;
  }

  /**
   * Configures the session for MFA.
   *
   * <p>This sets the following attributes:
   *
   * <ul type="bullet">
   *   <li>{@value #SESSION_CHALLENGE_MEMBERID}</li>
   *   <li>{@value #SESSION_CHALLENGE_STARTED}</li>
   *   <li>{@value #SESSION_CHALLENGE_REMEMBER}</li>
   * </ul>
   *
   * The CSRF attribute and challenge ids are set elsewhere.
   *
   * <p>An existing session is invalidated prior to creating a new one, unless it is kept for the
   * same member.
   *
   * @param req           HTTP request
   * @param member        The member
   * @param keepSession   Whether any existing session should be kept as is
   *
   * @return The challenge session
   */
  private static HttpSession ensureChallengeSession(HttpServletRequest req, Member member, boolean keepSession) {
    // existing session?
    HttpSession session = req.getSession(false);
    if (session != null) {
      // The stored member ID is compared with equals. A session for another member, or any session
      // when keepSession is false, is invalidated.
      if (keepSession && member.getId().equals(session.getAttribute(SESSION_CHALLENGE_MEMBERID))) {
        return session;
      } else {
        // Invalidation discards every attribute of the old session, so the new session starts
        // empty apart from what is set below.
        session.invalidate();
      }
    }

    // new session
    session = req.getSession(true);

    // check whether to remember this browser?
    if ("true".equals(req.getParameter("remember"))) {
      session.setAttribute(SESSION_CHALLENGE_REMEMBER, "true");
    }
    // These attributes are read back by checkChallenge and by isPasswordChangedSinceChallenge.
    session.setAttribute(SESSION_CHALLENGE_MEMBERID, member.getId());
    // Stored as a Long of milliseconds, which is the type isPasswordChangedSinceChallenge checks
    // for.
    session.setAttribute(SESSION_CHALLENGE_STARTED, System.currentTimeMillis());

    // reset session timeout (to ten minutes)
    session.setMaxInactiveInterval(10 * 60);
    // The inactivity timeout was just set to 600 seconds, so an idle challenge session expires
    // after ten minutes.
    return session;
  }

  /**
   * Checks whether the password has changed since a challenge session was started.
   *
   * @param req     HTTP request
   * @param member  The member
   *
   * @return {@code true} if no challenge session is active or the password has changed since
   * the challenge session was started.
   */
  public static boolean isPasswordChangedSinceChallenge(HttpServletRequest req, Member member) {
    HttpSession session = req.getSession(false);
    // No session is treated as a change, so callers fail closed.
    if (session == null) return true;

    Object started = session.getAttribute(SESSION_CHALLENGE_STARTED);
    // A missing start time, or one that is not a Long, also counts as changed.
    if (started instanceof Long startedAt) {
      Date lastChange = member.getLastPasswordChange();
      // True only when the last change is strictly after the start. For example, a start of 1000
      // and a change at 1500 give true. A member with no recorded change gives false.
      return lastChange != null && lastChange.getTime() > startedAt;
    }
    return true;
  }

  /**
   * Checks whether the session (while a challenge session is active) is remembering the browser as
   * having recently done a successful MFA challenge for the member in question.
   *
   * @param req HTTP request
   *
   * @return {@code true} if the browser should be remembered
   */
  public static boolean hasRememberMe(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    // Matches the exact string "true" stored by ensureChallengeSession.
    return session != null && "true".equals(session.getAttribute(SESSION_CHALLENGE_REMEMBER));
  }

}
