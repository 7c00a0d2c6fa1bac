/*
 * Reads administrators and OAuth clients from the Bridge database. Each public call opens its own
 * connection and closes it with try-with-resources. Both calls use the same selection of
 * administrators from activeAdministrators. listActiveAdministrators adds the types of each
 * administrator's verified authenticators. listOAuthClients uses the administrator IDs only to
 * flag the clients whose owner is an administrator.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.util.Authenticators;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The {@link SecurityAccountSource} querying the database of the Bridge.
 *
 * <p>A new database connection is opened for every call.</p>
 */
public final class DatabaseSecurityAccountSource implements SecurityAccountSource {

  @Override
  public List<AdminAccount> listActiveAdministrators() throws DatabaseException {
    try (Database db = Database.open()) {
      List<AdminAccount> admins = new ArrayList<>();
      for (Member member : activeAdministrators(db)) {
        // Types are collected into a set, so several authenticators of one type count once; an
        // empty set means the member has no verified authenticator.
        Set<String> types = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId()).stream()
            .map(Authenticator::getType)
            .collect(Collectors.toSet());
        admins.add(new AdminAccount(member.getId().longValue(), member.getUsername(), types));
      }
      return admins;
    }
  }

  @Override
  public List<OAuthClientInfo> listOAuthClients() throws DatabaseException {
    try (Database db = Database.open()) {
      // The IDs are collected once, so each client's owner check is a set lookup on the same
      // connection.
      Set<Long> adminIds = new HashSet<>();
      for (Member member : activeAdministrators(db)) {
        adminIds.add(member.getId());
      }
      List<OAuthClientInfo> clients = new ArrayList<>();
      for (Client client : OAuthQuery.listAllClients(db)) {
        Member owner = client.getMember();
        Date lastToken = client.getDateLastToken();
        String name = client.getName();
        // A client without a name is shown by its identifier, a missing consent flag counts as
        // false, and a client that has no token date gets a null instant.
        clients.add(new OAuthClientInfo(client.getIdentifier(), name != null ? name : client.getIdentifier(),
            client.getGrantType(), client.isConfidential(), Boolean.TRUE.equals(client.getRequiresConsent()),
            client.getScopes(), client.getAccessTokenMaxAge(TimeUnit.SECONDS),
            client.getRefreshTokenMaxAge(TimeUnit.SECONDS), client.getRedirectURI(),
            owner.getUsername(), adminIds.contains(owner.getId()),
            MemberRule.canSignIn(owner), lastToken != null ? lastToken.toInstant() : null));
      }
      return clients;
    }
  }

  /**
   * @param db An open connection to the Bridge database
   *
   * @return The active administrators of the Bridge: the members of the admin group with a
   *         normal membership who can sign in.
   *
   * @throws DatabaseException In case of database error
   */
  private static List<Member> activeAdministrators(Database db) throws DatabaseException {
    Group admin = DatabaseQuery.getAdminGroup(db);
    List<Member> members = new ArrayList<>();
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, admin.getId())) {
      Member member = mfg.getMember();
      // A member is kept only with a normal membership in the admin group and permission to sign
      // in; other statuses are left out of both public lists.
      if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL && MemberRule.canSignIn(member)) {
        members.add(member);
      }
    }
    return members;
  }
}
