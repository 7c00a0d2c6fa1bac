/*
 * Builds one access-log record per HTTP request and renders it either as a one-line text summary
 * or as a single XML access element. newInstance derives a ticket and display name from the
 * request's token or its existing session, and uses the original URI on error dispatches. It also
 * masks secret query values and records the IP and method. Callers then add permission, group,
 * component, document, status and time through the setters before toString or toXMLLog is called.
 * When XML is written, session identifiers inside publish paths and queries are blanked.
 */
package com.obvavik.base.logback;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.http.HttpStatus;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Represents an HTTP access event on the server.
 *
 */
public final class AccessEvent implements XLoggable {

  public enum Permission {
      ADMINISTRATOR
    , PROJECT_MANAGER
    , GROUP_MANAGER
    , MEMBER
    , PUBLIC;

    @Override
    public String toString() {
      // For example, PROJECT_MANAGER is rendered as "project-manager" in the XML permission
      // attribute.
      return this.name().toLowerCase().replace('_', '-');
    }
  }

  private static final String ANONYMOUS = "anonymous";

  /**
   * Matches request parameters whose values must be masked before the query is
   * written to a log file — OAuth and identity tokens, credentials, codes and
   * authorisation secrets.
   *
   * Capture group 1 is the `?`/`&amp;` separator (or the start of the query);
   * group 2 is the parameter name, so replacing with `$1$2=XXXX` redacts the
   * value while keeping the parameter visible for troubleshooting.
   */
  private static final Pattern SECRET_PARAMETER =
      Pattern.compile("(^|[?&])([^&=]*password|auth_code|code|id_token|access_token|refresh_token|token|client_secret|code_verifier)=[^&]+");

  private @Nullable Permission permission = null;

  private final String session;
  private final String username;
  private @Nullable String ip = null;

  private @Nullable Long groupId = null;
  private @Nullable String group;

  private final @Nullable String path;
  private final @Nullable String query;
  private @Nullable String method;

  private String type;
  private @Nullable String component;

  private @Nullable String docpath = null;
  private @Nullable String doctitle = null;

  private int status = HttpServletResponse.SC_OK;
  private @Nullable Long time = null;

  private @Nullable Long uriId = null;

  private AccessEvent(String session, String user, String path, String query) {
    // Dots in the ticket are stored as underscores, so getTicket never returns a dot.
    this.session =  session.replace('.', '_');
    this.username = user;
    this.path = path;
    // The query is masked at construction, so the event never holds the raw secret values.
    this.query = removeSecrets(query);
  }

  public void setIP(String ip) {
    this.ip = ip;
  }

  public void setPermission(Permission p) {
    this.permission = p;
  }

  public void setGroup(@Nullable Group group) {
    if (group == null) return;
    // If getId succeeds but getName throws, the ID is kept and the name stays as before. Any
    // exception is ignored so that logging never fails on a group.
    try {
      this.groupId = group.getId();
      this.group = group.getName();
    } catch (Exception ex) {
      // skip
    }
  }

  /**
   * Sets the group on the event. Either of both can be null.
   *
   * @param id   the group ID
   * @param name the group name
   */
  public void setGroup(@Nullable Long id, @Nullable String name) {
    this.groupId = id;
    this.group = name;
  }

  public void setComponent(String type, String component) {
    this.type = type;
    this.component = component;
  }

  public void setStatus(int status) {
    // Only the first status other than OK is kept
    if (this.status == HttpServletResponse.SC_OK) {
      // For example, an error dispatch sets 404 in newInstance. A later setStatus(500) or
      // setStatus(200) then leaves 404 in place.
      this.status = status;
    }
  }

  public void setDocDetails(@Nullable URI uri) {
    if (uri != null) {
      this.uriId = uri.getId();
      this.docpath = uri.getPath();
      // The title is recorded only when the URI has a path; otherwise doctitle stays null.
      if (uri.getPath() != null)
        this.doctitle = uri.getDisplayTitle();
    }
  }

  public void setTime(Long time) {
    this.time = time;
  }

  public int getStatus() {
    return this.status;
  }

  @Override
  public String getTicket() {
    return this.session;
  }

  @Override
  public String getUser() {
    return this.username;
  }

  @Override
  public @Nullable Long getGroupID() {
    return this.groupId;
  }

  @Override
  public String getGroup() {
    return this.group;
  }

