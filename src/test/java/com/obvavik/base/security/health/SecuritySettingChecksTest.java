package com.obvavik.base.security.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.db.DatabaseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecuritySettingChecksTest {

  private static HealthStatus run(com.obvavik.base.health.HealthCheckAction check) {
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

  @Test
  void otherSettings() {
    assertEquals(HealthStatus.PASS, run(new MFAEnabledCheck("false")));
    assertEquals(HealthStatus.FAIL, run(new MFAEnabledCheck("true")));
    assertEquals(HealthStatus.PASS, run(new ManagerEnableCheck("")));
    assertEquals(HealthStatus.WARN, run(new ManagerEnableCheck("delete-comments")));
    assertEquals(HealthStatus.PASS, run(new PublicAccessCheck("")));
    assertEquals(HealthStatus.WARN, run(new PublicAccessCheck("non-member")));
    assertEquals(HealthStatus.PASS, run(new ManualTokenCreationCheck("false")));
    assertEquals(HealthStatus.WARN, run(new ManualTokenCreationCheck("true")));
    assertEquals(HealthStatus.PASS, run(new PublishEngineIPsCheck("127.0.0.1, ::1")));
    assertEquals(HealthStatus.FAIL, run(new PublishEngineIPsCheck(" , ")));
    assertEquals(HealthStatus.PASS, run(new MalwareScanCheck("localhost:3310")));
    assertEquals(HealthStatus.WARN, run(new MalwareScanCheck("")));
    assertEquals(HealthStatus.FAIL, run(new MalwareScanCheck("test")));
    assertEquals(HealthStatus.FAIL, run(new MalwareScanCheck("localhost")));
    assertEquals(HealthStatus.PASS, run(new PasswordAlgorithmCheck("a2:19:1")));
    assertEquals(HealthStatus.WARN, run(new PasswordAlgorithmCheck("s5")));
    assertEquals(HealthStatus.FAIL, run(new PasswordAlgorithmCheck("ax")));
    assertEquals(HealthStatus.PASS, run(new AccountLockoutCheck(5, 10, 30, 60)));
    HealthCheck lockout = new AccountLockoutCheck(12, 8, 5, 60).execute(HealthLevel.BASIC);
    assertEquals(HealthStatus.WARN, lockout.status());
    assertEquals(List.of("maxBadLogins", "minBadLogins", "minAccountLockout"),
        lockout.details().stream().map(d -> d.target()).toList());
  }

  @Test
  void accounts() {
    Instant now = Instant.parse("2026-03-10T00:00:00Z");
    var used = new SecurityAccountSource.OAuthClientInfo("c1", "Sync", "authorization_code", true, true,
        Set.of("read"), 3600, 86400, "https://app.example/cb", "jo", false, true, now.minusSeconds(3600));
    var risky = new SecurityAccountSource.OAuthClientInfo("c2", "Bot", "client_credentials", true, false,
        Set.of(), 3600, 0, "http://app.example/cb", "admin", true, false, null);
    List<AdminAccount> admins = List.of(new AdminAccount(2, "zoe", Set.of("totp")), new AdminAccount(1, "al", Set.of()));
    SecurityAccountSource source = source(admins, List.of(used, risky));
    assertEquals(HealthStatus.PASS, run(new OAuthClientsCheck(source(admins, List.of(used)), now)));
    HealthCheck clients = new OAuthClientsCheck(source, now).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, clients.status());
    assertEquals(4, clients.details().size());
    assertEquals(HealthStatus.PASS, run(new MFACoverageCheck(source(admins.subList(0, 1), List.of()))));
    assertEquals(HealthStatus.UNKNOWN, run(new MFACoverageCheck(source(null, List.of()))));
    // the coverage check runs after the check it depends on, and only when it succeeds
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new MFACoverageCheck(source));
    helper.register(new MFAEnabledCheck("false"));
    Map<String, HealthCheck> results = helper.execute(HealthLevel.STANDARD).stream()
        .collect(Collectors.toMap(HealthCheck::id, c -> c));
    assertEquals(HealthStatus.WARN, results.get("security-mfa-admin-coverage").status());
    assertEquals("al", results.get("security-mfa-admin-coverage").details().get(0).target());
    helper.register(new MFAEnabledCheck("true"));
    assertEquals(HealthStatus.SKIP, helper.execute("security-mfa-admin-coverage", HealthLevel.STANDARD).stream()
        .filter(c -> c.id().equals("security-mfa-admin-coverage")).findFirst().orElseThrow().status());
  }

  @Test
  void publishScripts(@TempDir Path templates) throws Exception {
    Path publish = Files.createDirectories(templates.resolve("default/publish/pdf"));
    Files.writeString(publish.resolve("build.xml"), "<project><import file=\"common.xml\"/><copy todir=\"out\"/></project>");
    Files.writeString(publish.resolve("common.xml"), "<project><echo message=\"hi\"/></project>");
    assertEquals(HealthStatus.PASS, run(new PublishScriptsCheck(templates.toFile())));
    Files.writeString(publish.resolve("common.xml"), "<project>\n<exec executable=\"sh\"/></project>");
    HealthCheck check = new PublishScriptsCheck(templates.toFile()).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, check.status());
    assertEquals("runs a system command 'sh' (exec, common.xml line 2)", check.details().get(0).label());
  }

  private static SecurityAccountSource source(List<AdminAccount> admins, List<SecurityAccountSource.OAuthClientInfo> clients) {
    return new SecurityAccountSource() {
      public List<AdminAccount> listActiveAdministrators() throws DatabaseException {
        if (admins == null) throw new DatabaseException("database closed");
        return admins;
      }
      public List<SecurityAccountSource.OAuthClientInfo> listOAuthClients() {
        return clients;
      }
    };
  }
}
