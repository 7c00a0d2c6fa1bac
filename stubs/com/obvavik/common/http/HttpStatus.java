// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.http;

/** HTTP status codes. */
public final class HttpStatus {

  private HttpStatus() {}

  /** @return the status code as written in logs, e.g. "404" */
  public static String toString(int status) {
    return Integer.toString(status);
  }
}
