package com.obvavik.base.document;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a URI's content can't be fetched or parsed.
 */
public final class URIException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  /** @param cause The original cause for this exception. */
  public URIException(Exception cause) {
    super(cause);
  }

  /** @param message A message describing this exception. */
  public URIException(String message) {
    super(message);
  }

  /**
   * @param message A message describing this exception.
   * @param cause The original cause for this exception.
   */
  public URIException(String message, Exception cause) {
    super(message, cause);
  }
}
