package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PSMLMetadataTest {

  @TempDir
  Path dir;

  @Test
  void generatesMetadataFileFromMediaTemplate() throws Exception {
    Settings.setup(this.dir.toFile());
    Path folder = this.dir.resolve("WEB-INF/template/acme/" + PSMLFiles.DOCUMENT_FOLDER + "/pdf");
    Files.createDirectories(folder);
    Files.writeString(folder.resolve(PSMLFiles.MEDIA_TEMPLATE), "<document><property name=\"meta.docinfo-author\""
        + " value=\"${meta.docinfo-author}\"/><title>${ps.filename} in ${ps.group}</title></document>");
    File pdf = this.dir.resolve("a&b.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      doc.getDocumentInformation().setAuthor("Ann <Smith>");
      doc.save(pdf);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(PSMLMetadata.generateMetadataFile(pdf, "acme", "acme-docs", out));
    String psml = out.toString(StandardCharsets.UTF_8);
    assertTrue(psml.contains("value=\"Ann &lt;Smith&gt;\"") && psml.contains("<title>a&amp;b.pdf in acme-docs</title>"), psml);

    // No template for the extension; a template that is not well-formed
    assertFalse(PSMLMetadata.generateMetadataFile(this.dir.resolve("a.txt").toFile(), "acme", "acme-docs", new ByteArrayOutputStream()));
    Files.writeString(folder.resolve(PSMLFiles.MEDIA_TEMPLATE), "<document>${ps.filename}");
    assertFalse(PSMLMetadata.generateMetadataFile(pdf, "acme", "acme-docs", new ByteArrayOutputStream()));
  }
}
