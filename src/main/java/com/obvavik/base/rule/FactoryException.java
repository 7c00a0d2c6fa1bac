package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the custom factory cannot make an object.
 */
public final class FactoryException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  public FactoryException(String message, Exception cause) {
    super(message, cause);
  }
}
