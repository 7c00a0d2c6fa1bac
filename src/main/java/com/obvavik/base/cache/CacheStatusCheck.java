/*
 * Reports at basic level whether the cache manager's status is AVAILABLE. Any other status, or an
 * exception while reading it, gives a failure with the same remediation text.
 */
package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import org.ehcache.Status;

/**
 * Reports on the basic operation of the cache system.
 *
 * @see CacheProvider
 */
public final class CacheStatusCheck implements HealthCheckAction {

  /**
   * Shared by both failure paths so the advice stays the same whether the status is wrong or could
   * not be read.
   */
  private static final String REMEDIATION = "Check the general logs for cache errors when ObvaVik started, and that ObvaVik can " +
      "write to WEB-INF/state/cache, then restart ObvaVik.";

  @Override
  public String id() { return "cache-status"; }

  @Override
  public String title() { return "Cache status"; }

  @Override
  public String category() { return "cache"; }

  @Override
  public String target() { return "cache"; }

  /**
   * The requested level is ignored and every result is marked BASIC. maximumLevel is not
   * overridden, so it defaults to the minimum, BASIC.
   */
  @Override
  public HealthCheck execute(HealthLevel level) {
    try {
      Status status = CacheProvider.manager().getStatus();
      if (status == Status.AVAILABLE) return pass(HealthLevel.BASIC, "Cache is available");
      return fail(HealthLevel.BASIC, "Cache is not available. Status=" + status)
          .withRemediation(REMEDIATION);
    } catch (Exception ex) {
      return fail(HealthLevel.BASIC, "Unable to check status: " + ex.getMessage())
          .withRemediation(REMEDIATION);
    }
  }

}
