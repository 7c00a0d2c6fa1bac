package com.obvavik.base.serial;

/**
 * Thrown when an output printer is unable to write its output.
 */
public final class PrintException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The error message
   * @param cause   The underlying exception
   */
  public PrintException(String message, Throwable cause) {
    super(message, cause);
  }

}
