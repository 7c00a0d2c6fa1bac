/*
 * Guards state-changing requests against cross-site request forgery with two checks that share a
 * request attribute. validateOriginReferer reads the Origin header, or the Referer header if
 * Origin is absent. When that host is the website address or a non-external host in the database,
 * it marks the request with CSRF_ORIGIN_REFERER_VALID. validateAntiCSRFToken accepts marked
 * requests at once and otherwise compares a submitted token with the session ID. Tokens are
 * created lazily per session by getAntiCSRFToken and stored as a session attribute. Both checks
 * reread the csrfMode setting on each call, which sets the result for failures and whether
 * failures are logged.
 */
package com.obvavik.base.security;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * A set of methods to provide CSRF protection.
 *
 * <p>Protected requests must include an anti-CSRF token, either as a form field or
 * in the request header, generated from the session ID. The token must match the
 * session ID of the request.
 *
 * <p>To provide a form value for the CSRF token, use the token provided by
 * {@link #getAntiCSRFToken(HttpSession)}.
 *
 * <p>To ensure the anti-CSRF token is present, {@link #validateAntiCSRFToken(HttpServletRequest)}
 * can be used to check the request parameters or headers before processing the request in
 * your controllers.
 *
 * @see SecurityUtils
 */
public final class CSRF {

  /**
   * Prevent instantiation.
   */
  private CSRF() {
  }

  /**
   * Controls the mode of CSRF protection.
   *
   * <p>The mode is determined by the value of the {@code csrfMode} setting in global settings:
   * <ul>
   *   <li><strong>enforce</strong>: Requests failing the CSRF checks are rejected</li>
   *   <li><strong>partial</strong>: Requests failing the CSRF checks are rejected, except bridge
   *       requests without Origin or Referer header</li>
   *   <li><strong>disable</strong>: Requests failing the CSRF checks are accepted</li>
   * </ul>
   *
   * <p>If the value contains a "-" like {@code partial-log}, only the first word is used
   * and the rest is ignored.
   *
   */
  public enum CSRFMode {
    /**
     * Reject requests failing the CSRF checks.
     */
    ENFORCE,

    /**
     * Reject requests failing the CSRF checks, except bridge requests without Origin or Referer header.
     */
    PARTIAL,

    /**
     * Accept requests failing the CSRF checks.
     */
    DISABLE;

    /**
     * @param value The value of the {@code csrfMode} setting.
     *
     * @return The corresponding {@link CSRFMode}, defaulting to {@link #PARTIAL} if unrecognized.
     */
    public static CSRFMode fromString(String value) {
      // Split off suffix if present, e.g. "partial-log"
      if (value.contains("-")) {
        // Only the text before the first hyphen names the mode, so "partial-log" becomes
        // "partial"; the callers read the suffix separately as the logging flag.
        value = value.substring(0, value.indexOf('-'));
      }
      // Find the enum with the matching name
      for (CSRFMode v : CSRFMode.values()) {
        // Names are lower-cased but the input is not, so "enforce" matches ENFORCE while "Enforce"
        // or "ENFORCE" matches nothing and falls through to PARTIAL.
        if (v.name().toLowerCase().equals(value)) {
          return v;
        }
      }
      return PARTIAL; // fallback
    }
  }

  /**
   * Marker attribute added to a request once the Origin/Referer header has been verified
   * by {@link #validateOriginReferer(HttpServletRequest, Database)}.
   *
   * <p>Read by {@link #validateAntiCSRFToken(HttpServletRequest)} to bypass the token
   * check for same-origin requests.
   */
  public static final String CSRF_ORIGIN_REFERER_VALID = "csrf-origin-referer-valid";

  /**
   * The User-Agent prefix that identifies a request from the bridge.
   *
   * <p>In {@code partial} mode, such requests without Origin or Referer headers are accepted
   * by both {@link #validateOriginReferer(HttpServletRequest, Database)} and
   * {@link #validateAntiCSRFToken(HttpServletRequest)}.
   */
  public static final String BRIDGE_USER_AGENT_PREFIX = "Bridge/";

  /**
   * HTTP status code for CSRF error responses.
   */
  public static final int CSRF_HTTP_CODE = 419;

  /**
   * Main error message for a CSRF error response.
   */
  public static final String CSRF_ERROR_MESSAGE = "Missing correct CSRF token";

  /**
   * Error identifier reported for failed CSRF checks; its message is the CSRF_ERROR_MESSAGE
   * constant, so both always carry the same text.
   */
  public static final ErrorID FAILED_CSRF = new ErrorID() {
    /** @return The numerical ID of the error. */
    @Override public int id() { return 267; }
    /** @return The error message. */
    @Override public String message() { return CSRF_ERROR_MESSAGE; }
  };

  /**
   * The key used to store the anti-CSRF token in the session.
   */
  private static final String ANTI_CSRF_TOKEN = "anti-csrf-token";

  /**
   * Generate and attach an anti-CSRF token for this session.
   *
   * <p>The token is based on the session ID, which allows us to later
   * validate that a given token matches a session.
   *
   * <p>This method must be used to provide the anti-CSRF token in order for the request to be considered valid
   * when the {@code csrfMode} setting is set to {@code enforce} or {@code partial}.
   *
   * @param session The HTTP session
   *
   * @return the anti-CSRF token
   */
  public static String attachAntiCSRFToken(HttpSession session) {
    // The token is derived from the current session ID and stored on the session; calling this
    // again replaces any token already stored there.
    String token = AntiCSRFToken.generateToken(session.getId());
    session.setAttribute(ANTI_CSRF_TOKEN, token);
    return token;
  }

  /**
   * @param session The HTTP session, possibly null
   *
   * @return The anti-CSRF token stored in this session, a new token attached to the session if
   *         there was none, or {@code null} if there is no session.
   */
  public static @Nullable String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return null;
    String token = (String)session.getAttribute(ANTI_CSRF_TOKEN);
    // A session gets its token on first request, so later calls return the same stored value
    // instead of generating a new one each time.
    if (token == null) {
      token = attachAntiCSRFToken(session);
    }
    return token;
  }

  /**
   * Validates that this request provides the anti-CSRF token.
   *
   * <p>Requests already validated by {@link #validateOriginReferer(HttpServletRequest, Database)},
   * requests without a session or without an authenticated member, and requests using a method
   * other than POST, PUT, DELETE or PATCH are considered valid.
   *
   * <p>When the token is missing, invalid or does not match the session ID, the result depends
   * on the {@code csrfMode} value: {@code false} in {@code enforce} mode, {@code true} in
   * {@code disable} mode, and in {@code partial} mode {@code true} only for bridge requests
   * without Origin or Referer header.
   *
   * <p>This method should be used in combination with {@link #validateOriginReferer(HttpServletRequest, Database)}
   * because some clients can't provide the CSRF token.
   *
   * @param req the servlet request
   *
   * @return {@code true} if the request has the correct CSRF token or does not need one,
   *         {@code false} if it does not.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {

    String method = req.getMethod();
    HttpSession session = req.getSession(false);
    // The setting is read on every call and defaults to "partial-log", which means partial mode
    // with logging; for example "enforce" gives ENFORCE without logging and "disable-log" gives
    // DISABLE with logging.
    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);

    // if we already verified Origin/Referer as a same-origin website then we consider it valid
    if (req.getAttribute(CSRF_ORIGIN_REFERER_VALID)  == Boolean.TRUE) {
      // This shortcut only applies when validateOriginReferer already ran on the same request; if
      // this method is called first, the request falls through to the token check.
      return true;
    }

    // no session, no token but safe request
    if (session == null) return true;

    // don't need to check the token if user is not a ObvaVik member
    if (SecurityUtils.getSessionMemberId(session) == null) {
      return true;
    }

    // don't need to check GET methods
    if (!"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method) && !"PATCH".equals(method)) {
      return true;
    }

    // The custom header takes precedence; the form field named by ANTI_CSRF_TOKEN is only
    // consulted when the header is absent.
    String token = req.getHeader("Anti-CSRF-Token"); // custom header
    if (token == null) {
      token = req.getParameter(ANTI_CSRF_TOKEN); // try for form field too
    }

    // This is the value returned on every failure path below: true only in disable mode, or when
    // the partial-mode bridge exception applies.
    boolean res = mode == CSRFMode.DISABLE;

    // in partial mode, bridge requests with no Origin/Referer are accepted as same-origin
    String referer = req.getHeader("Referer");
    String origin = req.getHeader("Origin");
    String userAgent = req.getHeader("User-Agent");
    if (mode == CSRFMode.PARTIAL && origin == null && referer == null
            && userAgent != null && userAgent.startsWith(BRIDGE_USER_AGENT_PREFIX)) {
      // Example: a POST whose User-Agent starts with "Bridge/" and that sends neither Origin nor
      // Referer is accepted in partial mode even without a token, but rejected in enforce mode.
      res = true;
    }

    // for audit, we only log the path without query string which may contain sensitive information
    String cleanUrl = RuleUtils.removeJsessionid(req.getRequestURI());
    // The log source is the Referer cut before any query or fragment when it is non-empty, else
    // the User-Agent, else "unknown".
    String from = !Strings.isEmpty(referer) ? stripQuery(referer) : Objects.toString(userAgent, "unknown");

    // token is missing, invalid in some weird way or does not match the session ID
    if (token == null) {
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Request missing anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }

    // The session is non-null here because a null session returned early above.
    String sessionId = session.getId();

    // parse the token back from string
    AntiCSRFToken t = AntiCSRFToken.parse(token);

    // invalid token - maybe the token has been tampered with?
    if (t == null) {
      // parse signals an unreadable token with null, which is then handled like a missing token.
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Invalid anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    } else if (!t.sessionId().equals(sessionId)) {

      // only log the mismatch when the request does not come from this website
      String fromURL = origin != null ? origin + "/" : referer;
      String hostURL = GlobalSettings.getBaseUrl() + "/";
      if (log && (fromURL == null || !fromURL.startsWith(hostURL))) {
        // token does not match session ID
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Anti-CSRF token does not match session ID in {} {} from {}", method, cleanUrl, from);
      }
      // A mismatch still fails according to the mode even when it is not logged; same-site
      // requests are only kept out of the log.
      return res;
    }

    // Reached only when the parsed token's session ID equals the request's session ID.
    return true;
  }

  /**
   * Validates the {@code Origin} or {@code Referer} header of the request
   * against the list of allowed hosts in the database.
   *
   * <p>This is a simpler CSRF protection mechanism that relies on the
   * browser to send the correct headers - and this is not always reliable.
   *
   * <p>This method should be used in combination with {@link #validateAntiCSRFToken(HttpServletRequest)}
   * to ensure that the request is coming from a trusted host.
   *
   * <p>Only methods that can modify state on the server are checked. If both headers are missing,
   * the request is accepted. If the header is malformed or its host is not the website address
   * nor a non-external host in the database, the result is {@code false} in {@code enforce} and
   * {@code partial} modes, and {@code true} in {@code disable} mode.
   *
   * @param req the servlet request
   * @param db  the Database instance cannot be {@code null}
   *
   * @return {@code true} if the request is a "safe" method, has no Origin/Referer header,
   *         or the header host is trusted
   */
  public static boolean validateOriginReferer(HttpServletRequest req, Database db) {

    String method = req.getMethod();
    // Same mode and logging rules as validateAntiCSRFToken, read again on every call.
    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);

    // only check for POST/PUT/DELETE/PATCH methods
    if (!"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method) && !"PATCH".equals(method)) {
      // Non-mutating methods such as GET or HEAD pass unchecked, and the request is not marked for
      // them.
      return true;
    }

    // no Origin/Referer header -> we have to allow it because clients might not send it
    String origin = req.getHeader("Origin");
    String referer = req.getHeader("Referer");
    if (origin == null && referer == null) {
      // Such requests are accepted but not marked, so a later validateAntiCSRFToken call still
      // requires the token.
      return true;
    }

    // This is the value returned on every failure path below: true only in disable mode.
    boolean res = mode == CSRFMode.DISABLE;

    // in partial mode, bridge requests with no Origin/Referer are accepted as same-origin
    if (mode == CSRFMode.PARTIAL && req.getHeader("Origin") == null && req.getHeader("Referer") == null
            && req.getHeader("User-Agent") != null && req.getHeader("User-Agent").startsWith(BRIDGE_USER_AGENT_PREFIX)) {
      res = true;
    }

    // try and get a URL instance
    URL url;
    try {
      if (origin != null) {
        // Origin wins when both headers are present; Referer is only parsed when Origin is absent.
        url = new URL(origin);
      } else {
        url = new URL(referer);
      }
    } catch (MalformedURLException ex) {
      if (log) {
        // the Origin/Referer header is malformed
        SecurityLog.warn(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header check failed for Origin: {}, Referer: {}", origin, stripQuery(referer));
      }
      // The Referer is logged with its query and fragment removed, while Origin is logged as
      // received.
      return res;
    }

    String urlHost = url.getHost();

    // shortcut for local requests
    // if the request comes from the current website, we trust it
    if (GlobalSettings.getWebsiteAddress().equalsIgnoreCase(urlHost)) {
      // cache this to avoid re-parsing the URL multiple times during the request
      req.setAttribute(CSRF_ORIGIN_REFERER_VALID, Boolean.TRUE);
      // Marking the request lets a later validateAntiCSRFToken call on it skip the token check.
      return true;
    }

    try {
      // check if the Referer host is external from the database
      // if not external, then we trust it
      urlHost = HostRule.resolveAlias(db, urlHost);
      // The alias-resolved name is the one looked up, so an alias of a known internal host is
      // accepted; a name absent from the database, or one flagged external, fails.
      Host host = DatabaseQuery.getHostByName(db, urlHost);
      if (host == null || host.isExternal()) {
        // invalid or external host in Origin/Referer header
        if (log) {
          SecurityLog.warn(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header invalid for {}", urlHost);
        }
        return res;
      }
    } catch (QueryFailedException ex) {
      if (log) {
        // Origin/Referer header host resolution failed
        SecurityLog.warn(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header check failed for {}: {}", urlHost, ex.getMessage());
      }
      // A database failure is treated like an untrusted host rather than propagated to the caller.
      return res;
    }

    // cache this to avoid re-parsing the URL multiple times during the request
    req.setAttribute(CSRF_ORIGIN_REFERER_VALID, Boolean.TRUE);

    return true;
  }

  /**
   * Strip the query string, and everything after it, from a URL (including the `#` fragment).
   *
   * @param url a URL that may contain a query string
   * @return the URL with the query string removed
   */
  static @Nullable String stripQuery(@Nullable String url) {
    if (url == null) return null;
    int i = url.indexOf('?');
    int j = url.indexOf('#');
    int end = i < 0 ? j : j < 0 ? i : Math.min(i, j);
    return end < 0 ? url : url.substring(0, end);
  }

}
