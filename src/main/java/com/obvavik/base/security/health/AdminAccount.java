/*
 * Holds an administrator account and the types of authenticators it has enrolled. An empty type
 * set means the account has no multi-factor authentication.
 */
package com.obvavik.base.security.health;

import java.util.Set;

/// An administrator account, with the types of the authenticators it has enrolled
/// (empty when multi-factor authentication is not set up).
///
/// @param id                  the id of the account
/// @param username            the username of the account
/// @param authenticatorTypes  the types of the enrolled authenticators
///
public record AdminAccount(long id, String username, Set<String> authenticatorTypes) {

  /// Create an administrator account with the types of its enrolled authenticators.
  ///
  /// @param id                  the id of the account
  /// @param username            the username of the account
  /// @param authenticatorTypes  the types of the enrolled authenticators
  ///
  public AdminAccount {
    // Set.copyOf stores an unmodifiable copy, so later changes to the caller's set do not affect
    // the record. It throws NullPointerException when the set or any element is null.
    authenticatorTypes = Set.copyOf(authenticatorTypes);
  }

  /// Indicate whether the account has enrolled at least one authenticator
  /// (multi-factor authentication).
  ///
  /// @return `true` if the account has at least one enrolled authenticator
  ///
  public boolean hasMFA() {
    // Counts any enrolled type as multi-factor, whatever its kind.
    return !this.authenticatorTypes.isEmpty();
  }
}
