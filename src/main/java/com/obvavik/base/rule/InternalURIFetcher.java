/*
 * Maps a URL string onto a file under the webapp's real path and serves that file's metadata and
 * content. getDocument must run first: it resolves the URL's file part to a File and sets the
 * status to NOT_FOUND or SUCCESS. Each file accessor calls checkHasFile and throws
 * IllegalStateException until then. Cached access is delegated to GroupURIRule using the request's
 * existing session.
 */
package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;
import com.obvavik.common.properties.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * A URI Fetcher for fetching internal resources (files on the local file system).
 *
 * <p>Any URL matched here is mapped to a file on the local file system relative
 * to the root of the webapp. If no file can be found, a status of NOT_FOUND is set.
 *
 */
public final class InternalURIFetcher implements URIFetcher {

  private final HttpServletRequest req;
  private final String uriString;
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;
  protected String statusMessage = null;
  private File uriFile = null;
  /**
   * Opened lazily by getContent and returned again on later calls, so callers share one stream
   * position; close releases it.
   */
  private InputStream uriIS = null;

  public InternalURIFetcher(String uristring, HttpServletRequest req) {
    this.uriString = uristring;
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    if (uriIS != null) {
      uriIS.close();
    }
  }

  @Override
  public boolean getCachedAccess() {
    // getSession(false) never creates a session, so a request without one leads GroupURIRule to
    // report no cached access.
    return this.req != null && GroupURIRule.getCachedAccess(this.req.getSession(false), this.uriString);
  }

  @Override
  public InputStream getContent() throws IOException {
    checkHasFile();
    if (this.uriIS == null) {
      // Directories give an empty stream, since FileInputStream cannot open a directory.
      if (this.uriFile.isDirectory()) {
        this.uriIS = new ByteArrayInputStream(new byte[0]);
      } else {
        this.uriIS = new FileInputStream(this.uriFile);
      }
    }
    return this.uriIS;
  }

  @Override
  public java.io.File getFile() {
    checkHasFile();
    return this.uriFile;
  }

  @Override
  public String getCharacterEncoding() {
    checkHasFile();
    return null;
  }

  @Override
  public long getContentLength() {
    checkHasFile();
    return this.uriFile.length();
  }

  @Override
  public String getContentType() {
    checkHasFile();
    if (this.uriFile.isDirectory()) return "folder";
    int i = this.uriString.lastIndexOf('/');
    if (i == -1) throw new IllegalStateException("URL is invalid:"+this.uriString);
    String filename = this.uriString.substring(i+1);
    String ext = "";
    i = filename.lastIndexOf('.');
    if (i != -1) ext = filename.substring(i+1).toLowerCase();
    return Settings.get("mime", ext, "application/octet-stream");
  }

  @Override
  public long getLastModified() {
    checkHasFile();
    return this.uriFile.lastModified();
  }

  @Override
  public String getPassword() {
    return null;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }

  @Override
  public String getUsername() {
    return null;
  }

  @Override
  public void getDocument() throws com.obvavik.base.document.URIException {
    try {
      URL url = new URL(this.uriString);
      String real_path = URIRule.getRealPath(Settings.getContextPath(), url.getFile());
      this.uriFile = new File(real_path);
      // uriFile is kept even when missing, so accessors do not throw; getContent would then fail
      // opening the stream.
      if (!this.uriFile.exists()) {
        this.status = URIFetcherStatus.NOT_FOUND;
        this.statusMessage = "The path "+url.getFile()+" could not be found on this web server";
      } else {
        this.status = URIFetcherStatus.SUCCESS;
      }
    } catch (IOException ex) {
      // MalformedURLException is an IOException, so a bad URL string is wrapped here too.
      throw new com.obvavik.base.document.URIException("Unable to retrieve URI", ex);
    }
  }

  private void checkHasFile() {
    if (this.uriFile == null) throw new IllegalStateException("getDocument() must be called first");
  }

}
