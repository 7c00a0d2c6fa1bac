/*
 * Reports Logback's own error statuses. execute walks every status in a copy of the status
 * manager's list and collects those at ERROR level at any depth, passing when there are none.
 * Otherwise it warns with the total count, and with details for up to MAX_DETAILS of the most
 * recent errors. Each detail gives the error's message, any throwable's message, and its time.
 */
package com.obvavik.base.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * A health check reporting Logback failures since ObvaVik started (files that cannot be
 * written, appenders failing, etc.) from Logback's status manager.
 *
 * <p>Logback records its own statuses since the creation of the logger context; only those at
 * error level, including nested ones, are reported.
 */
public final class LoggingErrorsCheck implements HealthCheckAction {

  public static final String ID = "logging-errors";

  /** The maximum number of recent errors listed in the details. */
  static final int MAX_DETAILS = 10;

  /**
   * Status timestamps are epoch milliseconds, shown here in the server's default time zone.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

  private final StatusManager status;

  LoggingErrorsCheck(StatusManager status) {
    this.status = status;
  }

  /**
   * Requires SLF4J to be bound to Logback; with any other binding the cast throws a
   * ClassCastException.
   */
  public static LoggingErrorsCheck fromContext() {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    return new LoggingErrorsCheck(context.getStatusManager());
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Logging errors";
  }

  @Override
  public String category() {
    return "logs";
  }

  @Override
  public String target() {
    return "logback";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<Status> errors = new ArrayList<>();
    // Working on a copy means statuses Logback adds while the check runs don't disturb the
    // iteration.
    for (Status s : status.getCopyOfStatusList()) collectErrors(s, errors);
    if (errors.isEmpty()) {
      return pass(HealthLevel.BASIC, "No logging error since ObvaVik started");
    }
    List<HealthDetail> details = new ArrayList<>();
    // Walks from the end of the collected list, where the latest statuses sit, so details run
    // newest first; the count below still covers every error.
    for (int i = errors.size() - 1; i >= 0 && details.size() < MAX_DETAILS; i--) {
      Status error = errors.get(i);
      String message = error.getMessage();
      // A throwable whose message is null appends ": null".
      if (error.getThrowable() != null) message += ": " + error.getThrowable().getMessage();
      details.add(HealthDetail.of(message, TIME.format(Instant.ofEpochMilli(error.getTimestamp()))));
    }
    int count = errors.size();
    return warn(HealthLevel.BASIC, count + " logging error" + (count > 1 ? "s" : "")
        + " since ObvaVik started")
        .withRemediation("Logs may be missing or uncompressed. Check the disk space and the"
            + " permissions of the logs folder; Tomcat's own log (catalina.out) may show more"
            + " information.")
        .withDetails(details);
  }

  private static void collectErrors(Status status, List<Status> errors) {
    // Depth-first with the parent before its children, so a nested error follows the status that
    // holds it.
    if (status.getLevel() == Status.ERROR) errors.add(status);
    if (status.hasChildren()) status.iterator().forEachRemaining(child -> collectErrors(child, errors));
  }

}
