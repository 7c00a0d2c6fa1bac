// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet request with its response, which remembers whether an error was sent. */
public class HttpWebRequest {

  protected final HttpServletRequest req;
  protected final HttpServletResponse res;
  private int error;

  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  public HttpServletRequest getRequest() {
    return this.req;
  }

  public HttpServletResponse getResponse() {
    return this.res;
  }

  /** @return whether an error has been sent */
  public boolean hasError() {
    return this.error != 0;
  }

  /** Sends an HTTP error with the message, unless the response was already committed. */
  public void sendError(int status, String message) throws IOException {
    this.error = status;
    if (!this.res.isCommitted()) this.res.sendError(status, message);
  }

  /** Sends an HTTP error for the exception, which an error page can read from the request. */
  public void sendError(int status, Exception ex) throws IOException {
    this.req.setAttribute("javax.servlet.error.request_uri", this.req.getRequestURI());
    this.req.setAttribute("javax.servlet.error.exception", ex);
    sendError(status, ex.getMessage());
  }
}
