package com.obvavik.base;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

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
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
  }
}
