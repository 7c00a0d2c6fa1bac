/*
 * Reads four brute-force protection settings once, when the check is built, and compares them with
 * fixed limits each time it runs. Each problem becomes one detail: a value below 1, a maximum
 * below its minimum, an effective attempt count above the limit, or a lockout shorter than
 * recommended. No details gives a pass that summarises both ranges. Otherwise the result is a
 * warning carrying all details and the default values.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

/// Review the brute-force protection settings: number of failed attempts before
/// lockout (`minBadLogins`/`maxBadLogins`) and lockout duration
/// (`minAccountLockout`/`maxAccountLockout`).
///
public final class AccountLockoutCheck implements HealthCheckAction {

  /**
   * Highest effective number of failed attempts that passes: 11 or more is reported.
   */
  static final int MAX_BAD_LOGINS = 10;
  /**
   * Shortest lockout, in minutes, that passes: a minimum lockout from 1 to 14 is reported.
   */
  static final int MIN_LOCKOUT_MINUTES = 15;

  private final int minBadLogins;
  private final int maxBadLogins;
  private final int minLockout;
  private final int maxLockout;

  /**
   * Takes the four values directly, so a check can be built without reading GlobalSettings.
   */
  AccountLockoutCheck(int minBadLogins, int maxBadLogins, int minLockout, int maxLockout) {
    this.minBadLogins = minBadLogins;
    this.maxBadLogins = maxBadLogins;
    this.minLockout = minLockout;
    this.maxLockout = maxLockout;
  }

  /**
   * Falls back to 5, 10, 30 and 60 when a property is not set, the same defaults quoted in the
   * warning's remediation.
   */
  public static AccountLockoutCheck fromSettings() {
    return new AccountLockoutCheck(
        GlobalSettings.getInt("minBadLogins", 5),
        GlobalSettings.getInt("maxBadLogins", 10),
        GlobalSettings.getInt("minAccountLockout", 30),
        GlobalSettings.getInt("maxAccountLockout", 60));
  }

  @Override
  public String id() {
    return "security-account-lockout";
  }

  @Override
  public String title() {
    return "Account lockout";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "account-lockout";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<HealthDetail> details = new ArrayList<>();
    // The range checks are independent, so one setting can produce several details: minBadLogins=0
    // with maxBadLogins=-1 reports both the invalid minimum and the maximum being lower.
    if (this.minBadLogins < 1)
      details.add(HealthDetail.of("Invalid value " + this.minBadLogins + ", must be at least 1", "minBadLogins"));
    if (this.minLockout < 1)
      details.add(HealthDetail.of("Invalid value " + this.minLockout + ", must be at least 1", "minAccountLockout"));
    if (this.maxBadLogins < this.minBadLogins)
      details.add(HealthDetail.of("Lower than minBadLogins (" + this.minBadLogins + "), so it is ignored", "maxBadLogins"));
    if (this.maxLockout < this.minLockout)
      details.add(HealthDetail.of("Lower than minAccountLockout (" + this.minLockout + "), so it is ignored", "maxAccountLockout"));

    // maxBadLogins is ignored when lower than minBadLogins, so effectively up to
    // Math.max(min, max) attempts are allowed before locking.
    int badLogins = Math.max(this.minBadLogins, this.maxBadLogins);
    // Worked case: minBadLogins=12 and maxBadLogins=8 give badLogins=12, which is above 10, and
    // the detail names minBadLogins because the maximum is the ignored one. With 5 and 3 the value
    // is 5 and nothing is reported.
    if (badLogins > MAX_BAD_LOGINS)
      details.add(HealthDetail.of("Up to " + badLogins + " failed attempts are allowed before locking"
          + " (recommended: " + MAX_BAD_LOGINS + " or fewer)",
          this.maxBadLogins >= this.minBadLogins ? "maxBadLogins" : "minBadLogins"));

    // The `>= 1` guard keeps a zero or negative lockout from being reported twice, since it
    // already has an invalid value detail. A value of 1 gives the singular "1 minute".
    if (this.minLockout >= 1 && this.minLockout < MIN_LOCKOUT_MINUTES)
      details.add(HealthDetail.of("Accounts can be locked for only " + this.minLockout + " minute"
          + (this.minLockout > 1 ? "s" : "") + " (recommended: " + MIN_LOCKOUT_MINUTES + " or more)",
          "minAccountLockout"));

    // The pass message prints the configured minimum and maximum as they are. It is only reached
    // when no maximum is below its minimum, so the ranges read in order.
    if (details.isEmpty())
      return pass(HealthLevel.BASIC, "Accounts are locked for " + this.minLockout + " to " + this.maxLockout
          + " minutes after " + this.minBadLogins + " to " + this.maxBadLogins + " failed sign-in attempts");
    return warn(HealthLevel.BASIC, "Account lockout settings make password guessing easier")
        .withRemediation("Adjust the listed properties in global.properties"
            + " (defaults: minBadLogins=5, maxBadLogins=10, minAccountLockout=30, maxAccountLockout=60).")
        .withDetails(details);
  }

}
