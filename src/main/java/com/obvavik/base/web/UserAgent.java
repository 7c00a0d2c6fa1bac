package com.obvavik.base.web;

import java.util.Locale;

import ua_parser.CachingParser;
import ua_parser.Client;
import ua_parser.Parser;

/**
 * The browser, platform and device told by a User-Agent header, parsed with the ua-parser rules.
 */
public final class UserAgent {

  private static final Parser PARSER = new CachingParser();

  private final Client client;

  private final String raw;

  private UserAgent(String raw, Client client) {
    this.raw = raw;
    this.client = client;
  }

  /**
   * @param userAgent The User-Agent header, may be null or empty
   * @return the parsed user agent
   */
  public static UserAgent fromString(String userAgent) {
    String ua = userAgent != null ? userAgent : "";
    return new UserAgent(ua, PARSER.parse(ua));
  }

  /** @return the browser name, "Other" when unknown */
  public String getBrowser() {
    return this.client.userAgent.family;
  }

  /** @return "Robot" for crawlers, "Browser" for a known browser, otherwise "Unknown" */
  public String getBrowserType() {
    if ("Spider".equals(this.client.device.family)) return "Robot";
    return "Other".equals(this.client.userAgent.family) ? "Unknown" : "Browser";
  }

  /** @return the major version of the browser, or an empty string */
  public String getBrowserMajorVersion() {
    return this.client.userAgent.major != null ? this.client.userAgent.major : "";
  }

  /** @return "Robot", "Tablet", "Mobile" or "Desktop" */
  public String getDeviceType() {
    String device = this.client.device.family;
    String ua = this.raw.toLowerCase(Locale.ROOT);
    if ("Spider".equals(device)) return "Robot";
    if (ua.contains("ipad") || ua.contains("tablet") || (ua.contains("android") && !ua.contains("mobile"))) return "Tablet";
    if (ua.contains("mobile") || ua.contains("iphone")) return "Mobile";
    return "Desktop";
  }

  /** @return the operating system, "Other" when unknown */
  public String getPlatform() {
    return this.client.os.family;
  }

  /** @return the major version of the operating system, or an empty string */
  public String getPlatformVersion() {
    return this.client.os.major != null ? this.client.os.major : "";
  }
}
