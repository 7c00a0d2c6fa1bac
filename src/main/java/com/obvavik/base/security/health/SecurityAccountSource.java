/*
 * Where the security health checks find the accounts they review: the active administrators and
 * the OAuth clients. DatabaseSecurityAccountSource reads them from the database; the checks only
 * see this interface.
 */
package com.obvavik.base.security.health;

import com.obvavik.db.DatabaseException;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The source of the accounts reviewed by the security health checks.
 */
public interface SecurityAccountSource {

  /**
   * @return The administrators who can sign in, with the types of their verified authenticators.
   *
   * @throws DatabaseException If the accounts cannot be read
   */
  List<AdminAccount> listActiveAdministrators() throws DatabaseException;

  /**
   * @return Every OAuth client, with what the checks need to know of it and of its owner.
   *
   * @throws DatabaseException If the clients cannot be read
   */
  List<OAuthClientInfo> listOAuthClients() throws DatabaseException;

  /**
   * An OAuth client as seen by the security checks.
   *
   * @param identifier         the client identifier
   * @param name               the name of the client, or its identifier when it has none
   * @param grantType          the grant type of the client
   * @param confidential       whether the client keeps a secret
   * @param requiresConsent    whether users must consent to the access
   * @param scopes             the scopes the client may ask for
   * @param accessTokenMaxAge  the lifetime of its access tokens, in seconds
   * @param refreshTokenMaxAge the lifetime of its refresh tokens, in seconds
   * @param redirectURI        the redirect URI, if any
   * @param owner              the username of the member owning the client
   * @param ownerIsAdmin       whether the owner is an active administrator
   * @param ownerCanSignIn     whether the owner can still sign in
   * @param lastToken          when a token was last issued to the client, or null if never
   */
  record OAuthClientInfo(String identifier, String name, String grantType, boolean confidential,
                         boolean requiresConsent, Set<String> scopes, long accessTokenMaxAge,
                         long refreshTokenMaxAge, @Nullable String redirectURI, String owner,
                         boolean ownerIsAdmin, boolean ownerCanSignIn, @Nullable Instant lastToken) {
  }

}
