/*
 * Works out how many days of history a named log keeps and hands that number to Logback as a
 * string. The caller first names the log through setLog, then calls getPropertyValue. That method
 * passes the selected Log, a GlobalSettings lookup and a warning sink to the static resolve
 * method. resolve tries the log's own global property, then the shared default property, then the
 * enum's built-in days, and applies the security minimum last. Problems are reported as Logback
 * warning statuses and the chosen value as an info status, both on the context's status manager.
 */
package com.obvavik.base.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Resolves the number of days of history to keep for each of the
 * ObvaVik logs (access, security and general).
 *
 * <p>This class is an instance of {@link ch.qos.logback.core.spi.PropertyDefiner}.
 *
 * <h2>Resolution order</h2>
 * For the named log the effective number of days is taken from the first source that can be parsed:
 * <ol>
 *   <li>the property-specific global property, e.g. {@code logsAccessHistory}, {@code logsSecurityHistory}
 *       or {@code logsGeneralHistory};</li>
 *   <li>the shared default global property {@code logsDefaultHistory};</li>
 *   <li>the built-in default for the log.</li>
 * </ol>
 *
 * <p>All settings are read via {@link GlobalSettings}.
 *
 * <h2>Built-in defaults</h2>
 * access = 30 days, security = 366 days, general = 90 days.
 *
 * <p>The security log always keeps a minimum of 7 days.</p>
 */
