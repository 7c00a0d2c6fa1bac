/*
 * Outcome of a health check. worst folds many outcomes into one using a private severity ranking
 * that differs from the order in which the constants are declared.
 */
package com.obvavik.base.health;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * The status of a health check.
 *
 * @see HealthCheck
 */
public enum HealthStatus {

  /**
   * The check was a success.
   */
  PASS,

  /**
   * The check yielded warnings.
   */
  WARN,

  /**
   * The check generated errors.
   */
  FAIL,

  /**
   * The check was skipped.
   */
  SKIP,

  /**
   * The status of the check is unknown.
   */
  UNKNOWN;

  /**
   * @param statuses Statuses to inspect; `null` values are ignored.
   *
   * @return The most severe status, from least to most severe: SKIP, PASS, WARN, UNKNOWN, FAIL.
   * {@link #SKIP} if there are none.
   */
  public static HealthStatus worst(Collection<@Nullable HealthStatus> statuses) {
    // Starting from SKIP means an empty collection, or one holding only nulls, yields SKIP.
    HealthStatus worst = SKIP;
    for (HealthStatus status : statuses) {
      // The comparison is strict, so among equal severities the first one wins. For example, PASS,
      // null, WARN and SKIP give WARN.
      if (status != null && status.severity() > worst.severity())
        worst = status;
    }
    return worst;
  }

  private int severity() {
    // The switch covers every constant with no default branch, so adding a constant without
    // ranking it fails to compile.
    return switch (this) {
      case PASS -> 1;
      case WARN -> 2;
      case UNKNOWN -> 3;
      case FAIL -> 4;
      case SKIP -> 0;
    };
  }

}
