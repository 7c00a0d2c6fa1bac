/*
 * Reports the legacy password login setting and, at the deep level, the accounts that recently
 * used that login. An empty value becomes log. execute passes for false, warns for true and treats
 * any other value as a logged mode. With a log source at the deep level, checkUsage reads the
 * authentication events of today and the fourteen days before it, oldest first. It groups legacy
 * login events by the username found in each message. A read failure falls back to the same
 * warning given without a source.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityMessages;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Health check on the legacy password login.
 *
 * <p>
 *   This login mode is controlled by the {@code legacyPasswordLogin} global setting. When its
 *   use is logged as an authentication event, the accounts still using it can be listed.
 * </p>
 */
public final class LegacyPasswordLoginCheck extends SecuritySettingCheck {

  /**
   * The legacy password login mode in effect when {@code global.properties} does not set one:
   * log the use of the legacy login.
   */
  static final String DEFAULT = "log";

  /**
   * The days of security events to search for the use of the legacy login.
   */
  static final int DAYS = 14;

  /**
   * The maximum number of accounts shown in the details of the usage check.
   */
  static final int MAX_DETAILS = 20;

  /**
   * The source of the security events; {@code null} when the check was created without one.
   */
  private final @Nullable SecurityLogSource source;

  /**
   * The day from which the recent security events are counted.
   */
  private final LocalDate today;

  /**
   * Creates the check without security events; it reports the legacy login mode and, when the
   * mode logs its use, asks to search the security log.
   *
   * @param value the configured legacy password login mode
   */
  LegacyPasswordLoginCheck(String value) {
    // Without a source, every value other than false and true ends at warnLogged, whatever the
    // level.
    this(value, null, LocalDate.now());
  }

  /**
   * Creates the check searching the use of the legacy login in the security events of the days
   * before {@code today}.
   *
   * @param value the configured legacy password login mode
   * @param source the source of the security events
   * @param today the day from which the recent security events are counted
   */
  LegacyPasswordLoginCheck(String value, @Nullable SecurityLogSource source, LocalDate today) {
    // An empty value falls back to log, so an empty setting is treated as a logged mode.
    super("legacyPasswordLogin", value.isEmpty() ? DEFAULT : value);
    this.source = source;
    this.today = today;
  }

  /**
   * Creates the check reading the security log of the Bridge.
   *
   * @param source the source of the security events
   * @return the new check
   */
  public static LegacyPasswordLoginCheck fromSettings(SecurityLogSource source) {
    return new LegacyPasswordLoginCheck(GlobalSettings.getString("legacyPasswordLogin", DEFAULT),
        source, LocalDate.now());
  }

  @Override
  public String id() {
    return "security-legacy-password-login";
  }

  @Override
  public String title() {
    return "Legacy password sign-in";
  }

  @Override
  public HealthLevel maximumLevel() {
    return HealthLevel.DEEP;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // Values are compared exactly, so TRUE or False fall to the default branch and are treated as
    // a logged mode.
    return switch (this.value) {
      case "false" -> pass(HealthLevel.BASIC, "Legacy password login is disabled");
      case "true" -> warn(HealthLevel.BASIC,
              "Legacy password login is enabled and its use is not logged (legacyPasswordLogin=true)")
          .withRemediation("Set legacyPasswordLogin=log in global.properties to find out which integrations still use it, then set it to false.");
      // Only the deep level reads the log; the basic and standard levels give the shorter warning.
      default -> (level == HealthLevel.DEEP && this.source != null)
          ? checkUsage(this.source)
          : warnLogged();
    };
  }

  /**
   * @return the warning for the legacy login when its use is logged but not searched.
   */
  private HealthCheck warnLogged() {
    return warn(HealthLevel.BASIC, "Legacy password login is enabled (legacyPasswordLogin=" + this.value + ")")
        .withRemediation("Run the deep check or search the security log for legacy password logins; once no integration uses it, set legacyPasswordLogin=false in global.properties.");
  }

  /**
   * @param logs the security logs
   *
   * @return the warning reporting the accounts having used the legacy login in the
   *         {@link #DAYS days} before {@link #today}, or a warning that no one used it.
   */
  private HealthCheck checkUsage(SecurityLogSource logs) {
    // The TreeMap keeps accounts in username order, and the stable sort below keeps that order
    // among accounts with equal counts.
    Map<String, Usage> usages = new TreeMap<>();
    try {
      // Iterate over the logs from the oldest to the most recent so that the last day sticks
      for (int i = DAYS; i >= 0; i--) {
        LocalDate date = this.today.minusDays(i);
        if (logs.hasLogs(date)) {
          logs.forEachEvent(date, event -> collect(event, date, usages));
        }
      }
    } catch (IOException ex) {
      // A failure on any day discards the usages already collected.
      return warnLogged();
    }
    if (usages.isEmpty()) {
      return warn(HealthLevel.DEEP, "Legacy password login is enabled but was not used in the last " + DAYS + " days")
          .withRemediation("Set legacyPasswordLogin=false in global.properties.");
    }
    // The total includes the attempts of accounts that the MAX_DETAILS limit leaves out of the
    // details.
    long total = usages.values().stream().mapToLong(u -> u.count).sum();
    // Accounts are ordered by attempts, highest first, and the first 20 are kept; each detail
    // links to the security log of that account's last day.
    List<HealthDetail> details = usages.entrySet().stream()
        .sorted(Comparator.comparingLong((Map.Entry<String, Usage> e) -> e.getValue().count).reversed())
        .limit(MAX_DETAILS)
        .map(e -> new HealthDetail(e.getValue().count + " attempt" + (e.getValue().count > 1 ? "s" : "")
            + ", last on " + e.getValue().last,
            e.getKey(), SecurityLogHelper.link(e.getValue().last)))
        .toList();
    return warn(HealthLevel.DEEP, "Legacy password login is enabled: " + total + " attempt" + (total > 1 ? "s" : "")
            + " for " + usages.size() + " account" + (usages.size() > 1 ? "s" : "")
            + " in the last " + DAYS + " days")
        .withRemediation("Move these integrations to OAuth or access tokens, then set legacyPasswordLogin=false in global.properties.")
        .withDetails(details);
  }

  /**
   * Adds a security event to the usage of the legacy login, if it is a legacy login event.
   *
   * @param event the event
   * @param date the day of the event
   * @param usages the usages per account
   */
  private static void collect(SecurityEvent event, LocalDate date, Map<String, Usage> usages) {
    // Only authentication events are matched against the legacy login template.
    if (event.getEventType() != SecurityLog.EventType.AUTHENTICATION) {
      return;
    }
    // Index 0 is the first placeholder, so the username comes from the message text rather than
    // from the event's own username field.
    String username = SecurityMessages.argument("Legacy password login for {} using {}: {} {} from {} ({})",
        event.getMessage(), 0);
    if (username == null) {
      return;
    }
    Usage usage = usages.computeIfAbsent(username, u -> new Usage());
    usage.count++;
    // Days are visited oldest first, so last ends as the newest day with a legacy login for the
    // account.
    usage.last = date;
  }

  /**
   * The usage of the legacy login by an account.
   */
  private static final class Usage {
    /**
     * The count starts at zero and last stays at LocalDate.MIN until collect records the first
     * event.
     */
    private long count;
    private LocalDate last = LocalDate.MIN;
  }
}
