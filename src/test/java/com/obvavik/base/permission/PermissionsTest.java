package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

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
      assertTrue(check(db, ann, details("acme", ""), new ViewGroupCheck(acme)));
      assertFalse(check(db, ann, details("other", ""), new ViewGroupCheck(acme)));
    }
  }

  @Test
  void rolesDecideDocumentAndMemberAccess() throws Exception {
    try (Database db = Database.open()) {
      Group docs = Group.create(db);
      docs.setName("docs-grp");
      docs = docs.insert(db);
      Member mia = Member.create(db), max = Member.create(db);
      mia.setUsername("mia");
      mia = mia.insert(db);
      max.setUsername("max");
      max = max.insert(db);
      UserDetails manager = details("docs-grp", "e"), reader = details("docs-grp", ""), admin = details("admin", "");
      assertTrue(check(db, mia, manager, new EditURICheck(docs)));
      assertFalse(check(db, mia, reader, new EditURICheck(docs)));
      // deleting documents stays off unless the site template enables it
      assertFalse(check(db, mia, manager, new DeleteURICheck(docs, null)));
      assertTrue(check(db, mia, reader, new ViewMemberCheck(mia)));
      assertFalse(check(db, mia, reader, new ViewMemberCheck(max)));
      assertTrue(check(db, mia, admin, new ViewMemberCheck(max)));
    }
  }

  @Test
  void contributorEditsWhereReaderMayNot() throws Exception {
    try (Database db = Database.open()) {
      Group team = Group.create(db);
      team.setName("team-grp");
      team = team.insert(db);
      Member cora = member(db, team, "cora", ""), rex = member(db, team, "rex", "r");
      UserDetails contributor = SecurityUtils.login(db, "cora", new MockHttpServletRequest(), true);
      UserDetails reader = SecurityUtils.login(db, "rex", new MockHttpServletRequest(), true);
      assertTrue(check(db, cora, contributor, new EditURICheck(team)));
      assertTrue(check(db, cora, contributor, new AddEditXLinksCheck(team, null)));
      assertFalse(check(db, rex, reader, new EditURICheck(team)));
      Group unknown = Group.create(db);
      unknown.setName("no-such-grp");
      assertFalse(check(db, cora, contributor, new EditURICheck(unknown)));
    }
  }

  @Test
  void managerOfAnotherGroupOnlyContributesToSharedDocument() throws Exception {
    try (Database db = Database.open()) {
      Host host = Host.create(db);
      host.setName("shared.example");
      host.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setScheme("https");
      folder.setHost(host);
      folder.setPort(443);
      folder.setPath("/ps/shared/*");
      folder = folder.insert(db);
      URI doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "shared.example", 443,
          "/ps/shared/doc.psml", null, null, null, null, false);
      UserDetails.Builder details = new UserDetails.Builder();
      details.setFlags("writers", "c");
      details.setFlags("editors", "ec");
      for (String name : new String[] { "writers", "editors" }) {
        Group group = Group.create(db);
        group.setName(name);
        GroupURIForGroup link = GroupURIForGroup.create(db);
        link.setGroup(group.insert(db));
        link.setGroupURI(folder);
        link.insert(db);
        GroupForURI gfu = GroupForURI.create(db);
        gfu.setGroup(group);
        gfu.setURI(doc);
        gfu.insert(db);
      }
      Group writers = DatabaseQuery.getGroupByName(db, "writers"), editors = DatabaseQuery.getGroupByName(db, "editors");
      Long kim = member(db, writers, "kim", "").getId();
      Permissions perm = new Permissions();
      assertTrue(PermissionManager.check(kim, details.build(), db, perm, new EditURICheck(writers, doc)));
      assertFalse(perm.getEditAllXLinks());
      assertTrue(PermissionManager.check(kim, details.build(), db, perm, new EditURICheck(editors, doc)));
      assertTrue(perm.getEditAllXLinks());
    }
  }

  @Test
  void authorOnlyCommentOfExternalUserIsTheirsAlone() throws Exception {
    try (Database db = Database.open()) {
      XLink comment = XLink.create(db);
      comment.setAuthorOnly(true);
      comment.setExternalUserId("ext-1");
      Permissions perm = new Permissions();
      assertFalse(new ViewXLinkCheck(comment).hasAccess(db, perm));
      perm.externalUserId = "ext-1";
      assertTrue(new ViewXLinkCheck(comment).hasAccess(db, perm));
    }
  }

  private static Member member(Database db, Group group, String username, String editorFlags) throws Exception {
    Member member = Member.create(db);
    member.setUsername(username);
    member.setActivated(new Date());
    member = member.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setEditorFlags(editorFlags);
    group.addMembersForGroup(mfg);
    return member;
  }

  private static UserDetails details(String group, String flags) {
    UserDetails.Builder details = new UserDetails.Builder();
    details.setFlags(group, flags);
    return details.build();
  }

  private static boolean check(Database db, Member member, UserDetails details, PermissionCheck check) {
    return PermissionManager.check(member.getId(), details, db, new Permissions(), check);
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

  @Test
  void refusedRequestGetsHtmlPage(@TempDir Path app) throws Exception {
    // the shipped templates, in a web app folder that takes the key store and caches
    Files.createSymbolicLink(Files.createDirectories(app.resolve("WEB-INF")).resolve("template"),
        Path.of("src/main/webapp/WEB-INF/template").toAbsolutePath());
    Settings.setup(app.toFile());
    try (Database db = Database.open()) {
      Group team = Group.create(db);
      team.setName("page-grp");
      team = team.insert(db);
      member(db, team, "ray", "r");
      MockHttpServletRequest req = new MockHttpServletRequest();
      SecurityUtils.login(db, "ray", req, true);
      MockHttpServletResponse res = new MockHttpServletResponse();
      assertFalse(PermissionManager.check(req, res, db, CustomFactory.getPermissions(), new EditURICheck(team)));
      assertEquals(403, res.getStatus());
      assertTrue(res.getContentAsString().contains("<h1>Access denied</h1>"), res.getContentAsString());
    }
  }

  @Test
  void userLoadedFromAccessToken(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    try (Database db = Database.open()) {
      Member tia = Member.create(db);
      tia.setUsername("tia");
      tia = tia.insert(db);
      Member una = Member.create(db);
      una.setUsername("una");
      una.setSubmitPref("u");
      una = una.insert(db);
      String token = AccessTokenManager.singleton().issue("client-p", tia.getId(), "openid", 3600).token();
      Permissions perm = permissions(db, token);
      assertEquals(Permissions.Status.SUCCESS, perm.getStatus());
      assertEquals(tia.getId(), perm.getMemberId());
      assertTrue(perm.isLoggedIn() && perm.getUserDetails() != null);
      // a member not activated, or a revoked token, gives no user
      assertNull(permissions(db, AccessTokenManager.singleton().issue("client-p", una.getId(), "openid", 3600).token()).getMemberId());
      AccessTokenManager.singleton().revoke(token);
      assertNull(permissions(db, token).getMemberId());
    } finally {
      CacheProvider.shutdown();
    }
  }

  private static Permissions permissions(Database db, String token) throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.addHeader("Authorization", "Bearer " + token);
    Permissions perm = new Permissions();
    perm.setRequest(req);
    perm.loadPermissions(db);
    return perm;
  }
}
