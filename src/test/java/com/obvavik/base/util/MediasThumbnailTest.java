package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediasThumbnailTest {

  @TempDir
  Path dir;

  @Test
  void mediaTypeByExtension() {
    Settings.setup(new File("src/main/webapp"));
    assertEquals("application/pdf", Medias.getMediaType(new File("a/Report.PDF")));
    assertEquals("image/jpeg", Medias.getMediaTypeForPath("/docs/photo.jpg"));
    assertEquals("application/octet-stream", Medias.getMediaType(new File("data.unknownext")));
    assertNull(Medias.getMediaType(new File("README")));
    assertTrue(Medias.isText(Medias.getMediaType("svg")));
    assertFalse(Medias.isText(Medias.getMediaType("png")));
  }

  @Test
  void fileAttributesFollowTheFile() throws Exception {
    File f = this.dir.resolve("a.psml").toFile();
    Files.writeString(f.toPath(), "<document/>");
    f.setLastModified(1700000000000L);
    Map<String, String> atts = Map.of("title", "A");
    FileAttributes.putAttributes(f, atts);
    assertSame(atts, FileAttributes.getAttributes(f));
    // A change of the file makes the cached attributes stale
    f.setLastModified(1700000001000L);
    assertNull(FileAttributes.getAttributes(f));
    FileAttributes.putAttributes(f, atts);
    FileAttributes.clear(f);
    assertNull(FileAttributes.getAttributes(f));
  }

  @Test
  void thumbnailOfImage() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    ImageThumbnail thumb = new ImageThumbnail();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(thumb.createThumbnail(new ByteArrayInputStream(png.toByteArray()), out));
    BufferedImage small = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(120, small.getWidth());
    assertEquals(60, small.getHeight());
    // A file replaced by a very wide image gives the new image, one pixel high
    File original = this.dir.resolve("a.png").toFile(), thumbnail = this.dir.resolve("thumb.png").toFile();
    Files.write(original.toPath(), png.toByteArray());
    assertTrue(thumb.createThumbnail(original, thumbnail));
    ImageIO.write(new BufferedImage(400, 2, BufferedImage.TYPE_INT_RGB), "png", original);
    assertTrue(thumb.createThumbnail(original, thumbnail));
    assertEquals(1, ImageIO.read(thumbnail).getHeight());
    assertFalse(thumb.createThumbnail(this.dir.resolve("missing.png").toFile(), thumbnail));
    // Not an image, and a size that is not positive
    assertFalse(thumb.createThumbnail(new ByteArrayInputStream("text".getBytes()), new ByteArrayOutputStream()));
    assertThrows(IllegalArgumentException.class, () -> thumb.setWidth(0));
  }

  @Test
  void thumbnailOfPDF() throws Exception {
    File pdf = this.dir.resolve("a.pdf").toFile();
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage(PDRectangle.A4));
      doc.addPage(new PDPage(PDRectangle.A4));
      doc.save(pdf);
    }
    File jpg = this.dir.resolve("a.jpg").toFile();
    assertTrue(new PDFThumbnail().createThumbnail(pdf, jpg));
    BufferedImage small = ImageIO.read(jpg);
    assertEquals(200, small.getHeight(), 1);
    assertTrue(small.getWidth() < small.getHeight());
  }
}
