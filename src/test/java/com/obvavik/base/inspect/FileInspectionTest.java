package com.obvavik.base.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInspectionTest {

  @TempDir
  Path dir;

  @Test
  void inspectsImageExif() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] plain = jpeg.toByteArray();
    // IFD0 with Artist and DateTime, in an APP1 Exif segment right after SOI
    byte[] artist = "Ann Smith\0".getBytes(StandardCharsets.US_ASCII);
    byte[] date = "2024:03:05 14:07:09\0".getBytes(StandardCharsets.US_ASCII);
    java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(8 + 2 + 2 * 12 + 4 + date.length + artist.length);
    tiff.put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 2);
    int data = 8 + 2 + 2 * 12 + 4;
    tiff.putShort((short) 0x0132).putShort((short) 2).putInt(date.length).putInt(data);
    tiff.putShort((short) 0x013B).putShort((short) 2).putInt(artist.length).putInt(data + date.length);
    tiff.putInt(0).put(date).put(artist);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(plain, 0, 2);
    int len = 2 + 6 + tiff.capacity();
    out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len});
    out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
    out.write(tiff.array());
    out.write(plain, 2, plain.length - 2);
    File photo = this.dir.resolve("photo.jpg").toFile();
    Files.write(photo.toPath(), out.toByteArray());

    Map<String, String> atts = FileInspection.inspect(photo);
    assertEquals("Ann Smith", atts.get("meta.exif-artist"));
    assertTrue(atts.get("meta.exif-date-time").startsWith("2024-03-05T14:07:09"), atts.toString());

    // The extension is matched case-sensitively: no inspector for .JPG
    File upper = this.dir.resolve("photo.JPG").toFile();
    Files.write(upper.toPath(), out.toByteArray());
    assertTrue(FileInspection.inspect(upper).isEmpty());
  }

  @Test
  void inspectsPDFInformation() throws Exception {
    File pdf = this.dir.resolve("report.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      PDDocumentInformation info = doc.getDocumentInformation();
      info.setAuthor("  Ann Smith ");
      info.setTitle("Annual report");
      info.setSubject(" ");
      info.setCustomMetadataValue("Company", "Acme");
      Calendar created = Calendar.getInstance();
      created.setTimeInMillis(1700000000000L);
      info.setCreationDate(created);
      doc.save(pdf);
    }
    Map<String, String> atts = FileInspection.inspect(pdf);
    assertEquals("Ann Smith", atts.get("meta.docinfo-author"));
    assertEquals("Annual report", atts.get("meta.docinfo-title"));
    assertEquals("Acme", atts.get("meta.docinfo-Company"));
    assertTrue(atts.containsKey("meta.docinfo-creationdate"));
    assertTrue(!atts.containsKey("meta.docinfo-subject") && !atts.containsKey("meta.docinfo-Author"), atts.toString());
  }

  @Test
  void inspectsOfficeDocument() throws Exception {
    File docx = this.dir.resolve("letter.docx").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
      zip.putNextEntry(new ZipEntry("docProps/core.xml"));
      zip.write(("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
          + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:x=\"urn:other\">"
          + "<dc:title>Letter</dc:title><dc:creator>Ann</dc:creator><cp:keywords>a, b</cp:keywords>"
          + "<x:subject>not dc</x:subject><dc:description></dc:description></cp:coreProperties>").getBytes(StandardCharsets.UTF_8));
    }
    Map<String, String> atts = FileInspection.inspect(docx);
    assertEquals(Map.of("meta.dc-title", "Letter", "meta.dc-creator", "Ann", "meta.cp-keywords", "a, b"), atts);

    // Not a zip: logged, empty
    File broken = this.dir.resolve("broken.xlsx").toFile();
    Files.writeString(broken.toPath(), "not a zip");
    assertTrue(FileInspection.inspect(broken).isEmpty());
  }

  @Test
  void inspectsPSMLAttributes() throws Exception {
    File psml = this.dir.resolve("guide.psml").toFile();
    Files.writeString(psml.toPath(), "<document level=\"portable\" type=\"manual\"><documentinfo>"
        + "<uri title=\"Guide\" docid=\"g1\" decodedpath=\"/ps/acme/docs/guide.psml\"><description>About</description>"
        + "<labels>,a,b,</labels></uri></documentinfo><metadata/></document>");
    Map<String, String> atts = FileInspection.inspect(psml);
    assertEquals("manual", atts.get("document-type"));
    assertEquals("psml-manual-", atts.get("behavior"));
    assertEquals("guide.psml", atts.get("filename"));
    assertEquals("psml", atts.get("extension"));
    assertEquals("a,b", atts.get("labels"));
    assertEquals("About", atts.get("description"));
    assertEquals("true", atts.get("has-metadata"));

    // A metadata file replaces the file's own attributes, less the wrong ones
    Map<String, String> meta = FileInspection.inspectPSML(this.dir.resolve("image.png").toFile(), psml);
    assertTrue(meta.isEmpty());
    Files.write(this.dir.resolve("image.png"), new byte[] {1});
    meta = FileInspection.inspectPSML(this.dir.resolve("image.png").toFile(), psml);
    assertEquals("Guide", meta.get("title"));
    assertTrue(!meta.containsKey("filename") && !meta.containsKey("behavior"));
  }
}
