package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks login and reset password attempts using two separate in-memory caches. If the number
 * of allowed bad attempts is exceeded then the account is locked either for normal logins or
 * reset password attempts for a period of time chosen randomly between the minimum and maximum lockout.
 * Number of allowed attempts and time for locking are read from the global settings
 * using the parameters <code>minBadLogins</code>, <code>maxBadLogins</code>, <code>minAccountLockout</code> and
 * <code>maxAccountLockout</code>.
 *
 * <p>For every part of these parameters, the real values are computed using a uniform
 * distribution. Therefore, the number of bad attempts allowed are randomly chosen after each reset
 * and the period for locking is different each time.
 */
public final class AccountLockout {

  /**
   * Shared by the nested record class, which logs its counters at debug level on every lock check.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  /**
   * A singleton Cache which stores account names and the bad login attempts
   */
  private static final Cache CACHE_LOGIN = CacheManager.getInstance().getCache("account-lockout");

  /**
   * A singleton Cache which stores account names and the bad reset password attempts
   */
  private static final Cache CACHE_RESET_PWD = CacheManager.getInstance().getCache("reset-password-lockout");

  /**
   * Static and reassigned by retrieveSettings(); only records and cache entries created afterwards
   * pick up new values.
   */
  private static int minBadLogins;
  private static int maxBadLogins;
  private static int minAccountLockout;
  private static int maxAccountLockout;

  // Default values
  private static final int DEFAULT_MIN_BAD_LOGINS = 5;
  private static final int DEFAULT_MAX_BAD_LOGINS = 10;
  private static final int DEFAULT_MIN_ACCOUNT_LOCKOUT = 30;
  private static final int DEFAULT_MAX_ACCOUNT_LOCKOUT = 60;

  /**
   * The number of seconds within one minute
   */

  private static final int ONE_MINUTE_IN_SECONDS = 60;

  /**
   * Agregate all these in a class to reduce the number of elements in the Cache.
   */
  private static final class LockoutRecord implements Serializable {

    private static final long serialVersionUID = 6688303727136721146L;

    /**
     * The number of bad attempts
     */
    private long nbOfAttempts = 0;

    /**
     * Max number of attempts allowed.
     */
    private final long maxAllowedAttempts;

    /**
     * The time at which the lock expires.
     */
    private long endAccountLock = -1;

    /**
     * Constructor.
     *
     * @param max Max number of allowed attempts.
     */
    public LockoutRecord(int max) {
      this.maxAllowedAttempts = max;
    }

    /**
     * Increments the number of bad attempts.
     * If the maximum allowed bad attempts are reached, the end of the account lock is set.
     * @param timeToLiveInSeconds The lock time in seconds.
     */
    public synchronized void badAttempt(int timeToLiveInSeconds) {
      this.nbOfAttempts++;
      // The lock starts on the attempt that reaches the threshold: with a maximum of 7, the 7th
      // bad attempt locks. Every later bad attempt moves the end of the lock forward from the
      // current time.
      if (this.nbOfAttempts >= this.maxAllowedAttempts) {
        // Seconds to milliseconds: a 1800 second period ends the lock 1,800,000 ms from now.
        this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000);
      }
    }

