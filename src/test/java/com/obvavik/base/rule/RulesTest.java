package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversalPrinter.MembershipFormatOption;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.xml.CommentXMLPrinter;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

class RulesTest {

  private static Group group(Database db, String name) {
    Group group = Group.create(db);
    group.setName(name);
    return group.insert(db);
  }

  @Test
  void uriInGroupFolder(@TempDir Path app) throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), app); // the shipped web app
    GlobalSettings.setup(app.resolve("WEB-INF/config/global.properties").toFile());
    Settings.setup(app.toFile());
    Files.createDirectories(app.resolve("ps/rules/docs"));
    Files.writeString(app.resolve("ps/rules/docs/a b.psml"), "<document/>");
    try (Database db = Database.open()) {
      Host host = Host.create(db);
      host.setName("rules.example");
      host.insert(db);
      group(db, "rules");
      Group docs = group(db, "rules-docs");
      GroupURI guri = GroupURI.create(db);
      guri.setScheme("https");
      guri.setHost(host);
      guri.setPort(443);
      guri.setPath("/ps/rules/docs/*");
      guri = guri.insert(db);
      GroupURIForGroup link = GroupURIForGroup.create(db);
      link.setGroup(docs);
      link.setGroupURI(guri);
      link.insert(db);

      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "rules.example", 443,
          "/ps/rules/docs/a%20b.psml", "standard-report", null, null, null, false);
      assertEquals("rules-docs", URIRule.getDefaultGroupForURI(uri).getName());
      assertTrue(URIRule.belongsToGroup(db, uri.getId(), "rules-docs"));
      assertFalse(URIRule.belongsToGroup(db, uri.getId(), "rules"));
      assertEquals("report", URIRule.getStyleConfig(uri));
      assertArrayEquals(new String[] { "a b", ".psml" }, URIRule.getFilename(uri));
      // The size is read from the file at the decoded path
      assertEquals(11L, uri.getSize());
      // Site templates: the owner's format folder first, then the default one; none is an error
      Path templates = Files.createDirectories(app.resolve("WEB-INF/template/acme/format-report"));
      Files.writeString(templates.resolve("page.xsl"), "<x/>");
      Files.createDirectories(app.resolve("WEB-INF/template/default"));
      Files.writeString(app.resolve("WEB-INF/template/default/page.xsl"), "<x/>");
      PrintWriter out = new PrintWriter(new StringWriter());
      assertEquals(templates.resolve("page.xsl").toString(), new SiteXTemplateLoader(out, "acme", "report").getTemplatePath("page.xsl"));
      assertTrue(new SiteXTemplateLoader(out, "other", "report").getTemplatePath("page.xsl").endsWith("default" + File.separator + "page.xsl"));
      assertThrows(XTemplateException.class, () -> new SiteXTemplateLoader(out, "acme", "report").getTemplatePath("none.xsl"));
      // The internal fetcher reads the URI's file
      try (InternalURIFetcher fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null)) {
        fetcher.getDocument();
        assertEquals(URIFetcherStatus.SUCCESS, fetcher.getStatus());
        assertEquals(11L, fetcher.getContentLength());
      }
      // Outside the folder, or on an unknown host, there is no group
      URI other = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "rules.example", 443,
          "/ps/rules/x.psml", null, null, null, null, false);
      assertNull(URIRule.getDefaultGroupForURI(other));
      assertNull(URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "nowhere.example", 443,
          "/ps/rules/docs/b.psml", null, null, null, null, false));
    }
  }

  @Test
  void membershipThroughSubgroup() throws Exception {
    try (Database db = Database.open()) {
      Group parent = group(db, "rules-parent");
      Group child = group(db, "rules-child");
      GroupForGroup sub = GroupForGroup.create(db);
      sub.setMemberGroup(child);
      parent.addMemberGroups(sub);
      Member ann = Member.create(db);
      ann.setUsername("rules-ann");
      ann = ann.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(ann);
      mfg.setEditorFlags("e");
      child.addMembersForGroup(mfg);

      Collection<Membership> memberships = MemberForGroupRule.getMemberMemberships(List.of(mfg), true, db);
      assertEquals(2, memberships.size());
      Membership inherited = MemberForGroupRule.getMembership(parent, ann, true, false, db);
      assertTrue(inherited.isSubGroupMember());
      assertEquals(Role.MANAGER, inherited.getRole());
      assertNull(MemberForGroupRule.getMembership(parent, ann, false, false, db));
      // A deleted membership counts only when asked for
      mfg.setStatus(MemberForGroupStatus.DELETED);
      assertNull(MemberForGroupRule.getMembership(child, ann, true, false, db));
      assertNotNull(MemberForGroupRule.getMembership(child, ann, true, true, db));
    }
  }

  @Test
  void changesReachListenersAndGroupState() throws Exception {
    List<String> events = new ArrayList<>();
    ChangesListener listener = new ChangesListener() {
      @Override
      public void createURI(Database db, String batch, URI uri, Collection<Group> groups) {
        events.add("create " + uri.getPath());
      }
      @Override
      public void deleteDocument(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
        events.add("document " + path);
      }
      @Override
      public void deleteFolder(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
        events.add("folder " + path);
      }
    };
    ChangesManager.registerListener(listener);
    try (Database db = Database.open()) {
      Host host = Host.create(db);
      host.setName("changes.example");
      host.insert(db);
      URI folder = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, "b1", "https", "changes.example", 443,
          "/ps/c", null, null, null, "folder", true);
      URI doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, "b1", "https", "changes.example", 443,
          "/ps/c/d.psml", null, null, null, null, true);
      URIRule.deleteURI(db, doc);
      URIRule.deleteURI(db, folder);
      assertEquals(List.of("create /ps/c", "create /ps/c/d.psml", "document /ps/c/d.psml", "folder /ps/c"), events);

      Group group = group(db, "rules-state");
      Date modified = new Date(1_700_000_000_000L);
      GroupStateManager.singleton().setCommentsModified(group, modified);
      assertEquals(modified, GroupStateManager.singleton().getCommentsModified(db, group));
    } finally {
      ChangesManager.deregisterListener(listener);
    }
  }

  @Test
  void workflowsAndVersionsOfURI() throws Exception {
    try (Database db = Database.open()) {
      Host host = Host.create(db);
      host.setName("xlinks.example");
      host.insert(db);
      Group group = group(db, "rules-xlinks");
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "xlinks.example", 443,
          "/ps/x/doc.psml", null, null, null, null, false);
      GroupForURI gfu = GroupForURI.create(db);
      gfu.setGroup(group);
      gfu.setURI(uri);
      gfu.insert(db);
      Member ann = Member.create(db);
      ann.setUsername("xlinks-ann");
      ann = ann.insert(db);
      assertThrows(IllegalArgumentException.class, () -> XLinkRule.createWorkflowXLink(db, uri, null, new Date(), null, null,
          null, null, null, null, "no status", group, false));
      XLinkRule.createWorkflowXLink(db, uri, ann, new Date(), "Draft", "High", null, null, null, null, "first", group, false);
      XLink second = XLinkRule.createWorkflowXLink(db, uri, ann, new Date(), null, null, null, null, null, null, "second", group, false);
      // A workflow without status or priority takes those of the last one
      assertEquals("Draft", second.getStatus());
      assertEquals("High", second.getPriority());
      assertEquals(2, URIRule.getWorkflowsForURI(db, uri, "rules-xlinks").size());

      XLink v1 = XLinkRule.createVersionXLink(db, uri, "1.0", null, ann, new Date(), null, "v1", group, Notify.SILENT, false, false);
      XLinkRule.createVersionXLink(db, uri, "2.0", null, ann, new Date(), null, "v2", group, Notify.SILENT, false, false);
      assertEquals(v1.getId(), XLinkRule.getValidRelease(db, uri, group, null, "1.5"));
      assertEquals(-1L, XLinkRule.getValidRelease(db, uri, group, 999_999L, null));
      // The workflow and its URI print as XML
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      CommentXMLPrinter.toXML(second, xml);
      URIXMLPrinter.toXML(uri, xml);
      assertTrue(xml.toString().contains("contentrole=\"Workflow\"") && xml.toString().contains("status=\"Draft\""), xml.toString());
      assertTrue(xml.toString().contains("<uri id=\"" + uri.getId() + "\""), xml.toString());
    }
  }

  @Test
  void memberDetailsFields(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    Path forms = Files.createDirectories(app.resolve("WEB-INF/config/member-details"));
    Files.writeString(forms.resolve("survey.xml"), "<member-details>"
        + "<field position=\"1\" name=\"company\" title=\"Company\" editable=\"true\" visibility=\"group\"/>"
        + "<field position=\"2\" name=\"phone\" editable=\"true\" visibility=\"Member\"/>"
        + "<field position=\"3\" name=\"notes\" visibility=\"manager\"/>"
        + "<field position=\"4\" name=\"bad name\" visibility=\"member\"/>"
        + "<field position=\"16\" name=\"late\" visibility=\"member\"/></member-details>");
    Files.writeString(forms.resolve("short.properties"), "listed=1\nhidden=1\n");
    try (Database db = Database.open()) {
      Group group = group(db, "rules-details");
      group.setDetailsForm("survey");
      Member ann = Member.create(db);
      ann.setUsername("details-ann");
      ann = ann.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(ann);
      mfg.setListed(false);
      mfg.setNotification("Weekly");
      group.addMembersForGroup(mfg);
      MemberGroupDetails details = MemberGroupDetails.create(db);
      for (int i = 1; i <= 3; i++) details.setField(i, "v" + i);
      mfg.setMemberGroupDetails(details);

      MemberDetailsConfig config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      StringWriter w = new StringWriter();
      UniversalPrinter printer = UniversalPrinter.newWriter(w, OutputType.XML);
      printer.writeMembership(new Membership(mfg), MembershipFormatOption.GROUP_ONLY, config, MemberDetailsConfig.Visibility.MEMBER, db);
      printer.flush();
      // A member sees the group and member fields, not the manager's; a bad name falls back to fieldN,
      // a position past 15 is dropped
      assertTrue(w.toString().contains("<details><field position=\"1\" name=\"company\" editable=\"true\" title=\"Company\">v1</field>"
          + "<field position=\"2\" name=\"phone\" editable=\"true\">v2</field><field position=\"4\" name=\"field4\" editable=\"false\"/></details>"), w.toString());
      // A properties form counts its fields: listed ones first, hidden ones last
      group.setDetailsForm("short");
      config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      assertTrue(config.isEditable(1) && config.isVisibleTo(1, MemberDetailsConfig.Visibility.GROUP));
      assertFalse(config.isVisibleTo(2, MemberDetailsConfig.Visibility.MEMBER) || config.isDefined(3));
      group.setDetailsForm("none");
      assertThrows(FoundationException.class, () -> MemberGroupDetailsRule.getMemberDetailsConfig(group));
    }
  }

  @Test
  void locatorsAndHosts(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    try (Database db = Database.open()) {
      // Host names are kept in lower case, once each; an alias resolves to its host
      Host host = HostRule.createHost(db, "Locators.Example", false);
      assertEquals("locators.example", host.getName());
      assertThrows(DatabaseException.class, () -> HostRule.createHost(db, "locators.EXAMPLE", true));
      HostAlias alias = HostAlias.create(db);
      alias.setName("www.locators.example");
      host.addHostAliases(alias);
      assertEquals("locators.example", HostRule.resolveAlias(db, "WWW.Locators.Example."));
      assertEquals(host, HostRule.resolveHost(db, "www.locators.example"));
      assertEquals("other.example", HostRule.resolveAlias(db, "Other.Example"));
      assertNull(HostRule.resolveHost(db, "other.example"));

      // A cross reference puts a locator on each document's fragment
      Group group = group(db, "rules-locators");
      URI source = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "locators.example", 443,
          "/ps/l/a.psml", null, null, null, null, false);
      URI target = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "locators.example", 443,
          "/ps/l/b.psml", null, null, null, null, false);
      XLink xref = XLinkRule.createXRefXLink(group, "XRef", "To B", null, null, "see", false, null, null,
          source, "Intro", target, "part-2", null, true, db);
      Locator sloc = LocatorRule.getLocatorByXLink(xref);
      assertEquals("Intro", sloc.getFragment());
      assertEquals("page-link", sloc.getBehavior());
      assertEquals(sloc, LocatorRule.getLocatorByURIFragment(db, source, "Intro"));
      // The same fragment in another case is refused, and the new cross reference is not kept
      assertThrows(DatabaseException.class, () -> XLinkRule.createXRefXLink(group, "XRef", "Again", null, null, "see", false,
          null, null, source, "intro", target, "part-2", null, true, db));
      assertEquals(1, source.getLocatorsCol().size());
      assertFalse(Database.all(XLink.class).anyMatch(x -> "Again".equals(x.getContentTitle())));
      // Deleting the document deletes its locators and their links
      URIRule.deleteURI(db, source);
      assertNull(Database.byId(XLink.class, xref.getId()));
    }
  }

  @Test
  void memberPersonalGroupUnderTheSite(@TempDir Path app) throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), app); // the shipped web app
    GlobalSettings.setup(app.resolve("WEB-INF/config/global.properties").toFile());
    Settings.setup(app.toFile());
    try (Database db = Database.open()) {
      Member member = Member.create(db);
      member.setUsername("rules-home");
      member = member.insert(db);
      Group project = GroupRule.getMemberProject(db);
      GroupURI folder = GroupURIRule.getDefaultGroupURI(project);
      assertEquals("http://localhost:8080/ps/member/%", folder.getScheme() + "://" + folder.getHost().getName() + ":" + folder.getPort() + folder.getPath());
      Group home = GroupRule.createMemberPersonalGroup(db, member, project);
      List<String> paths = new ArrayList<>();
      home.getGroupURIs().forEachRemaining(g -> paths.add(g.getPath()));
      assertEquals(List.of("/ps/servlet/com.obvavik.general/" + home.getId() + "/*", "/ps/member/" + member.getId() + "/home/*"), paths);
      assertTrue(GroupURIRule.isGeneralGroupURI(home.getGroupURIs().next(), home));
      // The same member again keeps the group; an unknown member has none
      assertEquals(home, GroupRule.createMemberPersonalGroup(db, member, project));
      assertNull(GroupRule.getMemberPersonalGroup(db, Member.create(db)));
    }
  }

  @Test
  void externalURIPresentedAsContent(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    try (Database db = Database.open()) {
      group(db, "rules-fetch");
      HostRule.createHost(db, "ext.example", true);
      HostRule.createHost(db, "int.example", false);
      URI ext = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "ext.example", 443,
          "/a/page.html", null, null, null, null, false);
      DocumentContentResolver resolver = new DocumentContentResolver(ext.getId(), "rules-fetch");
      // The external URI is not fetched: its content is the URI itself, as text/url
      String content = new String(resolver.getContent(db).readAllBytes(), StandardCharsets.US_ASCII);
      assertEquals(URIRule.getURIString(ext), content);
      assertEquals("text/url", resolver.getMetadata(db).getMimeType());
      assertEquals(content.length(), resolver.getMetadata(db).getSize());
      // An internal URI without its file is not found, and the status is reported
      URI missing = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "int.example", 443,
          "/ps/none.psml", null, null, null, null, false);
      URIException ex = assertThrows(URIException.class, () -> new DocumentContentResolver(missing.getId(), "rules-fetch").getMetadata(db));
      assertTrue(ex.getMessage().contains("NOT_FOUND"), ex.getMessage());
    }
  }

  @Test
  void copiedXLinkKeepsTheRoleOfItsContent() throws Exception {
    try (Database db = Database.open()) {
      Content content = Content.create(db);
      content.setRole("summary");
      content.setLabel("draft");
      XLink comment = XLink.create(db);
      comment.addContents(content);
      assertEquals("summary", XLinkRule.copyXLink(db, comment).getContents().next().getRole());
    }
  }

  @Test
  void titleFromContent() {
    assertEquals("First line", ContentRule.getTitleFromContent("  First line\nsecond line"));
    String long_text = "x".repeat(50);
    assertEquals(40, ContentRule.getTitleFromContent(long_text).length());
    // a reply keeps its prefix beside the forty characters
    assertEquals("Re: " + "x".repeat(40), ContentRule.getTitleFromContent("Re: " + long_text));
    assertEquals("", ContentRule.getTitleFromContent(null));
  }
}
