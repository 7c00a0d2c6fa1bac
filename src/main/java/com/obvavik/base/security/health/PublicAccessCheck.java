/*
 * Reviews the `publicEnable` setting: with "non-member", SecurityUtils gives visitors who are not
 * signed in the public flag, so public content can be read without an account. That warns, so
 * that it stays a choice.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

/// Review the access given to visitors who are not signed in (`publicEnable`).
///
public final class PublicAccessCheck extends SecuritySettingCheck {

  PublicAccessCheck(String value) {
    super("publicEnable", value);
  }

  public static PublicAccessCheck fromSettings() {
    return new PublicAccessCheck(GlobalSettings.getString("publicEnable", ""));
  }

  @Override
  public String id() {
    return "security-public-access";
  }

  @Override
  public String title() {
    return "Public access";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (this.value.contains("non-member"))
      return warn(HealthLevel.BASIC, "Visitors who are not signed in can view public content (publicEnable=" + this.value + ")")
          .withRemediation("Remove non-member from publicEnable in global.properties unless public content must be readable without an account.");
    return pass(HealthLevel.BASIC, "Only signed-in members can access content");
  }

}
