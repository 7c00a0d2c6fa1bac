package com.obvavik.base.web;

import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web request for Page Seeder generic servlet.
 *
 */
public final class WebRequest extends HttpWebRequest {

  /**
   * Creates a new web request from the specified request and response.
   *
   * @param req The servlet HTTP request
   * @param res The servlet HTTP response
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    super(req, res);
  }

  /**
   * Establishes a new connection with the database.
   *
   * <p>If a connection cannot be established, this method sends an error reporting the problem
   * and return <code>null</code>.
   *
   * @throws IOException If thrown by {@link #sendError(int, String)}.
   *
   * @return A database connection or <code>null</code> if failed to open.
   */
  public Database getDatabase() throws IOException {
    // On failure a 502 has already been sent and null is returned. Callers must check for null and
    // stop writing the response.
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // The exception message is passed to the client. The static variant below sends fixed text
      // instead.
      sendError(HttpServletResponse.SC_BAD_GATEWAY, "Failed to open database: "+ex.getMessage());
      db = null;
    }
    return db;
  }

  /**
   * Opens a connection to the database.
   *
   * @param res The servlet response used to report a failure.
   *
   * @throws IOException If thrown by {@link HttpServletResponse#sendError(int, String)}.
   *
   * @return The database object or <code>null</code> if failed to open.
   */
  public static Database getDatabase(HttpServletResponse res) throws IOException {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // Fixed wording; the exception detail is not sent to the client.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection.");
      db = null;
    }
    return db;
  }

  /**
   * Sends an error as an exception cause.
   *
   * @param ex  The exception that caused the servlet to fail.
   *
   * @throws IOException If thrown by {@link #sendError(int, Exception)}.
   */
  public void sendError(Exception ex) throws IOException {
    // Does nothing once an error is recorded, so the first error reported wins.
    if (hasError()) return;
    // Database failures map to 502 (Bad Gateway); any other exception maps to 500.
    if (ex instanceof DatabaseException) {
      sendError(HttpServletResponse.SC_BAD_GATEWAY, ex);
    } else {
      sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    }
  }

  /**
   * Returns a generic servlet exception page to report on an exception.
   *
   * @param req The servlet request
   * @param res The servlet response to send
   * @param ex  The error to report
   *
   * @throws IOException If thrown by {@link HttpServletResponse#sendError(int, String)}.
   */
  public static void sendError(HttpServletRequest req,
                               HttpServletResponse res, Throwable ex) throws IOException {
    // These attributes use the standard servlet error attribute names, so an error page can read
    // them. They must be set before sendError hands over to that page. A null ex throws at
    // getMessage().
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    req.setAttribute("javax.servlet.error.exception", ex);
    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }

  /**
   * Returns a generic servlet exception page to report on an exception.
   *
   * @param req The servlet request
   * @param res The servlet response to send.
   * @param ex  The error to report.
   * @param conf The servlet configuration.
   *
   * @throws IOException If thrown by the {@link HttpServletResponse#sendError(int, String)}
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res,
                               Throwable ex, ServletConfig conf) throws IOException {
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    // Same as above, with the servlet name added from the configuration.
    req.setAttribute("javax.servlet.error.servlet_name", conf.getServletName());
    req.setAttribute("javax.servlet.error.exception", ex);
    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }
}
