package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;

/**
 * For exception specific to the package <code>com.obvavik.base.rule</code>.
 */
public final class RuleException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 380905547720437186L;

  /**
   * Wraps an existing exception.
   *
   * @param cause The original cause for this exception.
   */
  public RuleException(Exception cause) {
    // Every constructor only delegates to FoundationException, so code catching that type also
    // catches this one.
    super(cause);
  }

  /**
   * Creates a new exception with the specified message.
   *
   * @param message A message describing this exception.
   */
  public RuleException(String message) {
    super(message);
  }

  /**
   * Creates a new exception with the specified message.
   *
   * @param message A message describing this exception.
   * @param cause The original cause for this exception.
   */
  public RuleException(String message, Exception cause) {
    super(message, cause);
  }
}