  /**
   * For anonymous users, username holds the built title, such as "anonymous (token …wxyz)".
   * getUser returns the same string.
   */
  @Override
  public String getTitle() {
    return this.username;
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("[").append(this.username).append("] ");
    if (this.component != null) {
      // type is written only when a component is set, in the text output and in the XML output
      // alike.
      out.append(this.type).append(':').append(this.component);
    }
    if (this.group != null) {
      out.append(" (").append(this.group).append(')');
    }
    out.append(" - ");

    if (this.query != null) {
      out.append(" Q=\"").append(this.query).append('"');
    }
    if (this.docpath != null) {
      out.append(" doc=\"").append(this.docpath).append('"');
    }
    if (this.doctitle != null) {
      out.append(" title=\"").append(this.doctitle).append('"');
    }

    if (this.time != null) {
      out.append(" in ").append(this.time).append("ms");
    }

    return out.toString();
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<access");
    if (this.component != null) {
      xml.append(" type=\"").append(XMLUtils.escapeAttValue(this.type)).append('"');
      xml.append(" component=\"").append(XMLUtils.escapeAttValue(this.component)).append('"');
    }
    if (this.ip != null)
      xml.append(" ip=\"").append(XMLUtils.escapeAttValue(this.ip)).append('"');

    if (this.path != null) {
      // Publish session paths have the segment after /session/ blanked. For example,
      // prefix/publish/session/ab12/x.html becomes prefix/publish/session/[session ID
      // removed]/x.html.
      xml.append(" path=\"").append(XMLUtils.escapeAttValue(this.path.startsWith(GlobalSettings.getSitePrefix()+"/publish/session/") ? removeSessionId(this.path) : this.path)).append('"');
    }
    if (this.method != null) {
      xml.append(" method=\"").append(XMLUtils.escapeAttValue(this.method)).append('"');
    }

    if (this.permission != null) {
      xml.append(" permission=\"").append(XMLUtils.escapeAttValue(this.permission.toString())).append('"');
    }

    if (this.query != null) {
      String q = this.query;
      // A URL-encoded session path is decoded before it is scrubbed. In that case the whole logged
      // query appears decoded, including any other parameters.
      if (q.contains("path=%2Fsession%2F")) {
        q = removeSessionId(URLDecoder.decode(q, StandardCharsets.UTF_8));
      } else if (q.contains("path=/session/")) {
        q = removeSessionId(q);
      }
      xml.append(" query=\"").append(XMLUtils.escapeAttValue(q)).append('"');
    }
    // status is always written, with the OK default when nothing else was set.
    xml.append(" status=\"").append(HttpStatus.toString(this.status)).append('"');

    if (this.uriId != null)
      xml.append(" uriid=\"").append(this.uriId.toString()).append('"');
    if (this.docpath != null)
      xml.append(" docpath=\"").append(XMLUtils.escapeAttValue(this.docpath)).append('"');
    if (this.doctitle != null)
      xml.append(" doctitle=\"").append(XMLUtils.escapeAttValue(this.doctitle)).append('"');

    if (this.time != null)
      xml.append(" time=\"").append(this.time.toString()).append('"');

    // Each record ends with CRLF, so every access event occupies one line.
    xml.append("/>\r\n");
  }

  private static String removeSessionId(String s) {
    String res = s;
    // Callers pass only strings that contain /session/. When no slash follows the ID, the string
    // is returned unchanged.
    int j = s.indexOf("/session/");
    int i = s.indexOf('/', j + 9);
    if (i != -1) {
      res = s.substring(0, j + 9) + "[session ID removed]" + s.substring(i);
    }
    return res;
  }

  /**
   * Create the basic log event from the servlet request.
   *
   * @param request The HTTP servlet request
   * @param user    The corresponding user
   *
   * @return an Access event
   */
  public static AccessEvent newInstance(HttpServletRequest request, @Nullable String user) {
    // Identify the session or token if there is one
    String token = SecurityUtils.getTokenString(request);
    // A session is looked up only when there is no token. getSession(false) never creates a new
    // session just for logging.
    HttpSession session = (token == null)? request.getSession(false) : null;

    // Get the name of the source and ticket name
    String source = null;
    String suffix = null;
    if (token != null) {
      source = "token";
      suffix = lastFour(token);

    } else if (session != null) {
      source = "session";
      suffix = lastFour(session.getId());
    }

    // Generate ticket and username for anonymous users
    String name = user != null ? user : "anonymous";
    // For example, user "jo" with a token ending "wxyz" gets the ticket "jo-twxyz". An anonymous
    // session ending "1234" gets "anonymous-s1234", and a request with neither gets just the name.
    String ticket = source != null ? name + "-" + source.charAt(0) + suffix : name;

    // Generate username for anonymous users
    String title = (user == null && source != null) ? "anonymous (" + source + " …" + suffix + ")" : name;

    // On an error dispatch, use the URI of the original request
    Integer status = (Integer) request.getAttribute("javax.servlet.error.status_code");
    String requestURI = request.getRequestURI();
    // On an error dispatch, the container stores the original URI in this attribute; getRequestURI
    // would return the error page instead.
    if (status != null)
      requestURI = (String) request.getAttribute("javax.servlet.error.request_uri");

    AccessEvent info = new AccessEvent(ticket, title, requestURI, request.getQueryString());
    if (status != null) {
      // Setting the error status first means later setStatus calls cannot overwrite it.
      info.setStatus(status);
    }
    info.setIP(SecurityUtils.getRemoteIP(request));
    info.method = request.getMethod();
    return info;
  }

  private static String lastFour(String s) {
    // Strings of four characters or fewer are returned whole.
    return s.length() > 4? s.substring(s.length()-4) : s;
  }

  /**
   * Replaces the values of security-sensitive parameters in the query string so
   * that tokens, credentials and authorisation codes are not written to the
   * access log. Matching is case-sensitive, and a <code>null</code> query
   * returns <code>null</code>.
   *
   * @param query the raw request query string (may be <code>null</code>)
   *
   * @return the query with sensitive values replaced, or <code>null</code> if
   *         the input was <code>null</code>
   */
  static @Nullable String removeSecrets(@Nullable String query) {
    if (query == null) return null;
    // $1 and $2 keep the separator and the parameter name. For example,
    // "a=1&old_password=pw&code=9" becomes "a=1&old_password=XXXX&code=XXXX".
    return SECRET_PARAMETER.matcher(query).replaceAll("$1$2=XXXX");
  }

}
