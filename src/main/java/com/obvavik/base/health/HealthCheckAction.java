/*
 * Contract for one health check. Implementations supply an ID, a category and execute, and may
 * override the title, target, dependencies and level range. The default factory methods stamp a
 * HealthCheck with the action's own ID, title, category and target, so every result stays tied to
 * the action that produced it. Each new result starts with its maximum level equal to the level
 * given, empty remediation and no details. HealthCheckHelper reads the levels and dependencies
 * before it calls execute.
 */
package com.obvavik.base.health;

import java.util.Set;

/**
 * Implementing classes perform a check on a service or environment, and report
 * a status and message.
 *
 * @see HealthCheck
 */
public interface HealthCheckAction {

  /**
   * The unique ID of the action, in lower-case with hyphens between words.
   *
   * @return The unique id of the action.
   */
  String id();

  /**
   * The descriptive title of the action. The default if not otherwise provided
   * is the ID of the action.
   *
   * @return The descriptive title; not empty.
   */
  default String title() {
    // Falls back to the ID, which keeps the title non-empty as long as the ID is.
    return id();
  }

  /**
   * The group to which the action belongs.
   *
   * @return The group ID for related checks.
   */
  String category();

  /**
   * The target of the check.
   *
   * <p>This is a descriptive category rather than an absolute ID.
   *
   * @return The target of the action; empty by default.
   */
  default String target() {
    // The empty string, not null, because print only leaves out an empty target.
    return "";
  }

  /**
   * List the IDs of any preceding actions which should succeed before
   * this health check is performed.
   *
   * @return The set of action IDs for dependencies; cannot be `null`.
   */
  default Set<String> dependencies() {
    // An immutable empty set, so by default the action has no prerequisites.
    return Set.of();
  }

  /**
   * @return The minimum health level at which the action is performed. If the requested level is below this,
   * the action is skipped. By default, it's {@link HealthLevel#BASIC basic}.
   */
  default HealthLevel minimumLevel() {
    // HealthCheckHelper compares the requested level against this value and records a skip at this
    // minimum level when the request is lower.
    return HealthLevel.BASIC;
  }

  /**
   * @return The maximum health level up to which this check is executed; by default the minimum level.
   */
  default HealthLevel maximumLevel() {
    // An implementation that raises minimumLevel without overriding this gets the same value as
    // its maximum.
    return minimumLevel();
  }

  /**
   * Execute the action.
   *
   * <p>The action should use the level to only perform checks at or below that level.
   *
   * @param level   The health level of the action.
   *
   * @return The resulting status.
   */
  HealthCheck execute(HealthLevel level);

  /**
   * @param level   The level at which this check was executed.
   * @param message The message for the status.
   *
   * @return The new fail {@link HealthCheck}
   */
  default HealthCheck fail(HealthLevel level, String message) {
    // The category becomes the result's group. This and the other four factories differ only in
    // the status they set.
    return new HealthCheck(id(), title(), category(), target(),
        level, HealthStatus.FAIL, message);
  }

  /**
   * @param level   The level at which this check was executed.
   * @param message The message for the status.
   *
   * @return The new pass {@link HealthCheck}
   */
  default HealthCheck pass(HealthLevel level, String message) {
    return new HealthCheck(id(), title(), category(), target(),
        level, HealthStatus.PASS, message);
  }

  /**
   * @param level   The level at which this check was executed.
   * @param message The message for the status.
   *
   * @return The new warn {@link HealthCheck}
   */
  default HealthCheck warn(HealthLevel level, String message) {
    return new HealthCheck(id(), title(), category(), target(),
        level, HealthStatus.WARN, message);
  }

  /**
   * @param level   The level at which this check was executed.
   * @param message The message for the status.
   *
   * @return The new skip {@link HealthCheck}
   */
  default HealthCheck skip(HealthLevel level, String message) {
    // HealthCheckHelper calls this to record skips for level or dependency reasons, so an override
    // of skip would change those results too.
    return new HealthCheck(id(), title(), category(), target(),
        level, HealthStatus.SKIP, message);
  }

  /**
   * @param level   The level at which this check was executed.
   * @param message The message for the status.
   *
   * @return The new unknown {@link HealthCheck}
   */
  default HealthCheck unknown(HealthLevel level, String message) {
    return new HealthCheck(id(), title(), category(), target(),
        level, HealthStatus.UNKNOWN, message);
  }

}
