package com.obvavik.base.security;

/**
 * Exception thrown when an attempt is made to log into an account that has been locked due too many failed
 * login attempts.
 */
public final class LockedAccountException extends Exception {

  private static final long serialVersionUID = -468311538149743353L;

  /**
   * The username of the account being locked.
   */
  private final String username;

  /**
   * Creates a <code>LockedAccountException</code> with the specified username.
   *
   * @param name The username for this exception
   */
  LockedAccountException(String name) {
    // Package-private, so only classes in this package can throw it.
    super();
    this.username = name;
  }

  /**
   * Returns the name exactly as given to the constructor, which may be null.
   */
  public final String getLockedUsername() {
    return this.username;
  }

}
