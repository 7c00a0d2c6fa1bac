/*
 * Reports whether the configured public website scheme is HTTPS, as one security setting check.
 * fromSettings reads the global setting and the constructor turns an empty value into https.
 * execute passes for https in any letter case and otherwise warns, with a remediation hint. The
 * level argument is not consulted, and both outcomes are reported at the basic level.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

/**
 * Security-relevant global setting: {@code webSiteScheme} should be {@code https} so that
 * links, cookies and credentials are not sent in clear text. Configured through
 * {@link GlobalSettings#getWebsiteScheme()}; an empty value defaults to {@code https}.
 */
public final class WebsiteSchemeCheck extends SecuritySettingCheck {

  WebsiteSchemeCheck(String value) {
    // A blank setting is stored as https and therefore passes, while a value such as http is kept
    // as given.
    super("webSiteScheme", value.isEmpty() ? "https" : value);
  }

  /** Builds the check from the live {@link GlobalSettings}. */
  public static WebsiteSchemeCheck fromSettings() {
    return new WebsiteSchemeCheck(GlobalSettings.getWebsiteScheme());
  }

  @Override
  public String id() {
    return "security-website-scheme";
  }

  @Override
  public String title() {
    return "Website scheme";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    // The comparison ignores case, so HTTPS or Https pass; any other value, including http, gets
    // the warning.
    if ("https".equalsIgnoreCase(this.value)) {
      return pass(HealthLevel.BASIC, "The public website uses HTTPS");
    }
    return warn(HealthLevel.BASIC, "The public website uses " + this.value + " (webSiteScheme=" + this.value + ")")
        .withRemediation("Serve ObvaVik over HTTPS and set webSiteScheme=https in global.properties "
            + "so that links, cookies and credentials are not sent in clear text.");
  }

}
