/*
 * Reviews the `passwordAlgorithm` setting used to encode new passwords (SecurityUtils, default
 * "s5"). Argon2 codes ("a..." checked by ArgonPassword, or a two-letter "p" preset) pass, the
 * "s" codes (salted SHA-256 iterated 2^(11+n) times, SecurityUtils.encodePassword) warn, and
 * anything else fails since no password could be encoded.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.security.ArgonPassword;
import com.obvavik.base.security.PasswordFormatException;
import com.obvavik.common.properties.GlobalSettings;

/// Review the algorithm of new passwords (`passwordAlgorithm`).
///
public final class PasswordAlgorithmCheck extends SecuritySettingCheck {

  PasswordAlgorithmCheck(String value) {
    super("passwordAlgorithm", value);
  }

  public static PasswordAlgorithmCheck fromSettings() {
    return new PasswordAlgorithmCheck(GlobalSettings.getString("passwordAlgorithm", "s5"));
  }

  @Override
  public String id() {
    return "security-password-algorithm";
  }

  @Override
  public String title() {
    return "Password algorithm";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    String remediation = "Set passwordAlgorithm to an Argon2 code such as a2:19:1 in global.properties.";
    if (this.value.startsWith("a")) {
      try {
        return pass(HealthLevel.BASIC, "New passwords are encoded with " + ArgonPassword.getInstance(this.value));
      } catch (PasswordFormatException ex) {
        return fail(HealthLevel.BASIC, "Invalid password algorithm " + this.value + ": " + ex.getMessage())
            .withRemediation(remediation);
      }
    }
    if (this.value.startsWith("p") && this.value.length() == 2)
      return pass(HealthLevel.BASIC, "New passwords are encoded with the Argon2 preset " + this.value);
    if (this.value.startsWith("s"))
      return warn(HealthLevel.BASIC, "New passwords are salted and hashed with SHA-256 iterated 2^(11+n) times for a code sn (passwordAlgorithm=" + this.value + ")")
          .withRemediation(remediation);
    return fail(HealthLevel.BASIC, "Unknown password algorithm (passwordAlgorithm=" + this.value + ")")
        .withRemediation(remediation);
  }

}
