package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

class PermissionsTest {

  @Test
  void memberViewsOwnGroupOnly() throws Exception {
    try (Database db = Database.open()) {
      Group acme = Group.create(db);
      acme.setName("acme");
      acme = acme.insert(db);
      Member ann = Member.create(db);
      ann.setUsername("ann");
      ann = ann.insert(db);
      UserDetails.Builder member = new UserDetails.Builder();
      member.setFlags("acme", "");
      UserDetails.Builder stranger = new UserDetails.Builder();
      stranger.setFlags("other", "");
      assertTrue(PermissionManager.check(ann.getId(), member.build(), db, new Permissions(), new ViewGroupCheck(acme)));
      assertFalse(PermissionManager.check(ann.getId(), stranger.build(), db, new Permissions(), new ViewGroupCheck(acme)));
    }
  }

  @Test
  void licenceCheckRefusesWithoutKey() throws Exception {
    assertFalse(AdminRule.checkAllowed("localhost"));
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setServerName("localhost");
    try (Database db = Database.open()) {
      assertFalse(PermissionManager.check(req, db, new Permissions(), new AdminSystemCheck(req)));
    }
  }

  @Test
  void accessDeniedPage() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setParameter("xformat", "xml");
    MockHttpServletResponse res = new MockHttpServletResponse();
    Permissions perm = new Permissions();
    perm.setRequest(req);
    perm.setResponse(res);
    perm.displayAccessDenied(null, "/register");
    assertEquals(403, res.getStatus());
    assertTrue(res.getContentAsString().contains("<status>access-denied</status>"), res.getContentAsString());
    assertTrue(res.getContentAsString().contains("<link>/register</link>"));
  }
}
