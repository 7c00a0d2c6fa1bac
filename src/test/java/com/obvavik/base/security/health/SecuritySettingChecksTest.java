package com.obvavik.base.security.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;
import com.obvavik.base.security.health.SecurityAccountSource.OAuthClientInfo;
import com.obvavik.db.DatabaseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecuritySettingChecksTest {

  private static void expect(HealthStatus status, HealthCheckAction... checks) {
    for (HealthCheckAction check : checks) assertEquals(status, check.execute(HealthLevel.STANDARD).status(), check.id());
  }

  @Test
  void settings() {
    String all = String.join(",", ForbiddenExtensionsCheck.HIGH_RISK).toUpperCase();
    expect(HealthStatus.PASS, new AdminEnableCheck(""), new CSPModeCheck("enforce"), new WebsiteSchemeCheck(""),
        new MFAEnabledCheck("false"), new ManagerEnableCheck(""), new PublicAccessCheck(""), new ManualTokenCreationCheck("false"),
        new PublishEngineIPsCheck("127.0.0.1, ::1"), new MalwareScanCheck("localhost:3310"), new PasswordAlgorithmCheck("a2:19:1"),
        new AccountLockoutCheck(5, 10, 30, 60), new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.UPLOAD, all));
    expect(HealthStatus.WARN, new AdminEnableCheck("delete-members"), new CSPModeCheck("report"), new CSPModeCheck(""),
        new WebsiteSchemeCheck("http"), new ManagerEnableCheck("delete-comments"), new PublicAccessCheck("non-member"),
        new ManualTokenCreationCheck("true"), new MalwareScanCheck(""), new PasswordAlgorithmCheck("s5"));
    expect(HealthStatus.FAIL, new MFAEnabledCheck("true"), new PublishEngineIPsCheck(" , "), new MalwareScanCheck("test"),
        new MalwareScanCheck("localhost"), new PasswordAlgorithmCheck("ax"),
        new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.ATTACHMENT, ","));
    assertEquals("New passwords are salted and hashed with SHA-256 iterated 2^(11+n) times for a code sn (passwordAlgorithm=s5)",
        new PasswordAlgorithmCheck("s5").execute(HealthLevel.BASIC).message());
    HealthCheck db = new AdminEnableCheck("admin-database,delete-documents").execute(HealthLevel.BASIC);
    assertEquals(List.of(HealthStatus.FAIL, "adminEnable", 2), List.of(db.status(), db.target(), db.details().size()));
    HealthCheck some = new ForbiddenExtensionsCheck(ForbiddenExtensionsCheck.UPLOAD, "exe, bat").execute(HealthLevel.BASIC);
    // 16 allowed high-risk types (" bat" never matches) plus the detail for " bat"
    assertEquals(List.of(HealthStatus.WARN, 17, "' bat'"), List.of(some.status(), some.details().size(), some.details().get(16).target()));
    HealthCheck lockout = new AccountLockoutCheck(12, 8, 5, 60).execute(HealthLevel.BASIC);
    assertEquals(List.of("maxBadLogins", "minBadLogins", "minAccountLockout"), lockout.details().stream().map(d -> d.target()).toList());
  }

  @Test
  void accounts() {
    Instant now = Instant.parse("2026-03-10T00:00:00Z");
    var used = new OAuthClientInfo("c1", "Sync", "authorization_code", true, true, Set.of("read"), 3600, 86400,
        "https://app.example/cb", "jo", false, true, now.minusSeconds(3600));
    var risky = new OAuthClientInfo("c2", "Bot", "client_credentials", true, false, Set.of(), 3600, 0,
        "http://app.example/cb", "admin", true, false, null);
    List<AdminAccount> admins = List.of(new AdminAccount(2, "zoe", Set.of("totp")), new AdminAccount(1, "al", Set.of()));
    expect(HealthStatus.PASS, new OAuthClientsCheck(source(admins, List.of(used)), now), new MFACoverageCheck(source(admins.subList(0, 1), null)));
    expect(HealthStatus.UNKNOWN, new MFACoverageCheck(source(null, null)), new OAuthClientsCheck(source(null, null), now));
    // owner gone, administrator tokens without a user, plain HTTP, never used
    assertEquals(4, new OAuthClientsCheck(source(admins, List.of(used, risky)), now).execute(HealthLevel.STANDARD).details().size());
    // the coverage check runs after the check it depends on, and only when that one succeeds
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new MFACoverageCheck(source(admins, null)));
    helper.register(new MFAEnabledCheck("false"));
    HealthCheck coverage = helper.execute("security-mfa-admin-coverage", HealthLevel.STANDARD).stream()
        .filter(c -> c.id().startsWith("security-mfa-admin")).findFirst().orElseThrow();
    assertEquals(List.of(HealthStatus.WARN, "al"), List.of(coverage.status(), coverage.details().get(0).target()));
    helper.register(new MFAEnabledCheck("true"));
    assertEquals(Set.of(HealthStatus.FAIL, HealthStatus.SKIP), Set.copyOf(helper.execute(HealthLevel.STANDARD).stream().map(c -> c.status()).toList()));
  }

  @Test
  void publishScripts(@TempDir Path templates) throws Exception {
    Path publish = Files.createDirectories(templates.resolve("default/publish/pdf"));
    Files.writeString(publish.resolve("build.xml"), "<project><import file=\"common.xml\"/><copy todir=\"out\"/></project>");
    Files.writeString(publish.resolve("common.xml"), "<project><echo message=\"hi\"/></project>");
    expect(HealthStatus.PASS, new PublishScriptsCheck(templates.toFile()));
    Files.writeString(publish.resolve("common.xml"), "<project>\n<exec executable=\"sh\"/></project>");
    HealthCheck check = new PublishScriptsCheck(templates.toFile()).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, check.status());
    assertEquals("runs a system command 'sh' (exec, common.xml line 2)", check.details().get(0).label());
  }

  /** Accounts as DatabaseSecurityAccountSource gives them; null makes the database fail. */
  private static SecurityAccountSource source(List<AdminAccount> admins, List<OAuthClientInfo> clients) {
    return new SecurityAccountSource() {
      public List<AdminAccount> listActiveAdministrators() throws DatabaseException {
        if (admins == null) throw new DatabaseException("database closed");
        return admins;
      }
      public List<OAuthClientInfo> listOAuthClients() throws DatabaseException {
        if (clients == null) throw new DatabaseException("database closed");
        return clients;
      }
    };
  }
}
