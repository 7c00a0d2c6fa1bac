/*
 * Reviews the `manualTokenCreation` setting: when true, access tokens can be created by hand,
 * outside of an OAuth flow and without the user's consent. That warns.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

/// Review whether access tokens can be created by hand (`manualTokenCreation`).
///
public final class ManualTokenCreationCheck extends SecuritySettingCheck {

  ManualTokenCreationCheck(String value) {
    super("manualTokenCreation", value);
  }

  public static ManualTokenCreationCheck fromSettings() {
    return new ManualTokenCreationCheck(GlobalSettings.getString("manualTokenCreation", "false"));
  }

  @Override
  public String id() {
    return "security-manual-token-creation";
  }

  @Override
  public String title() {
    return "Manual token creation";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if ("true".equalsIgnoreCase(this.value.trim()))
      return warn(HealthLevel.BASIC, "Access tokens can be created by hand (manualTokenCreation=" + this.value + ")")
          .withRemediation("Set manualTokenCreation=false in global.properties and register OAuth clients instead.");
    return pass(HealthLevel.BASIC, "Access tokens are only issued through OAuth");
  }

}
