package com.obvavik.base.permission;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the permissions of a user cannot be worked out.
 */
public final class PermissionException extends FoundationException {

  /** Enable serialization. */
  private static final long serialVersionUID = 1L;

  public PermissionException(Exception cause) {
    super(cause);
  }

  public PermissionException(String message) {
    super(message);
  }

  public PermissionException(String message, Exception cause) {
    super(message, cause);
  }
}
