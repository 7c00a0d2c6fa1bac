/*
 * Depth of a health check run. The constants are declared from the lightest to the most thorough,
 * so HealthCheckHelper can compare a requested level against an action's minimum with compareTo.
 */
package com.obvavik.base.health;

/**
 * The level at which health checks are performed.
 *
 * @see HealthCheckAction#minimumLevel()
 */
public enum HealthLevel {

  /**
   * Quick checks of the essentials.
   */
  BASIC,

  /**
   * The usual checks, including those that read settings, files and logs.
   */
  STANDARD,

  /**
   * Thorough checks which may take longer or call other services.
   */
  DEEP

}
