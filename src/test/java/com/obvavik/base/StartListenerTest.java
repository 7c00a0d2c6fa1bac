package com.obvavik.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

import com.obvavik.base.logback.config.Location;
import com.obvavik.common.properties.Settings;

class StartListenerTest {

  @Test
  void startSetsUpSettingsAndLogging(@TempDir Path app) throws Exception {
    Path logs = app.resolve("logs");
    Files.createDirectories(app.resolve("WEB-INF/config"));
    Files.writeString(app.resolve("WEB-INF/config/global.properties"), "logsFolder=" + logs.toString().replace('\\', '/') + "\n");
    MockServletContext context = new MockServletContext("file:" + app, new FileSystemResourceLoader());
    StartListener start = new StartListener();
    start.contextInitialized(new ServletContextEvent(context));
    try {
      assertEquals(logs.toFile().getAbsoluteFile(), Location.getFolder());
      assertEquals(app + File.separator, Settings.getContextPath());
      assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "publication-updates".equals(t.getName())));
    } finally {
      start.contextDestroyed(new ServletContextEvent(context));
    }
  }
}
