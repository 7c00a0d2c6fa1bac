/*
 * Registers the security health checks with the given helper. One file-based log source and one
 * database account source are created per call and shared by the checks that read logs or
 * accounts. The ClamAV check is added only when a real scanner is configured. The log checks come
 * last, with the continuity check ahead of the surge check that names it as a dependency.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.security.ClamAVCheck;
import com.obvavik.common.properties.GlobalSettings;

/**
 * Registers the security checks with the {@link HealthCheckHelper}.
 */
public final class SecurityHealthChecks {

  /**
   * Only the static registerAll is meant to be used, so no instances are created.
   */
  private SecurityHealthChecks() {
  }

  public static void registerAll(HealthCheckHelper service) {
    // A single instance is passed to the CSRF, legacy login and four log checks, so they all read
    // the same logs.
    SecurityLogSource logs = new FileSecurityLogSource();
    SecurityAccountSource accounts = new DatabaseSecurityAccountSource();
    // Configuration checks
    service.register(CSRFModeCheck.fromSettings(logs));
    service.register(CSPModeCheck.fromSettings());
    service.register(LegacyPasswordLoginCheck.fromSettings(logs));
    service.register(MFAEnabledCheck.fromSettings());
    service.register(PublishEngineIPsCheck.fromSettings());
    service.register(WebsiteSchemeCheck.fromSettings());
    service.register(MalwareScanCheck.fromSettings());
    // Obvavik account checks
    service.register(AdminEnableCheck.fromSettings());
    service.register(ManagerEnableCheck.fromSettings());
    service.register(PublicAccessCheck.fromSettings());
    service.register(ManualTokenCreationCheck.fromSettings());
    service.register(PasswordAlgorithmCheck.fromSettings());
    service.register(AccountLockoutCheck.fromSettings());
    // Group checks
    service.register(ForbiddenExtensionsCheck.forUploads());
    service.register(ForbiddenExtensionsCheck.forAttachments());
    // Database checks
    service.register(MFACoverageCheck.fromSource(accounts));
    service.register(OAuthClientsCheck.fromSource(accounts));
    // Publish template checks
    service.register(PublishScriptsCheck.fromWebapp());
    // Malware scan checks
    String malwareScanner = GlobalSettings.getString("malwareScanner", "");
    // An empty setting or the value "test" skips the ClamAV check. Any other value is handed to
    // ClamAVCheck as its configuration.
    if (!malwareScanner.isEmpty() && !"test".equals(malwareScanner)) {
      service.register(ClamAVCheck.fromProperty(malwareScanner));
    }
    // Log checks
    service.register(SecurityLogContinuityCheck.fromLogs(logs));
    service.register(SecurityEventSurgeCheck.fromLogs(logs));
    service.register(AuthenticationAttackCheck.fromLogs(logs));
    service.register(SensitiveChangesCheck.fromLogs(logs));
  }

}
