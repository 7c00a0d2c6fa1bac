/*
 * Reports how the configured CSRF mode protects sessions, with more detail as the requested health
 * level rises. The constructors replace an empty mode with partial-log, and execute maps the mode
 * through CSRF.CSRFMode: enforce passes, disable fails and partial warns. For a partial mode
 * ending in -log with a log source, the standard level adds up the daily CSRF warning counts. The
 * deep level reads each event and groups Bridge token failures by username. Both scans cover today
 * and the fourteen days before it, oldest first, and give the plain logged warning when the log
 * cannot be read.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityMessages;
import com.obvavik.base.security.CSRF;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Health check on the CSRF protection of Bridge sessions.
 *
 * <p>
 *   With a logged partial CSRF mode, the security log is read to find the ObvaVik Bridge
 *   clients that send requests without a valid anti-CSRF token.
 * </p>
 */
public final class CSRFModeCheck extends SecuritySettingCheck {

  /**
   * The CSRF mode in effect when {@code global.properties} does not set one.
   */
  static final String DEFAULT = "partial-log";

  /**
   * The days of security events to count the legacy CSRF usage.
   */
  static final int DAYS = 14;

  /**
   * The maximum number of accounts shown in the details of the deep level check.
   */
  static final int MAX_DETAILS = 20;

  /**
   * The templates of the CSRF warnings logged when a request has no valid anti-CSRF token.
   *
   * The third argument of every template is the user agent.
   */
  private static final List<String> TOKEN_FAILURES = List.of(
      "Request missing anti-CSRF token in {} {} from {}",
      "Invalid anti-CSRF token in {} {} from {}",
      "Anti-CSRF token does not match session ID in {} {} from {}");

  /**
   * The source of the security events; {@code null} when the check was created without one.
   */
  private final @Nullable SecurityLogSource source;

  /**
   * The day from which the recent security events are counted.
   */
  private final LocalDate today;

  /**
   * Creates the check without security events; it reports the CSRF mode and, with the
   * partial mode, whether its use is logged.
   *
   * @param value the configured CSRF mode
   */
  CSRFModeCheck(String value) {
    // Without a source, the PARTIAL branch of execute stops at warnNotLogged or warnLogged at
    // every level.
    this(value, null, LocalDate.now());
  }

  /**
   * Creates the check counting the legacy CSRF usage in the security events of the days
   * before {@code today}.
   *
   * @param value the configured CSRF mode
   * @param source the source of the security events
   * @param today the day from which the recent security events are counted
   */
  CSRFModeCheck(String value, @Nullable SecurityLogSource source, LocalDate today) {
    // An empty value falls back to partial-log, so an empty setting behaves like a missing one;
    // any other value is kept as written and shown in the messages.
    super("csrfMode", value.isEmpty() ? DEFAULT : value);
    this.source = source;
    this.today = today;
  }

  /**
   * Creates the check reading the security log of the Bridge.
   *
   * @param source the source of the security events
   * @return the new check
   */
  public static CSRFModeCheck fromSettings(SecurityLogSource source) {
    // An empty string read here is also replaced by the default in the constructor.
    return new CSRFModeCheck(GlobalSettings.getString("csrfMode", DEFAULT), source, LocalDate.now());
  }

  @Override
  public String id() {
    return "security-csrf-mode";
  }

  @Override
  public String title() {
    return "CSRF protection";
  }

  @Override
  public HealthLevel maximumLevel() {
    return HealthLevel.DEEP;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // The mode is parsed from the whole value, while the PARTIAL case tests the raw value
    // separately for the -log suffix.
    return switch (CSRF.CSRFMode.fromString(this.value)) {
      case ENFORCE -> pass(HealthLevel.BASIC, "CSRF protection is enforced (csrfMode=" + this.value + ")");
      case DISABLE -> fail(HealthLevel.BASIC, "CSRF protection is disabled (csrfMode=" + this.value + ")")
          .withRemediation("Set csrfMode=enforce-log in global.properties to protect authenticated users against cross-site request forgery.");
      // A value without the -log suffix gives warnNotLogged, and a basic level or a missing source
      // gives warnLogged. With a source, the standard level counts daily warnings and any other
      // level reads each event. For example, partial-log at STANDARD with a source goes to
      // countWarnings.
      case PARTIAL -> !this.value.endsWith("-log") ? warnNotLogged()
          : (level == HealthLevel.BASIC || this.source == null) ? warnLogged()
              : (level == HealthLevel.STANDARD ? countWarnings(this.source) : checkUsage(this.source));
    };
  }

