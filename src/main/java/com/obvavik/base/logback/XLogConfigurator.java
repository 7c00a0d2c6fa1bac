/*
 * Reloads the logback configuration from a class path resource and watches log-related global
 * settings to know when a reload is needed. getLogSettings takes a sorted snapshot of every global
 * setting whose name starts with the prefix. reloadIfChanged compares a snapshot the caller kept
 * with a fresh one, describes each difference and reloads CONFIG only when they differ. It does
 * not return the new snapshot, so callers must call getLogSettings again to update what they keep.
 */
package com.obvavik.base.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * Programmatically reloads the logback configuration.
 *
 */
public final class XLogConfigurator {

  /**
   * Logback configuration file name to reload.
   */
  public static final String CONFIG = "logback-obvavik.xml";

  /**
   * Prefix for settings that should trigger a logging reload when changed.
   */
  public static final String SETTINGS_PREFIX = "logs";

  /**
   * Prevent instantiation of this helper class.
   */
  private XLogConfigurator() {
    super();
  }

  /**
   * Programmatically reloads the logback config file with the resource name provided.
   *
   * @param resource The resource to load the config from.
   *
   * @return {@code true} if the resource was located and the configuration was loaded;
   *         {@code false} otherwise.
   */
  public static boolean reload(String resource) {
    boolean configured = false;
    try {
      ClassLoader loader = XLogConfigurator.class.getClassLoader();
      // A missing resource makes getResource return null, which is reported and gives false
      // without touching the current configuration.
      URL config = loader.getResource(resource);
      if (config != null) {
        // Messages go to standard error because the logging context is about to be reset.
        System.err.println("Reloading loading configuration with " + config);
        JoranConfigurator configurator = new JoranConfigurator();
        // Only JoranException is caught, so if the SLF4J factory is not logback's LoggerContext
        // the cast throws to the caller.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        configurator.setContext(context);
        // Resetting first clears the existing appenders and logger settings, so the file defines
        // the whole setup instead of being added on top of the old one.
        context.reset();
        configurator.doConfigure(config);
        configured = true;
      } else {
        System.err.println("Unable to find logback config resource: " + resource);
      }
    } catch (JoranException ex) {
      System.err.println("Unable to find logback config!");
      ex.printStackTrace();
    }
    return configured;
  }

  /**
   * Returns all log-related settings currently set in {@link GlobalSettings}.
   */
  public static Map<String, String> getLogSettings() {
    // A sorted set joins the keys of both settings files, so names appear once and in a fixed
    // order.
    TreeSet<String> names = new TreeSet<>(Settings.keySet(SettingsFile.GLOBAL));
    names.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
    Map<String, String> settings = new TreeMap<>();
    for (String name : names) {
      // This is a plain prefix check, so any key starting with "logs" is included.
      if (name.startsWith(SETTINGS_PREFIX)) {
        String value = GlobalSettings.get(name);
        // Settings with no value are left out, so a removed setting disappears from the snapshot
        // and shows as a change.
        if (value != null) {
          settings.put(name, value);
        }
      }
    }
    return settings;
  }

  /**
   * Reloads the logging configuration if log settings changed between the {@code previous}
   * snapshot and the current one, logging the change.
   *
   * <p>If nothing logging-related changed then nothing is done.
   *
   * @param previous the previous snapshot, as returned by {@link #getLogSettings()}.
   *
   * @return {@code true} if the configuration was reloaded; {@code false} otherwise.
   */
  public static boolean reloadIfChanged(Map<String, String> previous) {
    Map<String, String> current = getLogSettings();
    // TreeMap equality compares entries, so the same settings always skip the reload.
    if (current.equals(previous)) return false;

    StringBuilder changes = new StringBuilder();
    // Using the union of both key sets reports additions and removals as well as changed values,
    // e.g. "logs.level: info -> debug" or "logs.x: (none) -> 5".
    TreeSet<String> names = new TreeSet<>(previous.keySet());
    names.addAll(current.keySet());
    for (String name : names) {
      String before = previous.get(name);
      String after = current.get(name);
      if (!Objects.equals(before, after)) {
        if (!changes.isEmpty()) changes.append(", ");
        changes.append(name).append(": ").append(before != null ? before : "(none)")
            .append(" -> ").append(after != null ? after : "(none)");
      }
    }

    // The reload runs only once the differences are known, and the result is logged through the
    // newly configured context.
    boolean reloaded = reload(CONFIG);
    if (reloaded) {
      LoggerFactory.getLogger(XLogConfigurator.class)
          .info("Logging configuration reloaded after global properties changed: {}", changes);
    } else {
      LoggerFactory.getLogger(XLogConfigurator.class)
          .error("Unable to reload logging configuration after global properties changed: {}", changes);
    }
    return reloaded;
  }

}
