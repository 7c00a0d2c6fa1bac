/*
 * Serves an external address as its own content instead of fetching it. The content is the URI
 * string as US-ASCII bytes, typed text/url. getDocument only marks the status as success. Cached
 * access is looked up in the request's existing session, and a null request denies it.
 */
package com.obvavik.base.rule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class ExternalURIFetcher implements URIFetcher {

  private final HttpServletRequest req;
  private final String uriString;
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;
  protected String statusMessage = null;
  private InputStream uriIS = null;

  public ExternalURIFetcher(String uristring, HttpServletRequest req) {
    this.uriString = uristring;
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    if (uriIS != null) uriIS.close();
  }

  @Override
  public boolean getCachedAccess() {
    return req != null && GroupURIRule.getCachedAccess(req.getSession(false), uriString);
  }

  @Override
  public InputStream getContent() {
    // The stream is created once and then reused, so repeated calls share one read position. close
    // releases it.
    if (uriIS == null) uriIS = new ByteArrayInputStream(uriString.getBytes(StandardCharsets.US_ASCII));
    return uriIS;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public String getCharacterEncoding() {
    return null;
  }

  @Override
  public long getContentLength() {
    // Matches the byte count that getContent serves, since both encode the same string as
    // US-ASCII.
    return uriString.getBytes(StandardCharsets.US_ASCII).length;
  }

  @Override
  public String getContentType() {
    return "text/url";
  }

  @Override
  public long getLastModified() {
    return 0;
  }

  @Override
  public String getPassword() {
    return null;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return status;
  }

  @Override
  public String getStatusMessage() {
    return statusMessage;
  }

  @Override
  public String getURIString() {
    return uriString;
  }

  @Override
  public String getUsername() {
    return null;
  }

  @Override
  public void getDocument() {
    // No network access happens here. The status stays UNDEFINED until this method is called.
    this.status = URIFetcherStatus.SUCCESS;
  }

}