  /**
   * @return the message describing the configured, partial CSRF mode.
   */
  private String partialMessage() {
    // Keeps the text before the first dash: partial-log and partial both give partial and pass the
    // test below, while foo-log gives foo and is reported as unrecognized.
    String base = this.value.contains("-") ? this.value.substring(0, this.value.indexOf('-')) : this.value;
    return "partial".equals(base)
        ? "CSRF protection is only partially enforced (csrfMode=" + this.value + ")"
        : "Unrecognized csrfMode '" + this.value + "' is treated as partial";
  }

  /**
   * @return the warning for the partial CSRF mode that is not logged.
   */
  private HealthCheck warnNotLogged() {
    return warn(HealthLevel.BASIC, partialMessage())
        .withRemediation("Set csrfMode=partial-log in global.properties to find out which ObvaVik Bridge clients rely on the partial mode, then set it to enforce-log.");
  }

  /**
   * @return the warning for the partial CSRF mode that is logged but not read.
   */
  private HealthCheck warnLogged() {
    return warn(HealthLevel.BASIC, partialMessage())
        .withRemediation("Check the security log for CSRF warnings from 'Bridge/' user agents; once no client relies on the partial mode, set csrfMode=enforce-log in global.properties.");
  }

  /**
   * Warns about the partial mode with the number of CSRF warnings logged in the {@link #DAYS days}
   * before {@link #today}.
   *
   * @param logs the security logs
   */
  private HealthCheck countWarnings(SecurityLogSource logs) {
    // Only the per-day summaries are read here, not individual events, so this level cannot tell
    // Bridge clients from other clients.
    long total = 0;
    try {
      // i runs from 14 down to 0, covering 15 days that end with today; a day without log files is
      // skipped before its summary is requested.
      for (int i = DAYS; i >= 0; i--) {
        LocalDate date = today.minusDays(i);
        if (logs.hasLogs(date)) {
          // A day's counts may have no CSRF entry, and the null check below skips such days.
          LogDaySummary summary = logs.counts(date).get(SecurityLog.EventType.CSRF);
          if (summary != null) {
            total += summary.warnings();
          }
        }
      }
    } catch (IOException ex) {
      // A read failure on any day discards the partial total and gives the same warning as when no
      // source is set.
      return warnLogged();
    }
    // A zero total covers both days without logs and days with logs but no CSRF warnings.
    if (total == 0) {
      return warn(HealthLevel.STANDARD,
          partialMessage() + " but no CSRF failure was logged in the last " + DAYS + " days")
        .withRemediation("Set csrfMode=enforce-log in global.properties if no apps are connecting using ObvaVik sessions.");
    }
    return warn(HealthLevel.STANDARD,
            partialMessage() + ": " + total + " CSRF warning" + (total > 1 ? "s" : "")
                + " logged in the last " + DAYS + " days")
        .withRemediation("Run the deep check to find which ObvaVik Bridge clients rely on the partial mode; once none does, set csrfMode=enforce-log in global.properties.");
  }

