// Stands in for the maker's library (org.obvavik.diffx), which is not available: written from its callers.
package org.obvavik.diffx;

/** Thrown when two XML documents cannot be compared. */
public class DiffXException extends Exception {

  private static final long serialVersionUID = 1L;

  public DiffXException(String message) {
    super(message);
  }

  public DiffXException(String message, Throwable cause) {
    super(message, cause);
  }
}
