/*
 * Tests the two logging health checks: a storage check over a temporary logs folder, with a fixed
 * today and 30 days of retention whatever the folder, and an errors check over a logback status
 * manager that is filled by hand.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import ch.qos.logback.core.BasicStatusManager;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.status.InfoStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogChecksTest {

  @Test
  void logStorage(@TempDir Path logs) throws Exception {
    LocalDate today = LocalDate.of(2026, 3, 10);
    // The lambda answers 30 days of retention for any argument, and the fixed date keeps the day
    // arithmetic independent of when the test runs.
    LogStorageCheck check = new LogStorageCheck(logs.toFile(), today, f -> 30);
    Files.createDirectories(logs.resolve("general"));
    Files.writeString(logs.resolve("general/general-2026-03-09.1.log"), "x");
    assertEquals(HealthStatus.PASS, check.execute(HealthLevel.STANDARD).status());
    // an archive past the 30 days of retention was not deleted
    Files.writeString(logs.resolve("general/general-2026-01-02.1.log"), "x");
    HealthCheck old = check.execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, old.status());
    // 2026-01-02 is 67 days before 2026-03-10, past the 30 days, and it is the only day of old
    // archives, so the count is 1; this label is the second detail.
    assertEquals("1 days of archives older than 30 days, since 2026-01-02", old.details().get(1).label());
    // A logs folder that does not exist gives FAIL, not WARN.
    assertEquals(HealthStatus.FAIL, new LogStorageCheck(new File(logs.toFile(), "none"), today, f -> 30)
        .execute(HealthLevel.STANDARD).status());
  }

  @Test
  void loggingErrors() {
    BasicStatusManager status = new BasicStatusManager();
    status.add(new InfoStatus("started", this));
    assertEquals(HealthStatus.PASS, new LoggingErrorsCheck(status).execute(HealthLevel.BASIC).status());
    // The info status above left the check at PASS; only this error turns it to WARN, and the
    // label is expected to join the status message and its exception's message with a colon.
    status.add(new ErrorStatus("cannot write", this, new java.io.IOException("disk full")));
    HealthCheck check = new LoggingErrorsCheck(status).execute(HealthLevel.BASIC);
    assertEquals(HealthStatus.WARN, check.status());
    assertEquals("cannot write: disk full", check.details().get(0).label());
  }
}
