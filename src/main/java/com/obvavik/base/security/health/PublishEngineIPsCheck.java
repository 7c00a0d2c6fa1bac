/*
 * Reviews the `publishEngineIPs` setting. SecurityUtils.isPublisherIP accepts any address when
 * the list is empty, so an empty list fails; otherwise the check passes with one detail per
 * address allowed.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;
import java.util.List;

/// Review the IP addresses allowed to connect as the publish engine (`publishEngineIPs`).
///
public final class PublishEngineIPsCheck extends SecuritySettingCheck {

  PublishEngineIPsCheck(String value) {
    super("publishEngineIPs", value);
  }

  public static PublishEngineIPsCheck fromSettings() {
    return new PublishEngineIPsCheck(GlobalSettings.getString("publishEngineIPs", ""));
  }

  @Override
  public String id() {
    return "security-publish-engine-ips";
  }

  @Override
  public String title() {
    return "Publish engine addresses";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // Split as SecurityUtils.parseIPList does.
    List<String> ips = Arrays.stream(this.value.split(",")).map(String::trim).filter(ip -> !ip.isEmpty()).toList();
    if (ips.isEmpty())
      return fail(HealthLevel.BASIC, "Any IP address can connect as the publish engine (publishEngineIPs is empty)")
          .withRemediation("Set publishEngineIPs in global.properties to the comma-separated addresses of the publish engine.");
    return pass(HealthLevel.BASIC, ips.size() + " IP address" + (ips.size() > 1 ? "es" : "") + " can connect as the publish engine")
        .withDetails(ips.stream().map(ip -> HealthDetail.of("Allowed publish engine address", ip)).toList());
  }

}
