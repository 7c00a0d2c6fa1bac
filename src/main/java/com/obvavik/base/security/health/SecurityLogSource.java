/*
 * Where the security health checks read the security log: whether the log folder can be read,
 * whether a day has log files, the event counts of a day by type, and each event of a day.
 * FileSecurityLogSource reads the log files; the checks only see this interface.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The source of the security events reviewed by the security health checks.
 */
public interface SecurityLogSource {

  /**
   * @throws IOException If the security logs cannot be read, with the reason.
   */
  void checkAvailable() throws IOException;

  /**
   * @param date The day
   * @return Whether security events were logged on that day.
   * @throws IOException If the security logs cannot be listed
   */
  boolean hasLogs(LocalDate date) throws IOException;

  /**
   * @param date The day
   * @return Whether the summary of that day can be read, or there is none.
   */
  boolean isSummaryReadable(LocalDate date);

  /**
   * @param date The day
   * @return The number of events of each type logged on that day; types without events are left out.
   * @throws IOException If the summary cannot be read
   */
  Map<SecurityLog.EventType, LogDaySummary> counts(LocalDate date) throws IOException;

  /**
   * Passes each security event of the day to the consumer, in the order they were logged.
   *
   * @param date     The day
   * @param consumer Receives the events
   * @throws IOException If the logs cannot be read
   */
  void forEachEvent(LocalDate date, Consumer<SecurityEvent> consumer) throws IOException;

}
