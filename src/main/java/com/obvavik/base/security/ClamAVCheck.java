/*
 * Health check that reports whether a ClamAV daemon can be reached, configured from a "host:port"
 * string.
 */
package com.obvavik.base.security;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

public final class ClamAVCheck implements HealthCheckAction {

  private final String host;
  private final int port;

  ClamAVCheck(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * The string is split at the first colon, so "localhost:3310" gives host localhost and port
   * 3310. Without a colon, or with a non-numeric port such as "localhost:x", the whole string
   * becomes the host and the port is -1, which execute reports as a misconfiguration.
   */
  public static ClamAVCheck fromProperty(String property) {
    int i = property.indexOf(':');
    if (i == -1) {
      return new ClamAVCheck(property, -1);
    }
    try {
      return new ClamAVCheck(property.substring(0, i), Integer.parseInt(property.substring(i+1)));
    } catch (NumberFormatException ex) {
      return new ClamAVCheck(property, -1);
    }
  }

  @Override
  public String id() {
    return "clamav-ping";
  }

  @Override
  public String title() {
    return "ClamAV connection";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "clamav";
  }

  @Override
  public HealthLevel maximumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // A -1 port fails even at the basic level, before any network use.
    if (port == -1) {
      return fail(HealthLevel.BASIC, "ClamAV not configured correctly");
    }
    if (level == HealthLevel.BASIC) {
      return pass(HealthLevel.BASIC, "ClamAV ping is not checked for basic health level");
    }
    try {
      // Ping and version each open their own connection, and a version failure lands in the catch
      // below.
      ClamAVClient client = new ClamAVClient(host, port);
      if (client.isAvailable()) {
        return pass(HealthLevel.STANDARD, "Connected to ClamAV v"+client.version()+" at "+host+":"+port);
      } else {
        return fail(HealthLevel.STANDARD, "ClamAV at "+host+":"+port+" did not respond to ping");
      }
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Unable to connect to ClamAV: "+ex.getMessage());
    }
  }

}
