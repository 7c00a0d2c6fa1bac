package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a password format (an algorithm code or the head of a stored password) is missing,
 * not recognised or invalid.
 */
public final class PasswordFormatException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public PasswordFormatException(String message) {
    super(message);
  }
}