public final class LogHistory extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Global property supplying the number of days of history for logs without a
   * log-specific property.
   */
  public static final String DEFAULT_PROPERTY = "logsDefaultHistory";

  /**
   * Built-in number of days the security log is kept.
   */
  public static final int SECURITY_DEFAULT_DAYS = 366;

  /**
   * Minimum number of days the security log is kept.
   */
  public static final int SECURITY_MIN_DAYS = 7;

  /**
   * The logs whose history can be configured.
   *
   * <p>Names are matched case-insensitively by {@link #setLog(String)}.
   */
  public enum Log {

    /** The access log. */
    ACCESS("logsAccessHistory", 30),

    /** The security log. */
    SECURITY("logsSecurityHistory", SECURITY_DEFAULT_DAYS),

    /** The general log. */
    GENERAL("logsGeneralHistory", 90),

    /** The default (used when no log has been specified). */
    DEFAULT(null, 90);

    /** The global property holding the number of days for this log, if any. */
    private final @Nullable String property;

    /** The built-in default number of days for this log. */
    private final int days;

    /**
     * Only DEFAULT is given a null property, which makes resolve go straight to logsDefaultHistory
     * and then to 90 days.
     */
    Log(@Nullable String property, int days) {
      this.property = property;
      this.days = days;
    }

    /**
     * @return the log-specific global property, if any.
     */
    public @Nullable String property() {
      return this.property;
    }

    /**
     * @return the built-in default number of days for this log.
     */
    public int builtInDays() {
      return this.days;
    }
  }

  /**
   * The log this definer resolves the history for. Defaults to {@link Log#DEFAULT} if no log
   * has been set.
   */
  private Log log = Log.DEFAULT;

  /**
   * Set the log this definer resolves the history for.
   *
   * <p>Unknown names fall back to {@link Log#DEFAULT} with a warning.
   *
   * @param name one of {@code access}, {@code security} or {@code general} (case-insensitive).
   */
  public void setLog(String name) {
    try {
      // The name is trimmed and upper-cased with Locale.ROOT, so " Security " maps to SECURITY
      // whatever the default locale is. The name "default" selects Log.DEFAULT without any
      // warning. A null name throws NullPointerException here, because only
      // IllegalArgumentException is caught.
      this.log = Log.valueOf(name.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      // valueOf throws IllegalArgumentException for any name that is not a constant, such as
      // "audit". The definer then warns and keeps the DEFAULT behaviour.
      status().add(new WarnStatus("Unknown log '" + name + "' for log history, using default", this));
      this.log = Log.DEFAULT;
    }
  }

  /**
   * Resolve the configured number of days of history for this log.
   *
   * @return the property value (number of days as a string).
   */
  @Override
  public String getPropertyValue() {
    // The manager is fetched once, so the warning callback and the final info status go to the
    // same status manager.
    StatusManager manager = status();
    // GlobalSettings::get serves as the lookup function, and each message resolve passes to the
    // callback becomes a WarnStatus attributed to this definer.
    int days = resolve(this.log, GlobalSettings::get,
        message -> manager.add(new WarnStatus(message, this)));
    // Produces messages such as "security log history set to 366 days".
    manager.add(new InfoStatus(this.log.name().toLowerCase(Locale.ROOT)
        + " log history set to " + days + " days", this));
    return Integer.toString(days);
  }

  /**
   * Resolve the number of days of history for the given log.
   *
   * <p>Pure helper so it can be exercised without the Logback runtime or a configured
   * {@link GlobalSettings}. When the security log history is lower than
   * {@value #SECURITY_MIN_DAYS} days, the built-in 366-day default is used instead.
   *
   * @param log          the log.
   * @param settings     function returning the global property value, or {@code null} if unset.
   * @param warn         callback invoked for a non-blank global property value that cannot be
   *                     used, or for a security history below the minimum.
   *
   * @return the number of days of history.
   */
  public static int resolve(Log log, Function<String, @Nullable String> settings, Consumer<String> warn) {
    // For DEFAULT this is null, so the log-specific step is skipped entirely.
    @Nullable String property = log.property();
    Integer days = null;
    if (property != null) {
      @Nullable String value = settings.apply(property);
      days = parse(property, value, warn);
      // For the security log, a log-specific value that is set but unusable returns 366 at once
      // and does not fall back to logsDefaultHistory. For example, logsSecurityHistory="-5" gives
      // one warning from parse, then this second warning, and returns 366. An unset or blank value
      // falls through instead.
      if (days == null && log == Log.SECURITY && !isBlank(value)) {
        warn.accept("Using " + SECURITY_DEFAULT_DAYS + " days for the security log");
        return SECURITY_DEFAULT_DAYS;
      }
    }
    if (days == null) {
      // Reached when the log has no property, when the property is unset or blank, or when a
      // non-security value is unusable. For example, logsGeneralHistory="abc" with
      // logsDefaultHistory="14" gives 14 after one warning.
      days = parse(DEFAULT_PROPERTY, settings.apply(DEFAULT_PROPERTY), warn);
    }
    if (days == null) {
      days = log.builtInDays();
    }
    // The security log is not allowed to be shorter than the minimum
    if (log == Log.SECURITY && days < SECURITY_MIN_DAYS) {
      warn.accept("Security log history of " + days + " days is below the minimum of "
          + SECURITY_MIN_DAYS + " days, using " + SECURITY_DEFAULT_DAYS + " days");
      return SECURITY_DEFAULT_DAYS;
    }
    return days;
  }

  /**
   * Parse a global property value as a positive number of days.
   *
   * @param property the property name, for the warning message.
   * @param value    the property value ({@code null} if unset).
   * @param warn     callback invoked for a non-blank value that cannot be used.
   *
   * @return the number of days, or {@code null} if unusable.
   */
  private static @Nullable Integer parse(String property, @Nullable String value, Consumer<String> warn) {
    if (isBlank(value)) {
      return null;
    }
    try {
      // Surrounding spaces are trimmed, so " 45 " gives 45. Values outside the int range throw
      // NumberFormatException and are reported as not a valid number.
      int days = Integer.parseInt(value.trim());
      // Zero and negative numbers are rejected with a warning, and the caller falls back to the
      // next source.
      if (days > 0) {
        return days;
      }
      warn.accept(property + " global property value '" + value
          + "' must be a positive number of days");
    } catch (NumberFormatException ex) {
      warn.accept(property + " global property value '" + value + "' is not a valid number");
    }
    return null;
  }

  /**
   * @return whether the given value is {@code null} or blank.
   */
  private static boolean isBlank(@Nullable String value) {
    // Whitespace-only values count as unset, so they fall through silently without a warning.
    return value == null || value.isBlank();
  }

  /**
   * @return the Logback status manager for the current context.
   */
  private static StatusManager status() {
    // The cast requires SLF4J to be bound to Logback classic. With any other logger factory it
    // throws ClassCastException.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    return context.getStatusManager();
  }
}
