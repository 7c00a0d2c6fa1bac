/*
 * Builds OpenID claims for one member, choosing them by the granted scope names and reading the
 * member inside a database transaction. If the member query fails, the claim set is returned with
 * whatever was added before the failure, possibly nothing.
 */
package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClaimsProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClaimsProvider.class);

  public JWTClaimSet getClaims(final Database db, final Long memberId, final Set<String> scopes) {
    JWTClaimSet claims = new JWTClaimSet();
    Transaction tr = new Transaction(db);
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      // The profile scope adds four claims; name joins first name and surname with one space, so
      // first name A and surname B give "A B".
      if (scopes.contains("profile")) {
        claims.addClaim("name", member.getFirstName() + ' ' + member.getSurname());
        claims.addClaim("given_name", member.getFirstName());
        claims.addClaim("family_name", member.getSurname());
        claims.addClaim("preferred_username", member.getUsername());
      }
      // Scope names are matched exactly and case-sensitively by Set.contains.
      if (scopes.contains("email")) {
        claims.addClaim("email", member.getEmail());
      }
    } catch (QueryFailedException ex) {
      tr.abort();
    } finally {
      try {
        tr.commit();
      } catch (CommitTransactionException e) {
        LOGGER.error("Unable to provide open ID claims", e);
      }
    }
    return claims;
  }

}
