/*
 * Lists the active administrators who have no verified authenticator, taken from the account
 * source. The check runs from the standard level and declares a dependency on the
 * security-mfa-enabled check. execute turns a database failure into an unknown result and passes
 * when every administrator has an authenticator. Otherwise it warns with one detail per uncovered
 * administrator, sorted by username and linked to that member's admin profile page.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.DatabaseException;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Health check reporting the administrators who can sign in without multifactor authentication.
 *
 * <p>
 *   This check depends on the check that multifactor authentication is enabled.
 * </p>
 */
public final class MFACoverageCheck implements HealthCheckAction {

  /**
   * The source of the accounts to check.
   */
  private final SecurityAccountSource source;

  /**
   * Creates the check.
   *
   * @param source the source of the accounts to check
   */
  MFACoverageCheck(SecurityAccountSource source) {
    this.source = source;
  }

  /**
   * Creates the check reading the given source of accounts.
   *
   * @param source the source of the accounts to check
   * @return the new check
   */
  public static MFACoverageCheck fromSource(SecurityAccountSource source) {
    return new MFACoverageCheck(source);
  }

  @Override
  public String id() {
    return "security-mfa-admin-coverage";
  }

  @Override
  public String title() {
    return "Administrator MFA coverage";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "administrators";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public Set<String> dependencies() {
    return Set.of("security-mfa-enabled");
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<AdminAccount> admins;
    try {
      // A DatabaseException becomes an unknown result that carries the exception message instead
      // of being thrown on.
      admins = this.source.listActiveAdministrators();
    } catch (DatabaseException ex) {
      return unknown(HealthLevel.STANDARD, "Unable to list administrators: " + ex.getMessage());
    }
    // AdminAccount.hasMFA decides coverage, and sorting by username gives the details a fixed
    // order.
    List<AdminAccount> without = admins.stream()
        .filter(a -> !a.hasMFA())
        .sorted(Comparator.comparing(AdminAccount::username))
        .toList();
    if (without.isEmpty()) {
      // With no administrators at all, the check still passes with the message "All 0 active
      // administrators".
      return pass(HealthLevel.STANDARD, "All " + admins.size()
          + " active administrators have a verified authenticator");
    }
    String prefix = GlobalSettings.getSitePrefix();
    // Links join the site prefix and the member ID; for example, ID 42 gives the prefix followed
    // by /ui/admin/members/42/profile.html.
    List<HealthDetail> details = without.stream()
        .map(a -> new HealthDetail("No verified authenticator", a.username(),
            prefix + "/ui/admin/members/" + a.id() + "/profile.html"))
        .toList();
    return warn(HealthLevel.STANDARD, without.size() + " of " + admins.size()
            + " active administrators can sign in without multifactor authentication")
        .withRemediation("Ask these administrators to enrol an authenticator, or remove them from the admin group if they no longer need administrator access.")
        .withDetails(details);
  }
}
