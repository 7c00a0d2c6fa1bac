/*
 * Builds an administrator group whose five members differ in disabled state, membership status and
 * authenticator. It then runs two security health checks on accounts read through
 * DatabaseSecurityAccountSource. MFACoverageCheck is expected to count active administrators
 * without a verified authenticator. OAuthClientsCheck is expected to warn about a client whose
 * owner cannot sign in and which has no recent token.
 */
package com.obvavik.base.security.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.oauth.Client;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseAccountsTest {

  @Test
  void administratorsAndClients() throws Exception {
    try (Database db = Database.open()) {
      Group admin = DatabaseQuery.getAdminGroup(db);
      // username, submit preferences ('d' disabled), membership status, verified authenticator
      for (String[] m : new String[][] {{"al", "", "NORMAL", ""}, {"bo", "", "NORMAL", "false"}, {"zoe", "", "NORMAL", "true"},
          {"gone", "d", "NORMAL", "true"}, {"left", "", "DELETED", ""}}) {
        Member member = Member.create(db);
        member.setUsername(m[0]);
        member.setSubmitPref(m[1]);
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(member);
        mfg.setStatus(MemberForGroupStatus.valueOf(m[2]));
        admin.addMembersForGroup(mfg);
        // An empty fourth field means the member gets no authenticator row at all.
        if (!m[3].isEmpty()) {
          Authenticator totp = Authenticator.create(db);
          totp.setType("totp");
          totp.setMember(member);
          totp.setVerified(Boolean.valueOf(m[3]));
          totp.insert(db);
        }
        // Only the disabled member owns a client, so the owner warning names that member; no token
        // is ever issued for it, which gives the 90-day detail too.
        if (m[0].equals("gone")) {
          Client client = Client.create(db);
          client.setIdentifier("c1");
          client.setMember(member);
          client.insert(db);
        }
      }
      // The group is inserted once, after all its memberships have been attached.
      admin.insert(db);
    }
    SecurityAccountSource accounts = new DatabaseSecurityAccountSource();
    HealthCheck coverage = MFACoverageCheck.fromSource(accounts).execute(HealthLevel.STANDARD);
    assertEquals("2 of 3 active administrators can sign in without multifactor authentication", coverage.message());
    assertEquals(List.of("al", "bo"), coverage.details().stream().map(d -> d.target()).toList());
    // The current instant is the reference time for the 90-day token window.
    HealthCheck clients = new OAuthClientsCheck(accounts, Instant.now()).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, clients.status());
    assertEquals(List.of("Owned by gone who can no longer sign in", "No token issued in the last 90 days"),
        clients.details().stream().map(d -> d.label()).toList());
  }
}
