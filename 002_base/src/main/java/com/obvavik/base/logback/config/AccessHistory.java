package com.obvavik.base.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.obvavik.common.properties.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * Defines the access log history from the global settings, falling back to
 * {@link #DEFAULT_VALUE} if the value is not a valid number.
 *
 * <p>Needs to be set-up as a PropertyDefiner with the following snippet:
 *
 * <pre>{@code
 * <define name="logsAccessHistory" class="com.obvavik.base.logback.config.AccessHistory"/>
 * }</pre>
 */
public final class AccessHistory extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Name of the settings property controlling the history duration in days
   */
  public static final String PROPERTY = "logsAccessHistory";

  /**
   * Default value: 7 (days)
   */
  public static final String DEFAULT_VALUE = "7";

  @Override
  public String getPropertyValue() {
    // Only integer parsing is checked, so zero or negative values are returned unchanged. The
    // original string is returned, not the parsed number.
    String history = GlobalSettings.get(PROPERTY, DEFAULT_VALUE);
    // The cast requires logback as the SLF4J binding. Messages go to the logback status manager
    // rather than to a logger.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager manager = context.getStatusManager();
    // Ensure value is a valid number
    try {
      Integer.parseInt(history);
    } catch (NumberFormatException ex) {
      manager.add(new WarnStatus(PROPERTY+" global property value '"+history+"' is not a valid number", this));
      history = DEFAULT_VALUE;
    }
    manager.add(new InfoStatus(PROPERTY+" global property level set to "+history, this));
    return history;
  }

}
