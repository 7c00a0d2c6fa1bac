package com.obvavik.base.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

import com.obvavik.base.StartListener;
import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

class HealthChecksTest {

  @Test
  void startRegistersTheChecks(@TempDir Path app) throws Exception {
    Files.createDirectories(app.resolve("WEB-INF/config"));
    Files.createDirectories(app.resolve("WEB-INF/state/cache/ehcache"));
    Files.createDirectories(app.resolve("logs"));
    Files.writeString(app.resolve("WEB-INF/config/global.properties"),
        "logsFolder=" + app.resolve("logs").toString().replace('\\', '/') + "\n");
    // the admin group that every database has
    if (DatabaseQuery.getAdminGroup(Database.open()) == null) Group.create(null).insert(null).setName("admin");
    MockServletContext context = new MockServletContext("file:" + app, new FileSystemResourceLoader());
    new StartListener().contextInitialized(new ServletContextEvent(context));
    HealthCheckHelper health = (HealthCheckHelper) context.getAttribute(HealthCheckHelper.class.getName());

    Map<String, HealthStatus> standard = health.execute(HealthLevel.STANDARD).stream()
        .collect(Collectors.toMap(HealthCheck::id, HealthCheck::status));
    assertEquals(HealthStatus.PASS, standard.get("cache-status"));
    assertEquals(HealthStatus.PASS, standard.get("cache-disk-space"), standard.toString());
    assertEquals(HealthStatus.PASS, standard.get("log-storage"));
    assertTrue(standard.containsKey("logging-errors"));
    // security settings left at their defaults; no security log was written yet
    assertEquals(HealthStatus.FAIL, standard.get("security-publish-engine-ips"));
    assertEquals(HealthStatus.PASS, standard.get("security-mfa-enabled"));
    assertEquals(HealthStatus.WARN, standard.get("security-log-continuity"));
    // below their minimum level, or skipped by the check itself at basic level
    for (HealthCheck check : health.execute(HealthLevel.BASIC))
      if (check.id().matches("log-storage|cache-disk-space")) assertEquals(HealthStatus.SKIP, check.status());
    assertEquals(List.of(), health.execute("no-such-check", HealthLevel.DEEP));
  }

  @Test
  void cacheChecksFail(@TempDir Path app) {
    // no cache folder: no space can be found for the caches
    Settings.setup(app.resolve("missing").toFile());
    assertEquals(HealthStatus.FAIL, new CacheDiskSpaceCheck().execute(HealthLevel.STANDARD).status());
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
