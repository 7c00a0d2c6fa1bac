/*
 * Reports whether multifactor authentication is available, from the `mfaDisable` setting read by
 * MFA.isEnabled. The MFA coverage check depends on this check, through its ID.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

/// Review `mfaDisable`: multifactor authentication should stay enabled.
///
public final class MFAEnabledCheck extends SecuritySettingCheck {

  MFAEnabledCheck(String value) {
    super("mfaDisable", value);
  }

  public static MFAEnabledCheck fromSettings() {
    return new MFAEnabledCheck(GlobalSettings.getString("mfaDisable", "false"));
  }

  @Override
  public String id() {
    return "security-mfa-enabled";
  }

  @Override
  public String title() {
    return "Multifactor authentication";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // Read as GlobalSettings.getBoolean does: only "true" disables MFA.
    if ("true".equalsIgnoreCase(this.value.trim()))
      return fail(HealthLevel.BASIC, "Multifactor authentication is disabled (mfaDisable=" + this.value + ")")
          .withRemediation("Remove mfaDisable from global.properties so that users can enrol an authenticator.");
    return pass(HealthLevel.BASIC, "Multifactor authentication is enabled");
  }

}
