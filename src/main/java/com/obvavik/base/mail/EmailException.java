package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Thrown when an email can't be formed or sent.
 */
public final class EmailException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  /** @param cause The original cause for this exception. */
  public EmailException(Exception cause) {
    super(cause);
  }

  /** @param message A message describing this exception. */
  public EmailException(String message) {
    super(message);
  }

  /**
   * @param message A message describing this exception.
   * @param cause The original cause for this exception.
   */
  public EmailException(String message, Exception cause) {
    super(message, cause);
  }
}
