package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

class PublicationManagerTest {

  private static final String PSML = "application/vnd.obvavik.psml+xml";

  @TempDir
  Path dir;

  private Database db;
  private Host host;
  private Group group;

  /** A root document embedding two chapters, stored as files and URIs with their xref XLinks. */
  private Publication publication(String id, URI... docs) throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), this.dir); // the shipped web app
    Settings.setup(this.dir.toFile());
    this.db = Database.open();
    this.host = Host.create(this.db);
    this.host.setName("pub.example");
    this.host.insert(this.db);
    this.group = Group.create(this.db);
    this.group.setName("pub-" + id);
    this.group.setOwnerDirectory("default");
    this.group.insert(this.db);
    URI ch1 = doc(id + "/ch1.psml", "<fragment id=\"1\"><heading level=\"1\" numbered=\"true\">Install</heading>"
        + "<heading level=\"2\" numbered=\"true\">Download</heading></fragment>");
    URI ch2 = doc(id + "/ch2.psml", "<fragment id=\"1\"><heading level=\"1\" numbered=\"true\">Use</heading></fragment>");
    URI root = doc(id + "/root.psml", "<fragment id=\"1\"><heading level=\"1\">Manual</heading></fragment>"
        + "<xref-fragment id=\"2\">" + embed(ch1) + embed(ch2) + "</xref-fragment>");
    for (URI chapter : new URI[] { ch1, ch2 }) {
      XLinkRule.createXRefXLink(this.group, "XRef-document", null, null, null, "embed", false, null, null,
          root, "2", chapter, "default", null, true, this.db);
    }
    docs[0] = root;
    docs[1] = ch1;
    docs[2] = ch2;
    return new Publication(id, this.host.getId(), root.getId(), null, "Manual", 0L, this.group.getId(), "default");
  }

  private static String embed(URI target) {
    return "<blockxref type=\"embed\" uriid=\"" + target.getId() + "\" frag=\"default\" reverselink=\"false\"/>";
  }

  private URI doc(String path, String content) throws Exception {
    write(path, content);
    URI uri = URI.create(this.db);
    uri.setScheme("https");
    uri.setHost(this.host);
    uri.setPort(443);
    uri.setPath("/ps/pub/" + path);
    uri.setType(PSML);
    uri.setExternal(false);
    uri.setLastModified(new Date(1000));
    return uri.insert(this.db);
  }

  private void write(String path, String content) throws Exception {
    Path file = this.dir.resolve("ps/pub/" + path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document level=\"portable\"><section id=\"content\">" + content + "</section></document>");
  }

  private static List<String> toc(NumberedTOC toc) {
    return toc.getFragmentNumbering().entries().stream()
        .map(e -> (e.prefix() == null ? "" : e.prefix().value + " ") + e.title()).collect(Collectors.toList());
  }

  @Test
  void numberedTOCOfRootWithEmbeddedChapters() throws Exception {
    URI[] docs = new URI[3];
    Publication pub = publication("toc", docs);
    NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(this.db, pub, false);
    assertEquals(List.of("Manual", "1. Install", "1.1. Download", "2. Use"), toc(toc));
    assertTrue(toc.getPublicationTree().containsTree(docs[2].getId()));

    // A publication whose group is gone
    Publication orphan = new Publication("orphan", this.host.getId(), docs[0].getId(), null, "X", 0L, 999999L, "default");
    assertThrows(QueryFailedException.class, () -> PublicationManager.singleton().getNumberedTOC(this.db, orphan, false));
  }

  @Test
  void queuedChangesUpdateTheTree() throws Exception {
    URI[] docs = new URI[3];
    Publication pub = publication("upd", docs);
    PublicationManager manager = PublicationManager.singleton();
    manager.getNumberedTOC(this.db, pub, false);
    // The second chapter is saved with a new heading; the first chapter is then deleted
    write("upd/ch2.psml", "<fragment id=\"1\"><heading level=\"1\" numbered=\"true\">Use</heading>"
        + "<heading level=\"2\" numbered=\"true\">Advanced</heading></fragment>");
    docs[2].setLastModified(new Date(2000));
    Thread updates = new Thread(new UpdateThread());
    updates.start();
    try {
      UpdateQueue.singleton().modifyURI(this.db, null, docs[2], List.of());
      assertEquals(List.of("Manual", "1. Install", "1.1. Download", "2. Use", "2.1. Advanced"), awaitTOC(pub, 5));
      UpdateQueue.singleton().deleteDocument(this.db, null, docs[1].getId(), null, docs[1].getPath(), List.of());
      assertEquals(List.of("Manual", "1. Use", "1.1. Advanced"), awaitTOC(pub, 3));
    } finally {
      updates.interrupt();
      updates.join();
    }
  }

  /** The TOC as an update request sees it, once it has the expected number of entries (or after 10 s). */
  private List<String> awaitTOC(Publication pub, int size) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    List<String> toc = toc(PublicationManager.singleton().getNumberedTOC(this.db, pub, true));
    while (toc.size() != size && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      toc = toc(PublicationManager.singleton().getNumberedTOC(this.db, pub, true));
    }
    return toc;
  }

  @Test
  void chapterContentIsAdjustedForThePublication() throws Exception {
    URI[] docs = new URI[3];
    Publication pub = publication("adj", docs);
    String psml = adjusted(docs[1], pub);
    String start = psml.substring(0, psml.indexOf('>'));
    assertTrue(start.contains(" level=\"processed\"") && start.contains(" publicationid=\"adj\"") && start.contains(" position=\"1\""), start);
    assertTrue(psml.contains("<fragment id=\"1\"><heading level=\"1\" numbered=\"true\" prefix=\"1.\">Install</heading>"
        + "<heading level=\"2\" numbered=\"true\" prefix=\"1.1.\">Download</heading></fragment>"), psml);
    assertTrue(adjusted(docs[2], pub).contains("<heading level=\"1\" numbered=\"true\" prefix=\"2.\">Use</heading>"));

    // The publication's group is gone: the content cannot be adjusted
    Publication orphan = new Publication("orphan-adj", this.host.getId(), docs[0].getId(), null, "X", 0L, 999999L, "default");
    URIException ex = assertThrows(URIException.class, () -> adjusted(docs[1], orphan));
    assertEquals("Failed to adjust content for publication orphan-adj", ex.getMessage());
  }

  /** The content of a document as the publication shows it, at its first position. */
  private String adjusted(URI doc, Publication pub) throws Exception {
    DocumentContentResolver resolver = new DocumentContentResolver(doc.getId(), this.group.getName());
    resolver.setTransclude(new UserDetails.Builder().build());
    resolver.setPublication(pub, 1, false);
    return new String(resolver.getContent(this.db).readAllBytes(), StandardCharsets.UTF_8);
  }
}
