package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides some utility methods regarding HTTP web requests and responses.
 *
 */
public final class WebUtilities {

  private WebUtilities() {
    super();
  }

  /**
   * For logging errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtilities.class);

  /**
   * Provides a full stack trace for the given error.
   *
   * @param error The error to use
   * @param safe  {@code true} to trim the stack to the last servlet method;
   *              {@code false} to return the full stack trace
   *
   * @return the stack trace as a string
   */
  public static String getStackTrace(Throwable error, boolean safe) {
    StringWriter sw = new StringWriter();
    // Writes the whole trace, including causes, into an in-memory buffer.
    error.printStackTrace(new PrintWriter(sw));
    StringBuffer stacktrace = sw.getBuffer();
    if (safe) {
      // limit to the last servlet method
      int x = stacktrace.indexOf("javax.servlet.http.HttpServlet.service");
      // If the marker is absent, for example when the error was not raised inside a servlet, the
      // full trace is kept even in safe mode.
      if (x >= 0) {
        stacktrace.setLength(x);
        stacktrace.append("...");
      }
    }
    return stacktrace.toString();
  }

  /**
   * Determines the origin of the request.
   *
   * @param req The HTTP servlet request.
   *
   * @return the value of the <code>Referer</code> header if present;
   *         otherwise the user agent, or "unknown" if no user agent.
   */
  public static String getFrom(HttpServletRequest req) {
    // An empty Referer header is treated the same as a missing one.
    String referer = Objects.toString(req.getHeader("Referer"), "");
    return !referer.isEmpty() ? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
  }

  /**
   * Use this to return an {@code 410} error code on deprecated Web Services.
   *
   * @param req The HTTP servlet request.
   * @param res The HTTP servlet response.
   *
   * @return {@code true} if the error was sent back to the client and the processing of this request should stop.
   * @throws IOException If there was an error with the output stream.
   */
  public static boolean deprecatedError(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Only the exact lowercase values "true" and "log" change behaviour. Any other value, or none,
    // just adds the header.
    String strictString = GlobalSettings.get("serviceStrict", "false");
    boolean strict = "true".equals(strictString);
    // "true" both logs and rejects; "log" only logs.
    boolean log = strict || "log".equals(strictString);
    String referer = Objects.toString(req.getHeader("Referer"), "");
    // The Warning header is always set, even when a 410 follows, so every client of a deprecated
    // call sees it.
    res.setHeader("Warning", toWarningHeader("Deprecated API", strict, "5.9900"));
    if (log) {
      // Uses the same origin rule as getFrom: Referer if non-empty, else User-Agent, else
      // "unknown".
      String from = !referer.isEmpty() ? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
      LOGGER.warn("Request to servlet deprecated in {}: {} {} from {}", "5.9900", req.getMethod(), req.getRequestURI(), from);
    }
    if (strict) {
      res.sendError(HttpServletResponse.SC_GONE, "This servlet is deprecated");
      // true tells the caller the response is finished and the servlet must return without further
      // output.
      return true;
    }
    return false;
  }

  /**
   * Logs an event in the access logs.
   *
   * @param req       The request.
   * @param serviceId The name of the component to track.
   * @param start     The starting time of the request.
   * @param status    The status to log.
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start) {
    // Logs without group information.
    logAccess(req, status, serviceId, start, null, null);
  }

  /**
   * Logs an event in the access logs.
   *
   * @param req       The request.
   * @param serviceId The name of the component to track.
   * @param start     The starting time of the request.
   * @param status    The status to log.
   * @param groupId   The ID of the affected group.
   * @param groupName The name of the affected group.
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, @Nullable Long groupId, @Nullable String groupName) {
    // The username is resolved from the request, so it must be called before the request is
    // recycled.
    String username = SecurityUtils.getUsername(req);
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("service", serviceId);
    access.setGroup(groupId, groupName);
    // start must come from System.currentTimeMillis(). For example, a start 250 ms earlier records
    // a time of 250.
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    AccessLogger.track(access);
  }

  /**
   * Returns a warning header for deprecated calls.
   *
   * @param message The reason for the call.
   * @param strict  Whether strict mode is in place or not
   * @param version The version when this was deprecated.
   *
   * @return The corresponding value.
   */
  private static String toWarningHeader(final String message, final boolean strict, final String version) {
    if (strict) {
      // "%1s" is a plain %s with a minimum width of 1, so non-empty values are unchanged. For
      // example, ("Deprecated API", true, "5.9900") gives: 299 - "Deprecated API (strict)"
      // "5.9900".
      return String.format("299 - \"%1s\" \"%2s\"", message+" (strict)", version);
    }
    return String.format("299 - \"%1s\" \"%2s\"", message, version);
  }

  /**
   * Converts a request into an OutputType using the extension of the path info or the
   * Accept header.
   * When no matching output is found, it defaults to XML.
   *
   * @param req The HTTP request, with possibly a file extension on its path.
   *
   * @return the corresponding output type.
   */
  public static OutputType toOutputType(HttpServletRequest req) {
    String pathInfo = Objects.toString(req.getPathInfo(), "");
    // The last dot in the whole path is used, so "/a.b/c" yields ".b/c". That matches no type and
    // falls through to the Accept header.
    int dot = pathInfo.lastIndexOf('.');
    if (dot != -1) {
      // The extension keeps its leading dot and matching is case-sensitive, so ".JSON" is not
      // recognised. A matching extension always takes precedence over the Accept header.
      String ext = req.getPathInfo().substring(dot);
      if (".xml".equals(ext)) return OutputType.XML;
      if (".json".equals(ext)) return OutputType.JSON;
      if (".csv".equals(ext)) return OutputType.CSV;
    }
    // Only an exact Accept value matches. A list such as "application/json, text/plain", or any
    // media type parameter, falls back to XML.
    String accept = req.getHeader("Accept");
    if ("application/xml".equals(accept)) return OutputType.XML;
    if ("application/json".equals(accept)) return OutputType.JSON;
    if ("text/csv".equals(accept)) return OutputType.CSV;
    return OutputType.XML;
  }

  /**
   * Returns a universal printer to print the output of a service.
   *
   * @param req The HTTP request used to identify the output format.
   * @param res The response that will receive the output.
   *
   * @return the corresponding printer.
   * @throws IOException If there is problem with the print writer.
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType type = toOutputType(req);
    // The content type and charset must be set before the output stream is obtained and anything
    // is written, or the container may ignore them.
    res.setContentType(type.getMediaType());
    res.setCharacterEncoding("utf-8");
    // The writer encodes in UTF-8 to match the declared charset. The printer owns this writer and
    // must flush it for any output to reach the client.
    return UniversalPrinter.newWriter(new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8), type);
  }

}
