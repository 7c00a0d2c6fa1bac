package com.obvavik.base.security.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

import java.util.List;

import org.junit.jupiter.api.Test;

class SecuritySettingChecksTest {

  private static HealthStatus run(SecuritySettingCheck check) {
    return check.execute(HealthLevel.BASIC).status();
  }

  @Test
  void adminEnable() {
    assertEquals(HealthStatus.PASS, run(new AdminEnableCheck("")));
    assertEquals(HealthStatus.WARN, run(new AdminEnableCheck("delete-members")));
    HealthCheck db = new AdminEnableCheck("admin-database,delete-documents").execute(HealthLevel.BASIC);
    assertEquals(HealthStatus.FAIL, db.status());
    assertEquals(2, db.details().size());
    assertEquals("adminEnable", db.target());
  }

  @Test
  void cspAndScheme() {
    assertEquals(HealthStatus.PASS, run(new CSPModeCheck("enforce")));
    assertEquals(HealthStatus.WARN, run(new CSPModeCheck("report")));
    assertEquals(HealthStatus.WARN, run(new CSPModeCheck("")));
    assertEquals(HealthStatus.PASS, run(new WebsiteSchemeCheck("")));
    assertEquals(HealthStatus.WARN, run(new WebsiteSchemeCheck("http")));
  }

  @Test
  void forbiddenExtensions() {
    String all = String.join(",", ForbiddenExtensionsCheck.HIGH_RISK);
    assertEquals(HealthStatus.PASS, run(new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.UPLOAD, all.toUpperCase())));
    assertEquals(HealthStatus.FAIL, run(new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.ATTACHMENT, ",")));
    HealthCheck some = new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.UPLOAD, "exe, bat").execute(HealthLevel.BASIC);
    assertEquals(HealthStatus.WARN, some.status());
    // 16 allowed high-risk types (" bat" never matches) plus the detail for " bat"
    assertEquals(17, some.details().size());
    assertEquals("' bat'", some.details().get(16).target());
  }
}
