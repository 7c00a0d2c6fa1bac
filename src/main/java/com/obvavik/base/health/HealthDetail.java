/*
 * Immutable piece of detail inside a health check result, holding a label, a target that is empty
 * when absent, and an optional link and status. The of factories fill unused parts with an empty
 * string or null. print writes a "detail" object and leaves out an empty target and a null status.
 */
package com.obvavik.base.health;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Detailed information about part of a health check result, with an optional target, link and status.
 */
public record HealthDetail(String label, String target, @Nullable String link, @Nullable HealthStatus status) implements UniversallyPrintable {

  public HealthDetail(String label, String target, @Nullable String link) {
    this(label, target, link, null);
  }

  public static HealthDetail of(String label) {
    return new HealthDetail(label, "", null, null);
  }

  public static HealthDetail of(String label, String target) {
    return new HealthDetail(label, target, null, null);
  }

  public static HealthDetail of(HealthStatus status, String label) {
    return new HealthDetail(label, "", null, status);
  }

  public static HealthDetail of(HealthStatus status, String label, String target) {
    return new HealthDetail(label, target, null, status);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("detail");
    out.field("label", this.label);
    // Only an empty check is made here, so target must be non-null.
    if (!this.target.isEmpty()) out.field("target", this.target);
    out.optionalField("link", this.link);
    // Lower-cases with Locale.ROOT so the output does not change with the server's default locale.
    if (this.status != null) out.field("status", this.status.name().toLowerCase(Locale.ROOT));
    out.endObject();
  }

}
