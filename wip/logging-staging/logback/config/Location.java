package com.obvavik.base.logback.config;

import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;

/**
 * Resolves the folder where the logs are written, from the {@value #PROPERTY} global property,
 * by default the <code>obvavik-logs</code> folder of the temporary directory.
 *
 * <p>It is also a {@link PropertyDefiner} to give the folder to the logback configuration:
 *
 * <pre>{@code
 * <define name="logsFolder" class="com.obvavik.base.logback.config.Location"/>
 * }</pre>
 */
public final class Location extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Name of the global property holding the folder of the logs.
   */
  public static final String PROPERTY = "logsFolder";

  /**
   * @return the folder where the logs are written (absolute), with the current settings.
   */
  public static File getFolder() {
    String folder = GlobalSettings.get(PROPERTY);
    if (folder == null || folder.isBlank())
      return new File(System.getProperty("java.io.tmpdir"), "obvavik-logs").getAbsoluteFile();
    return new File(folder.trim()).getAbsoluteFile();
  }

  @Override
  public String getPropertyValue() {
    return getFolder().getPath();
  }
}
