/*
 * Reviews the comma-style `adminEnable` setting for dangerous administrator options, adding one
 * detail per option found. Direct database access makes the check fail, and deletion options alone
 * only warn. Each result lists the deletion options to remove in its remediation.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

/// Review the dangerous administrator options (`adminEnable`).
///
public final class AdminEnableCheck extends SecuritySettingCheck {

  /**
   * Used both as the substring searched for and as the detail target, so it can be filtered back
   * out when the deletion options are listed.
   */
  static final String ADMIN_DATABASE = "admin-database";

  AdminEnableCheck(String value) {
    super("adminEnable", value);
  }

  public static AdminEnableCheck fromSettings() {
    return new AdminEnableCheck(GlobalSettings.getString("adminEnable", ""));
  }

  @Override
  public String id() {
    return "security-admin-enable";
  }

  @Override
  public String title() {
    return "Administrator options";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<HealthDetail> details = new ArrayList<>();
    // Matching is by substring on the whole value: "admin-database,delete-members" matches both
    // the database and the member checks.
    boolean database = this.value.contains(ADMIN_DATABASE);
    if (database)
      details.add(HealthDetail.of("Administrators can run SQL directly on the database", ADMIN_DATABASE));
    if (this.value.contains("delete-documents"))
      details.add(HealthDetail.of("Administrators can permanently delete documents and files", "delete-documents"));
    if (this.value.contains("delete-comments"))
      details.add(HealthDetail.of("Administrators can permanently delete comments", "delete-comments"));
    if (this.value.contains("delete-members"))
      details.add(HealthDetail.of("Administrators can permanently delete members", "delete-members"));

    if (details.isEmpty())
      return pass(HealthLevel.BASIC, "No dangerous administrator option is enabled");

    // Built from the detail targets without admin-database, in the order the checks run. For
    // example, "delete-documents, delete-members" when both are set. It is empty when only
    // admin-database is enabled.
    String deletions = String.join(", ", details.stream()
        .map(HealthDetail::target)
        .filter(o -> !ADMIN_DATABASE.equals(o))
        .toList());
    // Database access takes precedence. Any deletion options are then mentioned in the same
    // remediation rather than in a separate warning.
    if (database)
      return fail(HealthLevel.BASIC, "Direct database access is enabled for administrators"
          + " (adminEnable=" + this.value + ")")
          .withRemediation("Remove admin-database from adminEnable in global.properties:"
              + " it must never be enabled on a production server."
              + (deletions.isEmpty() ? "" : " Also remove " + deletions + " once no longer needed."))
          .withDetails(details);
    // Reached only when details exist and none is admin-database, so `deletions` is never empty
    // here.
    return warn(HealthLevel.BASIC, "Administrators can permanently delete content"
        + " (adminEnable=" + this.value + ")")
        .withRemediation("Remove " + deletions + " from adminEnable in global.properties"
            + " once no longer needed, so that a compromised administrator account"
            + " cannot delete content.")
        .withDetails(details);
  }

}
