package com.obvavik.base.util;

import com.obvavik.base.WebSettings;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.TemplateConstants;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Utility methods to deal with HTTP cookies.
 */
public final class Cookies {

  /**
   * Prevents instantiation of this class.
   */
  private Cookies() {
    // prevent constructor
  }

  /**
   * The timezone cookie.
   */
  public static final String TIMEZONE_COOKIE_NAME = "ps.timezone";

  /**
   * One hour in ms.
   */
  private static final int ONE_HOUR_IN_MILLIS = 3600000;

  /**
   * One minute in ms.
   */
  private static final int ONE_MINUTE_IN_MILLIS = 60000;

  /**
   * Gets a cookie with the given name.
   *
   * <p>If the named cookie cannot be found, {@code null} is returned.</p>
   *
   * @param request The HTTP request.
   * @param name    The name of the cookie to find.
   *
   * @return The named cookie if found.
   */
  public static Cookie getCookie(HttpServletRequest request, String name) {
    // The servlet API returns null rather than an empty array when the request carries no cookies;
    // the array overload treats that as "not found".
    return getCookie(request.getCookies(), name);
  }

  /**
   * Gets a cookie with the given name.
   *
   * <p>If the named cookie cannot be found, {@code null} is returned.</p>
   *
   * @param cookies    The array of cookies to extract the cookie from.
   * @param name       The name of the cookie to find.
   *
   * @return The named cookie if found.
   */
  public static Cookie getCookie(Cookie[] cookies, String name) {
    // A request without cookies yields a null array, which here simply means the cookie is absent.
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      // Names are compared case-sensitively, and the first match wins when several cookies share a
      // name.
      if (cookie.getName().equals(name)) {
        return cookie;
      }
    }
    return null;
  }

  /**
   * Removes the named cookie.
   *
   * @param res  The HTTP response to remove the cookie from.
   * @param name The name of the cookie to remove.
   */
  public static void removeCookie(HttpServletResponse res, String name) {
    Cookie c = new Cookie(name, null);
    // A max age of zero tells the browser to delete the cookie immediately.
    c.setMaxAge(0);
    // The path must match the one used when the cookie was set, or the browser keeps the original;
    // this matches the path used by setCookie.
    c.setPath(TemplateConstants.get("sitePrefix") + "/");
    res.addCookie(c);
  }

  /**
   * Removes a cookie based on the specified name and path.
   *
   * @param res  The HTTP response to remove the cookie from.
   * @param name The name of the cookie to remove.
   * @param path The path of the cookie to remove.
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie c = new Cookie(name, null);
    c.setMaxAge(0);
    // Use the same path the cookie was created with, otherwise the browser will not delete it.
    c.setPath(path);
    res.addCookie(c);
  }

  /**
   * Sets the value of a cookie.
   *
   * <p>This method deletes and recreates the cookie
   * with the specified name and value.
   *
   * @param res   The HTTP response to add the cookie to.
   * @param name  The name of the cookie to set.
   * @param value The value of the cookie to set.
   */
  public static void setCookie(HttpServletResponse res, String name, String value) {
    Cookie c = new Cookie(name, value);
    // One year: 365 × 24 × 3600 = 31,536,000 seconds.
    c.setMaxAge(MAX_AGE);
    c.setPath(TemplateConstants.get("sitePrefix") + "/");
    res.addCookie(c);
  }

  /**
   * Sets the value of a cookie.
   *
   * <p>This method deletes and recreates the cookie
   * with the specified name and value. The last argument
   * sets the HTTP-only flag of the cookie.
   *
   * @param res   The HTTP response to add the cookie to.
   * @param name  The name of the cookie to set.
   * @param value The value of the cookie to set.
   * @param httpOnly   Whether this cookie is only available through HTTP, and not from scripts.
   */
  public static void setCookie(HttpServletResponse res, String name, String value, boolean httpOnly) {
    Cookie c = new Cookie(name, value);
    c.setMaxAge(MAX_AGE);
    c.setPath(TemplateConstants.get("sitePrefix") + "/");
    c.setHttpOnly(httpOnly);
    res.addCookie(c);
  }

  /**
   * Sets the value for a ObvaVik cookie.
   *
   * @param res   The HTTP response to add the cookie to.
   * @param name  The name of the cookie to set.
   * @param value The value of the cookie to set.
   */
  public static void setPSCookie(HttpServletResponse res, String name, String value) {
    // The name is the session prefix, a dot, then the given name, with path "/"; getPSCookieValue
    // must build the same name.
    Cookie c = new Cookie(WebSettings.get("SessionPrefix") + "." + name, value);
    c.setMaxAge(MAX_AGE); // 1 year
    c.setPath("/");
    res.addCookie(c);
  }

  /**
   * Retrieves the value of a ObvaVik cookie.
   *
   * @param req  The HTTP request to get the cookie from.
   * @param name The ObvaVik name of the cookie to get.
   * @return the value of the ObvaVik cookie.
   */
  public static String getPSCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, WebSettings.get("SessionPrefix") + "." + name);
    return c == null? null : c.getValue();
  }

  /**
   * Retrieves the value of a ObvaVik cookie with a default value if not set.
   *
   * @param req  The HTTP request to get the cookie from.
   * @param name The ObvaVik name of the cookie to get.
   * @param def  The default value.
   * @return The value of the ObvaVik cookie, or the default value.
   */
  public static String getPSCookieValue(HttpServletRequest req, String name, String def) {
    // The default is used only when the cookie is missing or has no value.
    String res = getPSCookieValue(req, name);
    return res == null? def : res;
  }

  /**
   * Retrieves the value of a Cookie.
   *
   * @param req  The HTTP request to get the cookie from.
   * @param name The name of the cookie to get.
   * @return the value of the Cookie.
   */
  public static String getCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, name);
    return c == null? null : c.getValue();
  }

  /**
   * Retrieves the value of a Cookie with a default value if not set.
   *
   * @param req  The HTTP request to get the cookie from.
   * @param name The name of the cookie to get.
   * @param def  The default value.
   * @return The value of the Cookie, or the default value.
   */
  public static String getCookieValue(HttpServletRequest req, String name, String def) {
    String res = getCookieValue(req, name);
    return res == null? def : res;
  }

  /**
   * One year in seconds
   */
  private static final int MAX_AGE = 31536000;

  /**
   * Retrieve the sub-value of a cookie.
   *
   * <div class="example"><h3>Example of a cookie</h3>
   * <p>Consider the following cookie:</p>
   * <code>cookie = wiki:ee-11, ps.e2e:true, versionTrack:true</code>
   * <p>To get the value of the subcookie <code>versionTrack</code>
   * call:</p>
   * <code>getCookieSubValue(request, "cookie", "versionTrack")</code>
   * <p>Which will return <code>true</code> if set.</p>
   * </div>
   *
   * @param req  The HTTP request.
   * @param cookiename The cookie name.
   * @param subname    The cookie sub-name.
   * @return the value of the sub cookie or <code>null</code> if not found.
   */
  public static String getCookieSubValue(HttpServletRequest req, String cookiename, String subname) {
    Cookie c = getCookie(req, cookiename);
    if (c == null) return null;
    String value = c.getValue();
    // Values are stored URL-encoded by setCookieSubValues, so they must be decoded before
    // splitting on "," and ":".
    String unescape = URLCoder.decode(value);
    String[] subvalues = unescape.split(SUBCOOKIE_SEPARATOR);
    for (String subvalue : subvalues) {
      if (subvalue.indexOf(NAMEVALUE_SEPARATOR) != -1) {
        // A limit of 2 keeps any further colons in the value, e.g. "a:b:c" gives name "a" and
        // value "b:c". Entries without a colon are skipped.
        String[] namevalue = subvalue.split(NAMEVALUE_SEPARATOR, 2);
        String curname = namevalue[0];
        String curvalue = namevalue[1];
        // Names are compared as they are, without trimming, and the first matching entry is
        // returned.
        if (curname.equals(subname)) return curvalue;
      }
    }
    return null;
  }

  /**
   * The subcookie separator.
   */
  private static final String SUBCOOKIE_SEPARATOR = ",";

  /**
   * The separator between the name and value of a cookie.
   */
  private static final String NAMEVALUE_SEPARATOR = ":";

  /**
   * Removes the value of a sub-cookie.
   *
   * <p>This operation is equivalent to:</p>
   * <pre>{@code
   * setCookieSubValue(req, res, cookiename, subname, null);
   * }</pre>
   *
   * @param req        The HTTP request to process.
   * @param res        The HTTP response to target.
   * @param cookiename The cookie name.
   * @param subname    The sub-cookie name.
   */
  public static void removeCookieSubValue(HttpServletRequest req, HttpServletResponse res, String cookiename, String subname) {
    setCookieSubValue(req, res, cookiename, subname, null);
  }

  /**
   * Sets the value of a sub-cookie.
   *
   * @param req        The HTTP request to process.
   * @param res        The HTTP response to target.
   * @param cookiename The cookie name.
   * @param subname    The sub-cookie name.
   * @param subvalue   The value of the sub-cookie.
   */
  public static void setCookieSubValue(HttpServletRequest req, HttpServletResponse res, String cookiename, String subname, String subvalue) {
    setCookieSubValues(req, res, cookiename, Collections.singletonMap(subname, subvalue));
  }

  /**
   * Sets the value of multiple sub-cookies at the same time.
   *
   * @param req   The HTTP request to process.
   * @param res   The HTTP response to target.
   * @param cookiename The cookie name.
   * @param values     The sub-cookie names and values.
   */
  public static void setCookieSubValues(HttpServletRequest req, HttpServletResponse res, String cookiename, Map<String, String> values) {
    Cookie c = getCookie(req, cookiename);
    // A missing cookie starts from an empty value. The merged value is re-encoded so that "," and
    // ":" inside it survive in the cookie. The whole cookie is rewritten, which also resets its
    // age and path.
    String newValue = updateCookieSubValues((c == null) ? "" : URLCoder.decode(c.getValue()), values);
    setCookie(res, cookiename, URLCoder.encode(newValue.toString()));
  }

  /**
   * Extracts the user timezone from the ObvaVik time zone cookie.
   *
   * <p>This method will default to the system timezone if the timezone cookie is invalid or not set.
   *
   * @param cookies         The HTTP cookies.
   *
   * @return The user timezone as a number of milli-seconds.
   */
  public static int getTimezone(Cookie[] cookies) {
    // The current cookie name takes precedence over the legacy one.
    Cookie timezone = getCookie(cookies, TIMEZONE_COOKIE_NAME);
    boolean legacy = false;
    if (timezone == null) {
      timezone = getCookie(cookies, "obvavik.timezone");
      legacy = true;
    }
    if (timezone != null) {
      String value = timezone.getValue();
      if (value != null) {
        try {
          // The legacy cookie stores the offset with the opposite sign. For example, "+600" gives
          // 36,000,000 ms, which is negated to -36,000,000.
          return legacy? parseTimezoneOffset(value) * -1 : parseTimezoneOffset(value);
        } catch (IllegalArgumentException ex) {
          // An unparseable value is logged, and the server's default timezone is used instead.
          LoggerFactory.getLogger(Cookies.class).warn("Invalid timezone offset {}", value);
        }
      }
    }
    TimeZone tz = TimeZone.getDefault();
    int timezoneOffset = tz.getRawOffset();
    // Adds one hour if daylight saving time is in effect now. For example, a raw offset of +10h
    // (36,000,000 ms) becomes 39,600,000 ms.
    if (tz.inDaylightTime(new Date())) {
      timezoneOffset += ONE_HOUR_IN_MILLIS;
    }
    return timezoneOffset;
  }

  /**
   * Transform the value from the timezone cookie into the timezone offset in milli-seconds.
   *
   * <p>The timezone value must be a sign character followed by a number of minutes.
   *
   * @param timezone The timezone value from the cookie.
   *
   * @return The user timezone as a number of milli-seconds.
   */
  public static int parseTimezoneOffset(String timezone) {
    // At least a sign character and one digit are required, so "+" alone is rejected.
    if (timezone.length() < 2) throw new IllegalArgumentException("Timezone format must at least 2 characters long");
    try {
      // The first character is always dropped, and only '-' negates. For example, "-90" gives
      // -5,400,000 ms, while "0600" is read as 600 minutes.
      int offset = Integer.parseInt(timezone.substring(1)) * ONE_MINUTE_IN_MILLIS;
      if (timezone.charAt(0) == '-') {
        offset *= -1;
      }
      return offset;
    } catch (NumberFormatException ex) {
      // Wrapped so that callers, including getTimezone, only need to catch
      // IllegalArgumentException.
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Merges the specified sub-cookie values into an existing cookie value.
   */
  private static String updateCookieSubValues(String value, Map<String, String> values) {
    // Works on a copy so the caller's map is never modified; names left in this set afterwards are
    // new sub-cookies.
    Set<String> subnames = new HashSet<>(values.keySet());
    StringBuilder newValue = new StringBuilder();
    if (value != null) {
      // Entries without a colon are dropped from the rewritten value.
      String[] subvalues = value.split(SUBCOOKIE_SEPARATOR);
      for (String subvalue : subvalues) {
        int colon = subvalue.indexOf(NAMEVALUE_SEPARATOR);
        if (colon != -1) {
          String curname = subvalue.substring(0, colon);
          String curvalue = subvalue.substring(colon + 1);
          // Existing entries are replaced in place, so their order is kept. remove() succeeds only
          // once, so a repeated name keeps its old value after the first occurrence. A null value
          // removes the entry.
          if (subnames.remove(curname)) {
            curvalue = values.get(curname);
          }
          if (curvalue != null) {
            newValue.append(curname).append(NAMEVALUE_SEPARATOR).append(curvalue).append(SUBCOOKIE_SEPARATOR);
          }
        }
      }
    }

    // New sub-cookies are appended in HashSet order, not in the map's order.
    for (String subname : subnames) {
      if (values.get(subname) == null) continue;
      newValue.append(subname).append(NAMEVALUE_SEPARATOR)
              .append(values.get(subname)).append(SUBCOOKIE_SEPARATOR);
    }

    // Removes the trailing separator added by the loops; an empty value stays empty.
    if (newValue.length() > 0 && newValue.charAt(newValue.length() - 1) == SUBCOOKIE_SEPARATOR.charAt(0)) {
      newValue.setLength(newValue.length() - 1);
    }
    return newValue.toString();
  }
}