  /**
   * Warns about the partial CSRF mode when ObvaVik Bridge clients relied on it
   * in the {@link #DAYS days} before {@link #today}.
   *
   * @param logs the security logs
   */
  private HealthCheck checkUsage(SecurityLogSource logs) {
    // The TreeMap keeps accounts in username order, and the stable sort below keeps that order
    // among accounts with equal counts.
    Map<String, Usage> usages = new TreeMap<>();
    try {
      // Iterate over the logs from the oldest to the most recent so that the last day sticks
      for (int i = DAYS; i >= 0; i--) {
        LocalDate date = today.minusDays(i);
        if (logs.hasLogs(date)) {
          // collect overwrites last and agent on every matching event, so after the loop they hold
          // the values from the newest day that had one.
          logs.forEachEvent(date, event -> collect(event, date, usages));
        }
      }
    } catch (IOException ex) {
      return warnLogged();
    }
    if (usages.isEmpty()) {
      return warn(HealthLevel.DEEP,
          partialMessage() + " but no ObvaVik Bridge request relied on it in the last "  + DAYS + " days")
        .withRemediation("Set csrfMode=enforce-log in global.properties if no apps are connecting using ObvaVik sessions.");
    }
    // The total counts every matching request, including those from accounts that the MAX_DETAILS
    // limit leaves out of the details.
    long total = usages.values().stream().mapToLong(u -> u.count).sum();
    // Accounts are ordered by request count, highest first, and only the first 20 become details;
    // each detail links to the security log of that account's last day.
    List<HealthDetail> details = usages.entrySet().stream()
        .sorted(Comparator.comparingLong((Map.Entry<String, Usage> e) -> e.getValue().count).reversed())
        .limit(MAX_DETAILS)
        .map(e -> new HealthDetail(e.getValue().count + " request" + (e.getValue().count > 1 ? "s" : "") + " from "
                + e.getValue().agent + ", last on " + e.getValue().last, e.getKey(),
            SecurityLogHelper.link(e.getValue().last)))
        .toList();
    return warn(HealthLevel.DEEP,
            partialMessage() + ": " + total + " ObvaVik Bridge request" + (total > 1 ? "s" : "")
              + " without a valid anti-CSRF token for " + usages.size() + " account" + (usages.size() > 1 ? "s" : "")
              + " in the last " + DAYS + " days")
        .withRemediation("Move these Bridge clients to OAuth access tokens or have them send the Anti-CSRF-Token header, then set csrfMode=enforce-log in global.properties.")
        .withDetails(details);
  }

  /**
   * Counts a CSRF event only when its message matches a token failure template with a Bridge user
   * agent. For an event on day D from Bridge/x, the account's count grows by one, last becomes D
   * and agent becomes Bridge/x.
   */
  private static void collect(SecurityEvent event, LocalDate date, Map<String, Usage> usages) {
    if (event.getEventType() != SecurityLog.EventType.CSRF) {
      return;
    }
    String agent = bridgeAgent(event.getMessage());
    if (agent == null) {
      return;
    }
    // Usages are keyed by the event's username; a new Usage starts with count zero, last at
    // LocalDate.MIN and an empty agent.
    Usage usage = usages.computeIfAbsent(event.getUsername(), u -> new Usage());
    usage.count++;
    usage.last = date;
    usage.agent = agent;
  }

  /**
   * Extracts the user agent from a CSRF token failure message, restricted to the
   * ObvaVik Bridge agents.
   *
   * @param message The message of the security event
   *
   * @return The user agent of the ObvaVik Bridge client, or {@code null} if the
   *         message is not a CSRF token failure or is coming from another client
   */
  private static @Nullable String bridgeAgent(String message) {
    // Templates are tried in order and the first match decides the result. A message that matches
    // a template but names a non-Bridge agent returns null without trying the remaining templates.
    for (String template : TOKEN_FAILURES) {
      // Index 2 is the third placeholder, the user agent; a null result means the message does not
      // fit this template.
      String from = SecurityMessages.argument(template, message, 2);
      if (from != null) {
        return from.startsWith("Bridge/") ? from : null;
      }
    }
    return null;
  }

  /**
   * Per-account tally filled by collect: the number of requests, the newest day seen and the agent
   * of the latest event.
   */
  private static final class Usage {
    private long count;
    private LocalDate last = LocalDate.MIN;
    private String agent = "";
  }
}
