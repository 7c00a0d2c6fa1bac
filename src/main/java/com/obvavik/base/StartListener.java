package com.obvavik.base;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.logback.LogStorageCheck;
import com.obvavik.base.logback.LoggingErrorsCheck;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * The start of the web application: sets up the settings from the application's folder
 * (WEB-INF/config/global.properties), loads the logging configuration and starts the parts that
 * run by themselves; they are stopped when the application stops.
 */
public final class StartListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    File folder = new File(context.getRealPath("/"));
    Settings.setup(folder);
    GlobalSettings.setup(new File(folder, "WEB-INF/config/" + SettingsFile.GLOBAL.filename()));
    XLogConfigurator.reload(XLogConfigurator.CONFIG);
    // The health checks, in one helper kept by the context under the helper's class name
    HealthCheckHelper health = new HealthCheckHelper();
    health.register(new CacheStatusCheck());
    health.register(new CacheDiskSpaceCheck());
    health.register(LogStorageCheck.fromSettings());
    health.register(LoggingErrorsCheck.fromContext());
    context.setAttribute(HealthCheckHelper.class.getName(), health);
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
  }
}
