// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common;

/** Thrown when something that should never happen happens (e.g. a standard algorithm is missing). */
public class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnforeseenException(Throwable cause) {
    super(cause);
  }

  public UnforeseenException(String message) {
    super(message);
  }
}
