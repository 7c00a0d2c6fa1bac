/*
 * Immutable result of one health check, normally built by the factory methods of HealthCheckAction
 * and adjusted by the with methods. Each with method returns a new record with one component
 * replaced and the rest carried over. The compact constructor copies details into an unmodifiable
 * list, so later changes to the caller's list do not reach the record. print writes the record as
 * a "check" object, lower-casing enum names and writing remediation and details only when they are
 * non-empty.
 */
package com.obvavik.base.health;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.List;

/**
 * Individual health check result.
 *
 * @param id        The unique ID, which must match the ID of the action that produced this result.
 * @param title     The title of the action that produced this result.
 * @param group     The category of the action that produced this result.
 * @param target    The main target of the check, or empty.
 * @param level     The level at which the action was executed.
 * @param maximumLevel  The highest level accepted by this check.
 * @param status    The status of the check.
 * @param message   A message about the status. Can be an empty string.
 * @param remediation  A remedial message to help resolve an issue. Can be an empty string.
 * @param details   Detailed information about the results of the check not already covered by message.
 */
public record HealthCheck(String id, String title, String group, String target,
                          HealthLevel level, HealthLevel maximumLevel,
                          HealthStatus status, String message,
                          String remediation, List<HealthDetail> details) implements UniversallyPrintable {

  public HealthCheck {
    // List.copyOf throws NullPointerException on a null list or a null element, so details must be
    // non-null and contain no nulls.
    details = List.copyOf(details);
  }

  public HealthCheck(String id, String title, String group, String target,
                     HealthLevel level, HealthStatus status, String message) {
    // The short form starts the maximum level equal to the executed level, with empty remediation
    // and no details.
    this(id, title, group, target, level, level, status, message, "", List.of());
  }

  /**
   * HealthCheckHelper uses this to stamp each result with the maximum level declared by its
   * action.
   */
  public HealthCheck withMaximumLevel(HealthLevel maximumLevel) {
    return new HealthCheck(this.id, this.title, this.group, this.target,
        this.level, maximumLevel, this.status, this.message, this.remediation, this.details);
  }

  public HealthCheck withRemediation(String remediation) {
    return new HealthCheck(this.id, this.title, this.group, this.target, this.level, this.maximumLevel,
        this.status, this.message, remediation, this.details);
  }

  public HealthCheck withDetails(List<HealthDetail> details) {
    return new HealthCheck(this.id, this.title, this.group, this.target, this.level, this.maximumLevel,
        this.status, this.message, this.remediation, details);
  }

  /**
   * Whether the check was successful.
   *
   * <p>A check is considered successful if the status is PASS or WARN.
   * This allows some leniency when performing checks and dependencies.
   *
   * @return `true` if the action is successful, `false` if it isn't.
   */
  public boolean isSuccessful() {
    // SKIP, FAIL and UNKNOWN all count as unsuccessful. So a dependency skipped for being below
    // its minimum level still blocks the checks that depend on it.
    return this.status == HealthStatus.PASS || this.status == HealthStatus.WARN;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("check");
    out.field("id", this.id);
    out.field("title", this.title);
    out.field("group", this.group);
    out.field("target", this.target);
    out.field("level", this.level.name().toLowerCase());
    out.field("max-level", this.maximumLevel.name().toLowerCase());
    out.field("status", this.status.name().toLowerCase());
    // Computed at print time from the status rather than stored, so it always agrees with the
    // status.
    out.field("successful", isSuccessful());
    out.field("message", this.message);
    // Only an empty check is made here, so remediation must be non-null.
    if (!this.remediation.isEmpty()) out.field("remediation", this.remediation);
    if (!this.details.isEmpty()) {
      out.startCollection("details");
      for (HealthDetail detail : this.details) detail.print(out);
      out.endCollection();
    }
    out.endObject();
  }

}
