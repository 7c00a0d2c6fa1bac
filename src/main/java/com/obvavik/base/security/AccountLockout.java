/*
 * Tracks failed sign-in, password-reset and authenticator attempts in three persistent caches,
 * keyed by username, email and authenticator ID, and reports whether each key is currently locked.
 * A bad* call reuses the cache entry for its key, or creates one whose attempt threshold and lock
 * period are drawn at random from the configured ranges, then counts the attempt. The is*Locked
 * calls read that same entry. An entry expires one lock period after it was created, or when its
 * lock ends if that is later, and counting then starts again from zero. The ranges are static state
 * loaded by the static initializer and reloaded by retrieveSettings, which affects only entries
 * created afterwards.
 */
package com.obvavik.base.security;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimates and locks accounts in case the password is attempted to be guessed.
 */
public final class AccountLockout {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);


  /**
   * Failed sign-in records, keyed by the username exactly as given.
   */
  private static final PersistentCache<String, CachedLockout> CACHE_LOGIN = PersistentCache.getInstance(
      CacheSpec.of("account-lockout", String.class, CachedLockout.class, 10000, 1024));

  /**
   * Failed password-reset records, keyed by email.
   */
  private static final PersistentCache<String, CachedLockout> CACHE_RESET_PWD = PersistentCache.getInstance(
      CacheSpec.of("reset-password-lockout", String.class, CachedLockout.class, 10000, 1024));

  /**
   * Failed authenticator records, keyed by authenticator ID.
   */
  private static final PersistentCache<String, CachedLockout> CACHE_AUTHENTICATOR = PersistentCache.getInstance(
      CacheSpec.of("authenticator-lockout", String.class, CachedLockout.class, 10000, 512));

  /**
   * Minimum number of bad logins (could be 5 - DEFAULT)
   *
   * This number will be set randomly between this.minBadLogins and this.maxBadLogins
   */
  private static int minBadLogins;

  /**
   * Maximum number of bad logins (could be 10 - DEFAULT)
   */
  private static int maxBadLogins;

  /**
   * Minimum account lockout period in minutes (could be 30 - DEFAULT)
   */
  private static int minAccountLockout;

  /**
   * Maximum account lockout period in minutes (could be 60 - DEFAULT)
   */
  private static int maxAccountLockout;

  /**
   * Fallbacks used when GlobalSettings has no value. Because randomInRange excludes the maximum,
   * these give thresholds of 5 to 9 attempts and lock periods of 30 to 59 minutes.
   */
  private static final int DEFAULT_MIN_BAD_LOGINS = 5;

  private static final int DEFAULT_MAX_BAD_LOGINS = 10;

  private static final int DEFAULT_MIN_ACCOUNT_LOCKOUT = 30; // minutes

  private static final int DEFAULT_MAX_ACCOUNT_LOCKOUT = 60; // minutes

  private static final String MASK = "***";

  /**
   * Accepts 2 to 45 characters drawn from hex digits, dots and colons. Only the shape is checked,
   * so a value such as "ffff" also passes.
   */
  private static final Pattern IP_ADDRESS = Pattern.compile("[0-9A-Fa-f.:]{2,45}");

  /**
   * Matches two or more dot-separated labels of 1 to 63 letters, digits or hyphens; a single label
   * such as "localhost" does not match.
   */
  private static final Pattern EMAIL_DOMAIN = Pattern.compile("[A-Za-z0-9-]{1,63}(\\.[A-Za-z0-9-]{1,63})+");

  private static final int ONE_MINUTE_IN_SECONDS = 60;

  /**
   * Draws thresholds and periods from SecureRandom, whose output cannot be predicted from earlier
   * values.
   */
  private static final Random RANDOM  = new SecureRandom();

  static {
    // Runs once when the class loads, so the ranges are set before any entry is created; init()
    // exists only to force that loading.
    retrieveSettings();
  }

  /**
   * Prevents this utility class to be instanciated.
   */
  private AccountLockout() {
  }

  /**
   * Init method, ensures the class is loaded and its settings retrieved.
   */
  public static void init() {
    // do nothing, the class has already been initialized
  }

  /**
   * Retrieve settings again but do not reset the entire class.
   */
  public static void retrieveSettings() {
    // Each value falls back to its default when the setting is absent; new values apply only to
    // entries created later.
    minBadLogins = GlobalSettings.getInt("minBadLogins", DEFAULT_MIN_BAD_LOGINS);
    maxBadLogins = GlobalSettings.getInt("maxBadLogins", DEFAULT_MAX_BAD_LOGINS);

    minAccountLockout = GlobalSettings.getInt("minAccountLockout", DEFAULT_MIN_ACCOUNT_LOCKOUT);
    maxAccountLockout = GlobalSettings.getInt("maxAccountLockout", DEFAULT_MAX_ACCOUNT_LOCKOUT);

    // Inverted ranges are only logged. Since randomInRange returns its minimum when max is not
    // above min, minBadLogins then applies.
    if (maxBadLogins < minBadLogins) {
      LOGGER.warn("Global property maxBadLogins ({}) is lower than minBadLogins ({}), using minBadLogins",
          maxBadLogins, minBadLogins);
    }

    // Same handling for the lock period: minAccountLockout alone is used.
    if (maxAccountLockout < minAccountLockout) {
      LOGGER.warn("Global property maxAccountLockout ({}) is lower than minAccountLockout ({}), using minAccountLockout",
          maxAccountLockout, minAccountLockout);
    }
  }

  // -------------------------------------------------------------------------
  // Public static function
  // -------------------------------------------------------------------------

  /**
   * Removes a particular account from being locked out.
   *
   * @param username  The account username
   */
  public static void unlockLogin(@Nullable String username) {
    if (username == null || username.isEmpty()) return;

    // Removing the entry clears both the attempt count and any active lock.
    CACHE_LOGIN.remove(username);
  }

  /**
   * Removes a particular account from being locked out.
   *
   * @param email the email
   */
  public static void unlockResetPassword(@Nullable String email) {
    if (email == null || email.isEmpty()) return;

    CACHE_RESET_PWD.remove(email);
  }

  /**
   * Release a particular user from being locked out.
   *
   * @param authenticator the user authenticator
   */
  public static void unlockAuthenticator(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return;

    CACHE_AUTHENTICATOR.remove(authenticator);
  }


  /**
   * Return {@code true} if the account is locked, {@code false} otherwise.
   *
   * @param username Username of the user
   * @return {@code true} if the account is locked, {@code false} otherwise.
   */
  public static synchronized boolean isLoginLocked(@Nullable String username) {
    if (username == null || username.isEmpty()) return false;

    // An expired entry counts as unlocked and is dropped, so the next bad attempt starts a new
    // entry with fresh random limits.
    CachedLockout cached = CACHE_LOGIN.get(username);
    if (cached == null || cached.isExpired()) {
      CACHE_LOGIN.remove(username); // remove expired value so it's not computed again
      return false;

    } else {
      // isLocked resets the record's count once its lock time has passed, so this read can change
      // the stored state.
      return cached.record.isLocked();

    }
  }

  /**
   * Returns whether the authenticator ID is locked, by the same rules as isLoginLocked; null or
   * empty IDs are never locked.
   */
  public static synchronized boolean isAuthenticatorLocked(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return false;

    CachedLockout cached = CACHE_AUTHENTICATOR.get(authenticator);
    if (cached == null || cached.isExpired()) {
      CACHE_AUTHENTICATOR.remove(authenticator); // remove expired value so it's not computed again
      return false;

    } else {
      return cached.record.isLocked();

    }
  }

  /**
   * Returns whether this email is locked for password reset.
   *
   * @param email The email.
   *
   * @return True if the email is locked for password reset.
   */
  public static boolean isResetPasswordLocked(@Nullable String email) {
    if (email == null || email.isEmpty()) return false;

    CachedLockout cached = CACHE_RESET_PWD.get(email);
    if (cached == null || cached.isExpired()) {
      CACHE_RESET_PWD.remove(email); // remove expired value so it's not computed again
      return false;

    } else {
      return cached.record.isLocked();

    }
  }

  /**
   * Update the login record of a particular account to locked if there has
   * been too many failed attempt logins.
   *
   * @param username   The username of the account.
   * @param account    The account
   * @param ip         The IP address
   */
  public static synchronized void badLogin(@Nullable String username, @Nullable String account, @Nullable String ip) {
    // Null or empty usernames are ignored and never counted.
    if (username == null || username.isEmpty()) return;

    CachedLockout cached = CACHE_LOGIN.get(username);
    if (cached == null || cached.isExpired()) {
      // Limits are fixed for each entry when it is created. With the defaults, for example, 7
      // attempts and 42 minutes might be drawn, and they stay in force until the entry expires.
      cached = CachedLockout.create(generateMaxAllowedAttempts(), generateLockingPeriodSeconds());
    }
    // Each call adds one attempt. Reaching the threshold sets the lock to end at now plus the
    // entry's lock period, and every further bad attempt pushes that end forward again.
    cached.record.badAttempt(cached.lockPeriodSeconds);
    // stored after counting: the cache keeps a copy, so a change made after the put would be lost
    CACHE_LOGIN.put(username, cached);

    // make sure account name is anonymised if not recognised
    String loggable = account != null ? account : "(unknown)";
    String hint = account != null ? account : maskUnknownUsername(username) + " (unknown)";

    // log the failed attempt
    SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Failed login attempt for username {}", loggable);
    // The IP comes from the caller and is logged only if it has the shape of an address.
    String from = loggableIP(ip);
    LOGGER.warn("Failed Login Attempt for username {} from {}", hint, from);

    // log if account is locked
    if (cached.record.isLocked()) {
      SecurityLog.alert(SecurityLog.EventType.AUTHENTICATION, "Locked login for username {}", loggable);
      LOGGER.warn("Locked Login for username {} from {}", hint, from);
    }
  }

  /**
   * Zero-trust: only log an IP-shaped value.
   * If it does not look like an IPv4/IPv6 string, print a generic label instead.
   *
   * @param ip the IP address (maybe) provided.
   *
   * @return The safe loggable IP address.
   */
  static String loggableIP(@Nullable String ip) {
    return ip != null && IP_ADDRESS.matcher(ip).matches() ? ip : "(unknown IP)";
  }

  /**
   * Mask a potentially unknown (non-existent) username so it cannot be used to enumerate accounts.
   * Keeps minimal structure for operators while avoiding revealing real identities.
   *
   * Examples:
   *   "***"
   *   "j***@example.com"
   *   "1***"
   *
   * @param username The non-existing username
   *
   * @return The masked username
   */
  static String maskUnknownUsername(@Nullable String username) {
    if (username == null || username.isEmpty()) return MASK;
    // The first code point, not the first char, is tested, so a supplementary character is kept or
    // dropped whole.
    int first = username.codePointAt(0);
    StringBuilder masked = new StringBuilder();
    if (Character.isLetterOrDigit(first)) {
      masked.appendCodePoint(first); // keep the first character if it's a letter or digit
    }
    masked.append(MASK);
    // Uses the last '@' and requires at least one character before it. "user@localhost" yields
    // "u***" because its domain has no dot, and "@a.org" yields "***".
    int at = username.lastIndexOf('@');
    if (at > 0) {
      String domain = username.substring(at + 1);
      if (EMAIL_DOMAIN.matcher(domain).matches()) {
        // Lowercasing with Locale.ROOT makes the output independent of the server locale.
        masked.append('@').append(domain.toLowerCase(Locale.ROOT));
      }
    }
    return masked.toString();
  }

  /**
   * Update the login record of a particular account to locked if there has
   * been too many failed attempt logins.
   *
   * @param email The email of the account.
   */
  public static void badResetPassword(@Nullable String email) {
    // The "No Email" placeholder is never counted, just like null or empty emails.
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;

    CachedLockout cached = CACHE_RESET_PWD.get(email);
    if (cached == null || cached.isExpired()) {
      // Reset attempts use the same random ranges as sign-in attempts.
      cached = CachedLockout.create(generateMaxAllowedAttempts(), generateLockingPeriodSeconds());
    }
    cached.record.badAttempt(cached.lockPeriodSeconds);
    // stored after counting: the cache keeps a copy, so a change made after the put would be lost
    CACHE_RESET_PWD.put(email, cached);
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
    SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Failed Reset Password Attempt for email");
  }

  /**
   * Update the number of failed authenticator attempt.
   *
   * @param authenticator the authenticator
   */
  public static synchronized void badAuthenticator(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return;

    CachedLockout cached = CACHE_AUTHENTICATOR.get(authenticator);
    if (cached == null || cached.isExpired()) {
      // Authenticators use a fixed threshold of five attempts; only the lock period is random.
      cached = CachedLockout.create(5, generateLockingPeriodSeconds());
    }
    cached.record.badAttempt(cached.lockPeriodSeconds);
    // stored after counting: the cache keeps a copy, so a change made after the put would be lost
    CACHE_AUTHENTICATOR.put(authenticator, cached);
    LOGGER.warn("Failed authenticator attempt for ID {}", authenticator);

    // Log if account is locked
    if (cached.record.isLocked()) {
      SecurityLog.alert(SecurityLog.EventType.MFA, "Locked authenticator {}", authenticator);
      LOGGER.warn("Locked authenticator {}", authenticator);
    }
  }

  private static int generateLockingPeriodSeconds() {
    // Minutes are drawn first and then converted, so the period is always a whole number of
    // minutes: 45 minutes gives 2700 seconds.
    return randomInRange(minAccountLockout, maxAccountLockout) * ONE_MINUTE_IN_SECONDS;
  }

  private static int generateMaxAllowedAttempts() {
    return randomInRange(minBadLogins, maxBadLogins);
  }

  /**
   * Generate a random number between min inclusive and max exclusive.
   *
   * @param min The min (inclusive)
   * @param max The max (exclusive)
   *
   * @return The generated random in the specified range.
   */
  static int randomInRange(int min, int max) {
    // With min 5 and max 10, nextInt(5) yields 0 to 4, giving 5 to 9. When max is not above min,
    // min is returned without drawing, which also keeps nextInt from receiving a bound of zero or
    // less.
    return max > min ? min + RANDOM.nextInt(max - min) : min;
  }

  // -------------------
  // Private class
  // -------------------

  /**
   * One account failed login history.
   */
  private static final class LockoutRecord implements Serializable {

    private static final long serialVersionUID = 6688303727136721146L;

    /**
     * Failed attempts so far; reset to zero once an expired lock is observed.
     */
    private long nbOfAttempts;

    private final long maxAllowedAttempts;

    /**
     * Epoch milliseconds at which the lock ends, or -1 while no lock is set.
     */
    private long endAccountLock = -1;

    public LockoutRecord(int max) {
      this.nbOfAttempts = 0;
      this.maxAllowedAttempts = max;
    }

    public void badAttempt(int timeToLiveInSeconds) {
      this.nbOfAttempts++;

      // Because the test is >=, a threshold of 5 locks on the fifth failure. With a 1800-second
      // period, the lock then ends 1,800,000 ms after that call.
      if (this.nbOfAttempts >= this.maxAllowedAttempts)
        endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000L);
    }

    public void lock(int timeToLiveInSeconds) {
      this.nbOfAttempts = this.maxAllowedAttempts;
      endAccountLock = System.currentTimeMillis() + timeToLiveInSeconds * 1000L;
    }

    public boolean isLocked() {
      LOGGER.debug("nbOfAttempts: {}, this.maxAllowedAttempts: {}", this.nbOfAttempts, this.maxAllowedAttempts);
      LOGGER.debug("this.endAccountLock: {}", this.endAccountLock);
      // Without a lock end, the count alone never reports a lock.
      if (this.endAccountLock == -1) return false;
      if (System.currentTimeMillis() < this.endAccountLock) return true;

      // Reset locked account
      this.endAccountLock = -1;
      // Once the lock time has passed, the record returns to a clean state, so a later failure
      // counts from one again.
      this.nbOfAttempts = 0;
      return false;
    }
  }

  /**
   * Cache value that pairs a mutable LockoutRecord with a lock period and an expiry, both fixed
   * when the value is created.
   */
  private record CachedLockout(long cachedAt, LockoutRecord record, int lockPeriodSeconds, long expiresAtMillis)
      implements CacheElement, Serializable {

    private static final long serialVersionUID = 20260225L;

    static CachedLockout create(int maxAttempts, int lockPeriodSeconds) {
      // Expiry is one lock period after creation, and entries are created by the first bad
      // attempt, so failures count only within that window.
      long expiresAt = System.currentTimeMillis() + (lockPeriodSeconds * 1000L);
      return new CachedLockout(System.currentTimeMillis(), new LockoutRecord(maxAttempts), lockPeriodSeconds, expiresAt);
    }

    boolean isExpired() {
      // The test is strictly greater, so an entry is still valid at exactly its expiry
      // millisecond; an entry whose lock ends later stays valid until that lock ends.
      return System.currentTimeMillis() > Math.max(expiresAtMillis, record.endAccountLock);
    }

  }
}
