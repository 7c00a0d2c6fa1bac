/*
 * Deletes a member's persistent OAuth tokens after a password change, choosing which to delete
 * from the change reason and whether the account is an API account.
 */
package com.obvavik.base.security;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

/**
 * Utility class holding methods related to password changes and resets.
 */
public final class PasswordChange {

  public enum Reason {
    BY_MEMBER, RESET, BY_ADMIN;
  }

  private PasswordChange() {
  }

  /**
   * Revoke tokens for given user as a result of a password change.
   *
   * <p>Refresh tokens are not revoked if the user changed their own password or if the user is an API account.</p>
   *
   * @param db        the database
   * @param member    the member whose password changed
   * @param reason    describes the purpose of the password change
   * @return number of tokens that were deleted
   *
   * @throws DatabaseException If anything goes wrong
   */
  public static int revokeTokens(Database db, Member member, Reason reason) throws DatabaseException {
    // Client-bound tokens are kept when members change their own password or when SecurityUtils
    // reports the username as an API account.
    boolean includeRefreshTokens =
        reason != Reason.BY_MEMBER && !SecurityUtils.checkApiAccount(member.getUsername());
    int count = 0;
    // Each matching token is deleted as it is found, and the count of deletions is returned.
    for (PersistentToken token : OAuthQuery.listPersistentTokensByMemberID(db, member.getId())) {
      if (isRevoked(token, includeRefreshTokens)) {
        token.delete(db);
        count++;
      }
    }
    return count;
  }

  private static boolean isRevoked(PersistentToken token, boolean includeRefreshTokens) {
    // A token bound to a client is deleted only when client tokens are included; other tokens only
    // when they carry one of the three listed purposes.
    if (token.getClient() != null) return includeRefreshTokens;
    return token.hasPurpose(PersistentToken.Purpose.REMEMBER_ME) ||
      token.hasPurpose(PersistentToken.Purpose.RESET_PASSWORD) ||
        token.hasPurpose(PersistentToken.Purpose.CHANGE_EMAIL);
  }

}
