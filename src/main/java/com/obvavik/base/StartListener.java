package com.obvavik.base;

import java.io.File;
import java.util.function.Supplier;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.logback.LogArchiveTasks;
import com.obvavik.base.logback.LogStorageCheck;
import com.obvavik.base.logback.LoggingErrorsCheck;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.security.health.SecurityHealthChecks;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of the web application: sets up the settings from the application's folder
 * (WEB-INF/config/global.properties), loads the logging configuration and starts the parts that
 * run by themselves; they are stopped when the application stops.
 */
public final class StartListener implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(StartListener.class);

  /** The thread that applies the queued publication updates. */
  private Thread updates;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    File folder = new File(context.getRealPath("/"));
    Settings.setup(folder);
    GlobalSettings.setup(new File(folder, "WEB-INF/config/" + SettingsFile.GLOBAL.filename()));
    XLogConfigurator.reload(XLogConfigurator.CONFIG);
    // The health checks: the context keeps, under the helper's class name, what registers them in a
    // new helper for each run, so that they read the logs and settings of the moment they run
    context.setAttribute(HealthCheckHelper.class.getName(), (Supplier<HealthCheckHelper>) StartListener::healthChecks);
    LOGGER.info("Health checks registered");
    // Log archives: retention and daily summaries
    LogArchiveTasks.start();
    LOGGER.info("Log archive tasks started");
    // Changed documents are queued, and the update thread applies them to the publications
    ChangesManager.registerListener(UpdateQueue.singleton());
    this.updates = new Thread(new UpdateThread(), "publication-updates");
    this.updates.setDaemon(true);
    this.updates.start();
    LOGGER.info("Publication updates started");
  }

  /** @return a new helper with the cache, log and security health checks registered */
  private static HealthCheckHelper healthChecks() {
    HealthCheckHelper health = new HealthCheckHelper();
    health.register(new CacheStatusCheck());
    health.register(new CacheDiskSpaceCheck());
    health.register(LogStorageCheck.fromSettings());
    health.register(LoggingErrorsCheck.fromContext());
    SecurityHealthChecks.registerAll(health);
    return health;
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    if (this.updates != null) this.updates.interrupt();
    ChangesManager.deregisterListener(UpdateQueue.singleton());
    LogArchiveTasks.shutdown();
    ProcessManager.getInstance().shutdown();
    CacheProvider.shutdown();
    LOGGER.info("Log archive tasks, publication updates, processes and caches stopped");
  }
}
