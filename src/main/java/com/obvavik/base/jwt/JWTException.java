package com.obvavik.base.jwt;

/**
 * Thrown when the keys needed to verify a JSON Web Token cannot be obtained.
 */
final class JWTException extends Exception {

  private static final long serialVersionUID = 1L;

  JWTException(String message) {
    super(message);
  }

  JWTException(String message, Throwable cause) {
    super(message, cause);
  }

}
