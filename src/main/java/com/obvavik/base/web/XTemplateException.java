package com.obvavik.base.web;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a template cannot be found or applied.
 */
public final class XTemplateException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  public XTemplateException(String message) {
    super(message);
  }

  public XTemplateException(String message, Exception cause) {
    super(message, cause);
  }
}
