package com.obvavik.base.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;

import com.obvavik.base.StartListener;
import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityMessages;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.properties.Settings;

class HealthChecksTest {

  @Test
  void startRegistersTheChecks(@TempDir Path app) throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), app); // the shipped web app
    MockServletContext context = new MockServletContext("file:" + app, new FileSystemResourceLoader());
    StartListener start = new StartListener();
    start.contextInitialized(new ServletContextEvent(context));
    try {
      // The README's example
      @SuppressWarnings("unchecked")
      Supplier<HealthCheckHelper> health = (Supplier<HealthCheckHelper>) context.getAttribute(HealthCheckHelper.class.getName());
      StringWriter json = new StringWriter();
      try (OutputPrinter out = new JSONOutputPrinter(json)) {
        for (HealthCheck check : health.get().execute(HealthLevel.STANDARD)) check.print(out);
      }
      for (String id : List.of("cache-status", "cache-disk-space", "log-storage", "logging-errors", "security-publish-engine-ips",
          "security-mfa-admin-coverage", "security-oauth-clients", "security-log-continuity", "security-authentication-attacks"))
        assertTrue(json.toString().contains("\"id\":\"" + id + "\""), id + " in " + json);

      Map<String, HealthStatus> standard = health.get().execute(HealthLevel.STANDARD).stream()
          .collect(Collectors.toMap(HealthCheck::id, HealthCheck::status));
      assertEquals(HealthStatus.PASS, standard.get("cache-status"));
      assertEquals(HealthStatus.PASS, standard.get("log-storage"));
      // security settings left at their defaults
      assertEquals(HealthStatus.FAIL, standard.get("security-publish-engine-ips"));
      assertEquals(HealthStatus.PASS, standard.get("security-mfa-enabled"));
      // below their minimum level, or skipped by the check itself at basic level
      for (HealthCheck check : health.get().execute(HealthLevel.BASIC))
        if (check.id().matches("log-storage|cache-disk-space")) assertEquals(HealthStatus.SKIP, check.status());
      assertEquals(List.of(), health.get().execute("no-such-check", HealthLevel.DEEP));

      // Each run reads the logs and the settings of its moment: a failed sign-in and a setting made after the start
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, SecurityMessages.FAILED_LOGIN, "health-jo");
      int failures = failedSignIns(health.get());
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, SecurityMessages.FAILED_LOGIN, "health-jo");
      assertEquals(failures + 1, failedSignIns(health.get()));
      File settings = app.resolve("WEB-INF/config/global.properties").toFile();
      Files.writeString(settings.toPath(), "\npublishEngineIPs=127.0.0.1\n", StandardOpenOption.APPEND);
      settings.setLastModified(settings.lastModified() + 2000);
      assertEquals(HealthStatus.PASS, health.get().execute("security-publish-engine-ips", HealthLevel.STANDARD).get(0).status());
    } finally {
      start.contextDestroyed(new ServletContextEvent(context));
    }
  }

  private static int failedSignIns(HealthCheckHelper health) {
    for (HealthCheck check : health.execute("security-authentication-attacks", HealthLevel.DEEP))
      if (check.id().equals("security-authentication-attacks")) return Integer.parseInt(check.message().replaceAll("^\\D*(\\d+) failed.*$", "$1"));
    throw new AssertionError("no authentication check");
  }

  @Test
  void cacheChecksFail(@TempDir Path app) {
    // running caches whose folder is not there: they fail only if its volume has no room for them
    CacheProvider.manager();
    Settings.setup(app.resolve("missing").toFile());
    boolean room = app.toFile().getUsableSpace() / (1024 * 1024) > CacheProvider.getMaxCacheDiskSizeMB();
    assertEquals(room ? HealthStatus.PASS : HealthStatus.FAIL, new CacheDiskSpaceCheck().execute(HealthLevel.STANDARD).status());
    CacheProvider.manager().close();
    try {
      HealthCheck status = new CacheStatusCheck().execute(HealthLevel.BASIC);
      assertEquals(HealthStatus.FAIL, status.status());
      assertEquals("Cache is not available. Status=UNINITIALIZED", status.message());
    } finally {
      CacheProvider.shutdown();
    }
  }
}
