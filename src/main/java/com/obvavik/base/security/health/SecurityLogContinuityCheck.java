/*
 * Looks for gaps in the security log over the DAYS days before today, from the first day that has
 * a log, and for an unreadable day summary. Today is reported when it has no log although the
 * median of the previous days, prorated to the time of day, expects at least MIN_EXPECTED_TODAY
 * events by now. Unreadable logs fail, so the log checks that depend on this one are skipped;
 * gaps only warn. SecurityEventSurgeCheck and AuthenticationAttackCheck name ID as a dependency.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Verifies that security logs were produced for every expected day.
 *
 * <p>Covers the last {@value DAYS} days before today. Today is reported when it has no event yet
 * although at least {@value MIN_EXPECTED_TODAY} events were expected by now from the median of the
 * previous days.</p>
 *
 * <p>Days before the first recorded log are not checked. An unreadable summary is reported as well.</p>
 *
 * <p>This check is a dependency of the other log checks.</p>
 */
public final class SecurityLogContinuityCheck implements HealthCheckAction {

  /**
   * Both the id of this check and the value other log checks list as a dependency, so changing it
   * changes what they depend on.
   */
  public static final String ID = "security-log-continuity";

  /**
   * Number of complete days checked, before today.
   */
  static final int DAYS = 14;

  /**
   * The number of events that must be expected by now for a day without log to be reported today.
   */
  static final int MIN_EXPECTED_TODAY = 10;

  private final SecurityLogSource source;

  /**
   * Fixed at construction, like the other log checks.
   */
  private final LocalDateTime now;

  SecurityLogContinuityCheck(SecurityLogSource source, LocalDateTime now) {
    this.source = source;
    this.now = now;
  }

  public static SecurityLogContinuityCheck fromLogs(SecurityLogSource source) {
    return new SecurityLogContinuityCheck(source, LocalDateTime.now());
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Security log continuity";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "security-log";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    LocalDate today = this.now.toLocalDate();
    List<HealthDetail> details = new ArrayList<>();
    List<Long> totals = new ArrayList<>();
    @Nullable LocalDate first = null;
    try {
      this.source.checkAvailable();
      for (int i = DAYS; i >= 1; i--) {
        LocalDate date = today.minusDays(i);
        boolean logged = this.source.hasLogs(date);
        if (logged && first == null) first = date;
        if (first == null) continue;
        if (!logged) {
          details.add(new HealthDetail("No security log", date.toString(), SecurityLogHelper.link(date)));
        } else if (!this.source.isSummaryReadable(date)) {
          details.add(new HealthDetail("The summary of the security log cannot be read", date.toString(), SecurityLogHelper.link(date)));
        } else {
          totals.add(this.source.counts(date).values().stream().mapToLong(c -> c.total()).sum());
        }
      }
      // The median of the previous days, prorated to the part of today already past
      double expected = SecurityLogHelper.median(totals) * this.now.toLocalTime().toSecondOfDay() / 86400;
      if (expected >= MIN_EXPECTED_TODAY && !this.source.hasLogs(today))
        details.add(new HealthDetail("No security log yet, about " + Math.round(expected) + " events expected by now",
            today.toString(), SecurityLogHelper.link(today)));
    } catch (IOException ex) {
      return fail(HealthLevel.STANDARD, "Unable to read the security logs: " + ex.getMessage())
          .withRemediation("Check that the security log folder exists and that ObvaVik can read and write it.");
    }
    if (first == null)
      return warn(HealthLevel.STANDARD, "No security log in the last " + DAYS + " days")
          .withRemediation("Check that the security log is configured in the logging configuration.");
    if (details.isEmpty())
      return pass(HealthLevel.STANDARD, "Security logs were written every day since " + first);
    return warn(HealthLevel.STANDARD, details.size() + " day" + (details.size() > 1 ? "s" : "")
            + " missing or unreadable in the security log since " + first)
        .withRemediation("Check the general log of these days for logging errors and the disk space of the logs folder:"
            + " missing security logs can hide an attack.")
        .withDetails(details);
  }

}
