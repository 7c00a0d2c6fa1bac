/*
 * Renders the first page of a PDF as a JPEG thumbnail that fits within the configured width and
 * height. The file-based method opens both files as streams and hands off to the stream-based one,
 * which loads the document, picks a render scale, renders at double size and halves the result
 * with bilinear filtering.
 */
package com.obvavik.base.util;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * Creates thumbnails from Adobe PDF documents.
 */
public class PDFThumbnail implements Thumbnail {

  /**
   * Default thumbnail size.
   */
  public static final int DEFAULT_SIZE = 200;

  /**
   * Maximum height for the thumbnails.
   */
  private int height = DEFAULT_SIZE;

  /**
   * Maximum width for the thumbnails.
   */
  private int width = DEFAULT_SIZE;

  /**
   * Whether to resize the thumbnail (default is <code>false</code>)
   */
  private boolean shrink = false;

  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    this.height = height;
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    this.width = width;
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  @Override
  public boolean createThumbnail(File original, File thumbnail) throws InterruptedException, IOException {
    // Both streams are closed when the block ends, even if rendering throws.
    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(thumbnail));
         InputStream in = new FileInputStream(original)) {
      return createThumbnail(in, out);
    }
  }

  @Override
  public boolean createThumbnail(InputStream in, OutputStream out) throws IOException {
    // The document is closed when the block ends; the output stream stays open for the caller.
    try (PDDocument document = PDDocument.load(in)) {
      PDRectangle page = document.getPage(0).getCropBox();
      // Render the first page at twice the size, then scale down by half
      float scaleWidth = this.width * 2 / page.getWidth();
      float scaleHeight = this.height * 2 / page.getHeight();
      // The smaller factor wins so the page fits both bounds: for 200x200 and a 612x792 crop box,
      // scaleWidth is 400/612≈0.654 and scaleHeight is 400/792≈0.505, so the render is about
      // 309x400 and the thumbnail about 154x200.
      float scale = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
      PDFRenderer pdfRenderer = new PDFRenderer(document);
      BufferedImage image = pdfRenderer.renderImage(0, scale, ImageType.RGB);
      BufferedImage scaled = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      AffineTransform at = new AffineTransform();
      at.scale(0.5, 0.5);
      scaled = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR).filter(image, scaled);
      // The scaled buffer keeps the full render size with the halved image only in its top-left
      // quarter, so that quarter is cut out.
      scaled = scaled.getSubimage(0, 0, image.getWidth() / 2, image.getHeight() / 2);
      ImageIOUtil.writeImage(scaled, "jpeg", out);
    }
    return true;
  }

}