    /**
     * Locks the record for the duration provided
     *
     * @param timeToLiveInSeconds The duration of the lock.
     */
    public void lock(int timeToLiveInSeconds) {
      // Sets the count to the threshold so the record looks exhausted, and any later bad attempt
      // extends the lock again.
      this.nbOfAttempts = this.maxAllowedAttempts;
      this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000);
    }

    /**
     * @return Whether the current attempt is locked
     */
    public synchronized boolean isLocked() {
      LOGGER.debug("nbOfAttempts: {}, this.maxAllowedAttempts: {}", this.nbOfAttempts, this.maxAllowedAttempts);
      LOGGER.debug("this.endAccountLock: {}", this.endAccountLock);
      // -1 means no lock has been set since creation or since the last expiry.
      if (this.endAccountLock == -1) {
        return false;
      }
      if (System.currentTimeMillis() < this.endAccountLock) {
        return true;
      } else {
        // An expired lock resets the count to zero, giving a new round of attempts. The threshold
        // drawn for this record stays the same.
        this.endAccountLock = -1;
        this.nbOfAttempts = 0;
        return false;
      }
    }
  }

  /**
   * Construct an <code>AccountLockout</code> object.
   */
  private AccountLockout() {

  }

  static {
    // Settings are read once when the class loads. Call retrieveSettings() again to reload them.
    retrieveSettings();
  }

  /**
   * Retrieve the global settings for the account lockout controls
   */
  public static void retrieveSettings() {
    minBadLogins        = GlobalSettings.get("minBadLogins", DEFAULT_MIN_BAD_LOGINS);
    maxBadLogins        = GlobalSettings.get("maxBadLogins", DEFAULT_MAX_BAD_LOGINS);
    minAccountLockout   = GlobalSettings.get("minAccountLockout", DEFAULT_MIN_ACCOUNT_LOCKOUT);
    maxAccountLockout   = GlobalSettings.get("maxAccountLockout", DEFAULT_MAX_ACCOUNT_LOCKOUT);
  }

  /**
   * Removes an account from the login tracking cache.
   * This function allows an administrator user to reset the failed login attempts for a user.
   *
   * @param username The username that should be unlocked
   */
  public static void unlockLogin(String username) {
    if (username == null || username.isEmpty()) return;
    // Removing the entry clears the count and any lock together. The next failure starts a new
    // record with newly drawn limits.
    CACHE_LOGIN.remove(username);
  }

  /**
   * Removes an account from the reset password tracking cache.
   *
   * @param email The email address that should be unlocked
   */
  public static void unlockResetPassword(String email) {
    if (email == null || email.isEmpty()) return;
    CACHE_RESET_PWD.remove(email);
  }

  /**
   * Returns whether the account is locked for normal login attempts.
   *
   * @param username The username to check
   * @return Whether the account is locked
   */
  public static boolean isLoginLocked(String username) {
    if (username == null || username.isEmpty()) return false;
    Element elem = CACHE_LOGIN.get(username);
    if (elem == null) return false;
    // A cache entry with no value is treated as unlocked.
    LockoutRecord record = (LockoutRecord) elem.getObjectValue();
    if (record == null) {
      return false;
    }
    return record.isLocked();
  }

  /**
   * Returns whether the account is locked for reset password attempts.
   *
   * @param email The email to check
   * @return Whether the account is locked
   */
  public static boolean isResetPasswordLocked(String email) {
    if (email == null || email.isEmpty()) return false;
    Element elem = CACHE_RESET_PWD.get(email);
    if (elem == null) return false;
    LockoutRecord record = (LockoutRecord) elem.getObjectValue();
    if (record == null) {
      return false;
    }
    return record.isLocked();
  }

  /**
   * Records a new failed login attempt for the user.
   *
   * @param username The username of the user performing the failed login.
   */
  public static synchronized void badLogin(String username) {
    if (username == null || username.isEmpty()) return;
    LockoutRecord record;
    Element elem = CACHE_LOGIN.get(username);
    if (elem == null) {
      // The first failure draws this account's threshold and a lifetime for the cache entry. When
      // the entry expires, the count is lost.
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(username, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_LOGIN.put(elem);
    } else {
      record = (LockoutRecord) elem.getObjectValue();
    }
    // The lock length reuses the entry's time to live, so the lock lasts as long as the entry was
    // set to live. The record is changed in place and the element is put back only once locked.
    record.badAttempt(elem.getTimeToLive());
    LOGGER.warn("Failed Login Attempt for username {}", username);
    if (record.isLocked()) {
      // Renew the entry so it lives until the end of the lock.
      Element renewed = new Element(username, record);
      renewed.setTimeToLive(elem.getTimeToLive());
      CACHE_LOGIN.put(renewed);
      LOGGER.warn("Locked Login for username {}", username);
    }
  }

  /**
   * Records a bad single reset password attempt.
   *
   * @param email The email of the user performing the failed reset.
   */
  public static void badResetPassword(String email) {
    // The literal "No Email" is ignored like null or empty, so it never gets a record.
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    Element elem = CACHE_RESET_PWD.get(email);
    LockoutRecord record;
    if (elem == null) {
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.put(elem);
    } else {
      record = (LockoutRecord) elem.getObjectValue();
    }
    record.badAttempt(elem.getTimeToLive());
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /**
   * Locks the reset password for the email address
   *
   * @param email The email address.
   */
  public static void lockResetPassword(String email) {
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    Element elem = CACHE_RESET_PWD.get(email);
    LockoutRecord record;
    if (elem == null) {
      record = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, record);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.put(elem);
    } else {
      record = (LockoutRecord) elem.getObjectValue();
    }
    // Locks at once, whatever the current count. The record is created first if it does not exist.
    record.lock(elem.getTimeToLive());
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /**
   * Generates a random number of minutes between <code>minAccountLockout</code> and <code>maxAccountLockout</code>,
   * expressed in seconds.
   *
   * @return A random period in seconds between <code>minAccountLockout</code> and <code>maxAccountLockout</code> minutes.
   */
  private static int generateLockingPeriodSeconds() {
    // The result is in whole minutes, then converted to seconds. With 30 and 60, it gives 1800 to
    // 3600 seconds. Because of the rounding, the two bounds come up half as often as the values
    // between them.
    return (int)(minAccountLockout + Math.round(Math.random() * (maxAccountLockout - minAccountLockout))) * ONE_MINUTE_IN_SECONDS;
  }

  /**
   * Returns a random value between <code>minBadLogins</code> and <code>maxBadLogins</code>.
   *
   * @return A random number of bad attempts between <code>minBadLogins</code> and <code>maxBadLogins</code>
   */
  private static int generateMaxAllowedAttempts() {
    // With the defaults 5 and 10, the threshold is between 5 and 10 inclusive, rounded the same
    // way as the locking period.
    return (int)(minBadLogins + Math.round(Math.random() * (maxBadLogins - minBadLogins)));
  }

}
