/*
 * Base of the health checks that review one security-relevant global setting. It keeps the name of
 * the setting, used as the target of the results, and its value, which the subclasses read in
 * execute. All these checks belong to the security category.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheckAction;

/// A health check on the value of one global setting.
///
abstract class SecuritySettingCheck implements HealthCheckAction {

  /// The name of the setting in `global.properties`.
  private final String property;

  /// The value of the setting, never `null`.
  protected final String value;

  SecuritySettingCheck(String property, String value) {
    this.property = property;
    this.value = value;
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return this.property;
  }

}
