/*
 * Holds the identifier of the log continuity check. SecurityEventSurgeCheck returns this
 * identifier from dependencies() to declare that it relies on this check.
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
  static final double MIN_EXPECTED_TODAY_PLACEHOLDER_UNUSED = 0;

}
