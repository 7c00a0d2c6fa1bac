package com.obvavik.base.logback;

/**
 * Thrown when the XML logs or their summaries cannot be read or written.
 */
public final class XLogException extends Exception {

  private static final long serialVersionUID = 1L;

  public XLogException(Exception cause) {
    super(cause);
  }

  public XLogException(String message, Exception cause) {
    super(message, cause);
  }
}
