/*
 * Maps the `cspMode` setting to a result: "enforce" passes, "report" warns to move on to
 * enforcement, and any other value warns that the policy is inactive.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

/// Review `cspMode` and remind the administrator to move from the report-only CSP
/// stage to enforcement.
///
public final class CSPModeCheck extends SecuritySettingCheck {

  /**
   * Used both as the property default and as the substitute for an empty value.
   */
  static final String DEFAULT = "off";

  CSPModeCheck(String value) {
    // An empty setting is treated as "off".
    super("cspMode", value.isEmpty() ? DEFAULT : value);
  }

  public static CSPModeCheck fromSettings() {
    return new CSPModeCheck(GlobalSettings.getString("cspMode", DEFAULT));
  }

  @Override
  public String id() {
    return "security-csp-mode";
  }

  @Override
  public String title() {
    return "Content Security Policy";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // Matching is exact and case-sensitive, so "Enforce" or a typo falls to the default branch,
    // along with "off".
    return switch (this.value) {
      case "enforce" -> pass(HealthLevel.BASIC, "Content Security Policy is enforced");
      case "report" -> warn(HealthLevel.BASIC, "Content Security Policy violations are reported but not blocked (cspMode=report)")
          .withRemediation("Review the reported violations, then set cspMode=enforce in global.properties.");
      default -> warn(HealthLevel.BASIC, "Content Security Policy is not active (cspMode=" + this.value + ")")
          .withRemediation("Set cspMode=report in global.properties to monitor violations, then cspMode=enforce.");
    };
  }

}
