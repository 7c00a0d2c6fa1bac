package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base interface for URI fetcher.
 */
public interface URIFetcher extends AutoCloseable {

  /**
   * Closes this fetcher and releases its resources.
   *
   * @throws IOException If an I/O error occurs.
   */
  @Override
  void close() throws IOException;

  /**
   * Returns whether this document is locally cached, i.e. if the content will be faster to access.
   *
   * <p><b>As a rule, if this method returns <code>true</code>, {@link #getContent} may be called more than once.</b></p>
   *
   * @return <code>true</code> if the document is cached locally; otherwise, <code>false</code>.
   */
  boolean getCachedAccess();

  /**
   * Returns an input stream to access the content to read.
   *
   * @return an input stream to access the content to read.
   *
   * @throws IOException If an I/O error occurs.
   */
  InputStream getContent() throws IOException;


  /**
   * If caching is enabled, then the uri is downloaded to a local file.
   * Otherwise, return null.
   * The uri can subsequently be deleted or reused
   *
   * @return the associated file or <code>null</code>
   */
  @Nullable File getFile();


  /**
   * @return the Character Encoding of the input stream, or <code>null</code> if it is unknown
   */
  @Nullable String getCharacterEncoding();

  /**
   * @return the length of the content or -1 if it cannot be determined
   */
  long getContentLength();

  /**
   * Returns the MIME type of the content.
   *
   * @return the MIME type.
   */
  String getContentType();

  /**
   * @return a long value representing the time the content was last modified
   */
  long getLastModified();

  /**
   * @return the password used to fetch the URI (on HTTP this is used for basic authentication)
   */
  @Nullable String getPassword();

  /**
   * Returns the status code.
   *
   * @return the status code.
   */
  URIFetcherStatus getStatus();

  /**
   * Returns the status message.
   *
   * @return the status message.
   */
  String getStatusMessage();

  /**
   * @return the URI
   */
  @Nullable String getURIString();


  /**
   * @return the username used to fetch the URI (on HTTP this is used for basic authentication)
   */
  @Nullable String getUsername();

  /**
   * Obtain the resource from the URI and parse it (if relevant)
   *
   * @throws URIException if the resource could not be obtained
   */
  void getDocument() throws URIException;
}
