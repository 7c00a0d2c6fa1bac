/*
 * Supplies Logback with the number of days to keep the access log by building a LogHistory set to
 * the access log and returning its value, so the lookup order, warnings and defaults are all
 * decided there.
 */
package com.obvavik.base.logback.config;

import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;

/**
 * Resolves the number of days to keep the access log.
 *
 * <p>This class is an instance of {@link ch.qos.logback.core.spi.PropertyDefiner}, which delegates
 * the resolution of the access log history to {@link LogHistory}, so that the access log shares the
 * same global-property lookup and built-in defaults as the other logs.
 *
 * <p>Out of the box the access log keeps 30 days of history; this can be tuned via the
 * {@code logsAccessHistory} global property.
 *
 * @deprecated This class is being deprecated in favour of {@link LogHistory}.
 */
@Deprecated(since = "6.3005", forRemoval = true)
public final class AccessHistory extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Global property holding the number of days of access log history override.
   */
  public static final String PROPERTY = "logsAccessHistory";

  /**
   * Built-in default number of days of access log history.
   */
  public static final String DEFAULT_VALUE = "30";

  @Override
  public String getPropertyValue() {
    LogHistory history = new LogHistory();
    // The name is upper-cased and matched against the Log constants, so this selects Log.ACCESS:
    // first logsAccessHistory, then logsDefaultHistory, then 30 days.
    history.setLog("access");
    // A fresh LogHistory is built on each call, so the result reflects GlobalSettings at the
    // moment Logback asks, and its statuses go to the current Logback context.
    return history.getPropertyValue();
  }
}
