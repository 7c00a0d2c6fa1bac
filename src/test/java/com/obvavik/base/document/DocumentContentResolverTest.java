package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.springframework.util.FileSystemUtils;

class DocumentContentResolverTest {

  @Test
  void resolvesPSMLContent(@TempDir Path dir) throws Exception {
    try (Database db = Database.open()) {
      URI uri = storePSML(dir, db, "docs.example", "acme-docs", "a.psml", "<document type=\"manual\" level=\"portable\">"
          + "<documentinfo><uri title=\"Guide\"><displaytitle>Guide</displaytitle></uri></documentinfo>"
          + "<section id=\"title\"><fragment id=\"1\"><heading level=\"1\">Guide</heading></fragment></section>"
          + "<section id=\"content\"><fragment id=\"2\"><heading level=\"2\" numbered=\"true\">Part</heading>"
          + "<para>Text</para></fragment></section></document>");

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), "acme-docs");
      resolver.setPSMLFormat(true);
      String psml = new String(resolver.getContent(db).readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(psml.startsWith("<document id=\"" + uri.getId() + "\" schemaversion=\"0.12\" version=\"current\" level=\"portable\">"
          + "<documentinfo><uri id=\"" + uri.getId() + "\""), psml);
      assertTrue(psml.endsWith("<fragmentinfo/><metadata/><section id=\"title\"><fragment id=\"1\"><heading level=\"1\">Guide</heading>"
          + "</fragment></section><section id=\"content\"><fragment id=\"2\"><heading level=\"2\" numbered=\"true\">Part</heading>"
          + "<para>Text</para></fragment></section></document>"), psml);
      assertEquals(DocumentContentResolver.PSML_MEDIA_TYPE, resolver.getMetadata(db).getMimeType());

      // One fragment only
      DocumentContentResolver fragment = new DocumentContentResolver(uri.getId(), "acme-docs");
      fragment.setPSMLFormat(true);
      fragment.setFragment("2");
      assertEquals("<fragment id=\"2\"><heading level=\"2\" numbered=\"true\">Part</heading><para>Text</para></fragment>",
          new String(fragment.getContent(db).readAllBytes(), StandardCharsets.UTF_8));

      // An unknown group, a document whose file is gone
      assertThrows(URIException.class, () -> new DocumentContentResolver(uri.getId(), "nobody").getContent(db));
      Files.delete(dir.resolve("ps/acme/docs/a.psml"));
      DocumentContentResolver gone = new DocumentContentResolver(uri.getId(), "acme-docs");
      gone.setFragment("1");
      URIException ex = assertThrows(URIException.class, () -> gone.getContent(db));
      assertTrue(ex.getMessage().startsWith("URIFetcher Status: NOT_FOUND"), ex.getMessage());
    }
  }

  @Test
  void comparesVersionWithCurrentContent(@TempDir Path dir) throws Exception {
    try (Database db = Database.open()) {
      URI uri = storePSML(dir, db, "compare.example", "acme-compare", "b.psml", "<document type=\"manual\" level=\"portable\">"
          + "<documentinfo><uri title=\"Notes\"><displaytitle>Notes</displaytitle></uri></documentinfo>"
          + "<section id=\"content\"><fragment id=\"2\"><para>red small car</para></fragment></section></document>");
      Group group = DatabaseQuery.getGroupByName(db, "acme-compare");
      Member ann = Member.create(db);
      ann.setUsername("compare-ann");
      ann = ann.insert(db);

      // Version 1.0 is released, then fragment 2 is edited
      long now = System.currentTimeMillis();
      XLink v1 = XLinkRule.createVersionXLink(db, uri, "1.0", null, ann, new Date(now - 60_000), null, "first", group,
          Notify.SILENT, false, false);
      XLinkRule.createEditXLink(uri, "2", "Edit", "Documentation-Edit", null, false, group, null, null,
          "<fragment id=\"2\"><para>red big car</para></fragment>", DocumentContentResolver.PSML_MEDIA_TYPE, new Date(now), ann, db);

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), "acme-compare");
      resolver.setCompareId(v1.getId(), true);
      String psml = new String(resolver.getContent(db).readAllBytes(), StandardCharsets.UTF_8);
      // The old version is named, the changed fragment carries its old content and the word-level
      // difference, and the document body is the current content
      assertTrue(psml.contains("<compareto version=\"1.0\" date=\""), psml);
      assertTrue(psml.contains("<structure><section-ref id=\"content\"><fragment-ref id=\"2\"/></section-ref></structure>"), psml);
      assertTrue(psml.contains("<compare><content><fragment id=\"2\"><para>red small car</para></fragment></content><diff"), psml);
      assertTrue(psml.contains("<fragment id=\"2\"><para>red <dfx:del>small </dfx:del><dfx:ins>big </dfx:ins>car</para></fragment></diff></compare>"), psml);
      assertTrue(psml.endsWith("</fragmentinfo><section id=\"content\"><fragment id=\"2\"><para>red big car</para></fragment></section></document>"), psml);

      // A version id the document does not have
      DocumentContentResolver unknown = new DocumentContentResolver(uri.getId(), "acme-compare");
      unknown.setCompareId(999_999L, true);
      URIException ex = assertThrows(URIException.class, () -> unknown.getContent(db));
      assertEquals("Not a valid version id 999999", ex.getMessage());
    }
  }

  @Test
  void comparisonKeepsEveryDeletedLeadingFragment(@TempDir Path dir) throws Exception {
    try (Database db = Database.open()) {
      URI uri = storePSML(dir, db, "deleted.example", "acme-deleted", "c.psml", "<document level=\"portable\"><section id=\"s\">"
          + "<fragment id=\"1\"/><fragment id=\"2\"/><fragment id=\"3\"/></section></document>");
      PSMLCompareHandler handler = new PSMLCompareHandler(uri, DatabaseQuery.getGroupByName(db, "acme-deleted").getId(), false, db);
      String old = new String(new DocumentContentResolver(uri.getId(), "acme-deleted").getContent(db).readAllBytes(), StandardCharsets.UTF_8);
      handler.parseOldContent(new ByteArrayInputStream(old.getBytes(StandardCharsets.UTF_8)), 0L);
      XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
      handler.parseNewContent(new ByteArrayInputStream(old.replaceAll("<fragment id=\"[12]\"/>", "").getBytes(StandardCharsets.UTF_8)), null, psml);
      assertTrue(psml.toString().contains("<fragment id=\"1\" deleted=\"true\"/><fragment id=\"2\" deleted=\"true\"/><fragment id=\"3\""), psml.toString());
    }
  }

  /** A PSML file under the context folder (a copy of the shipped web app), stored as the URI of a group on a host of its own. */
  private static URI storePSML(Path dir, Database db, String hostName, String groupName, String file, String psml) throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), dir); // the shipped web app
    Settings.setup(dir.toFile());
    Files.writeString(Files.createDirectories(dir.resolve("ps/acme/docs")).resolve(file), psml);
    Host host = Host.create(db);
    host.setName(hostName);
    host.insert(db);
    Group group = Group.create(db);
    group.setName(groupName);
    group.insert(db);
    URI uri = URI.create(db);
    uri.setScheme("https");
    uri.setHost(host);
    uri.setPort(443);
    uri.setPath("/ps/acme/docs/" + file);
    uri.setType(DocumentContentResolver.PSML_MEDIA_TYPE);
    uri.setExternal(false);
    uri.insert(db);
    GroupForURI gfu = GroupForURI.create(db);
    gfu.setGroup(group);
    gfu.setURI(uri);
    gfu.insert(db);
    return uri;
  }
}
