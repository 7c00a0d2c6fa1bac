package com.obvavik.base;

/**
 * The checked exception of this library, thrown when a rule, a document or a setting stops a task.
 */
public class FoundationException extends Exception {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  /**
   * Wraps an existing exception.
   *
   * @param cause The original cause for this exception.
   */
  public FoundationException(Exception cause) {
    super(cause);
  }

  /**
   * Creates a new exception with the specified message.
   *
   * @param message A message describing this exception.
   */
  public FoundationException(String message) {
    super(message);
  }

  /**
   * Creates a new exception with the specified message.
   *
   * @param message A message describing this exception.
   * @param cause The original cause for this exception.
   */
  public FoundationException(String message, Exception cause) {
    super(message, cause);
  }
}
