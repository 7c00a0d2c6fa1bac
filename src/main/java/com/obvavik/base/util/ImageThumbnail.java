package com.obvavik.base.util;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Creates thumbnails from images.
 *
 * <p>The images are resized to fit the maximum size set in the properties unless the original
 * size is smaller.</p>
 *
 * <p>The <code>createThumbnail</code> methods use the <code>ImageIO</code> class and write the
 * thumbnail as JPEG, or as PNG when the image has transparency or proportions are not preserved.</p>
 *
 * <p>The width and height must be positive integers.</p>
 *
 * @see ImageIO
 */
public final class ImageThumbnail implements Thumbnail {

  /**
   * Default thumbnail size if not set.
   */
  public static final int DEFAULT_SIZE = 120;

  /**
   * The type of interpolation used to resize the images.
   */
  private static final Object DEFAULT_INTERPOLATION = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

  /**
   * Maximum height for the thumbnails.
   */
  private int _height = DEFAULT_SIZE;

  /**
   * Maximum width for the thumbnails.
   */
  private int _width = DEFAULT_SIZE;

  /**
   * The ratio between the width and the height of the thumbnails.
   */
  private double _ratio = updateRatio();

  /**
   * Whether to keep the proportions to the original image (centered in an area of the maximum
   * dimensions otherwise).
   */
  private boolean _preserve = true;

  @Override
  public void setHeight(int height) throws IllegalArgumentException {
    // A zero or negative height would make the ratio and thumbnail dimensions meaningless.
    if (height <= 0) throw new IllegalArgumentException("The maximum height must be a positive integer");
    this._height = height;
    // Keeps the ratio in step with the current width and height.
    _ratio = updateRatio();
  }

  @Override
  public int getHeight() {
    return _height;
  }

  @Override
  public void setWidth(int width) throws IllegalArgumentException {
    if (width <= 0) throw new IllegalArgumentException("The maximum width must be a positive integer");
    this._width = width;
    _ratio = updateRatio();
  }

  @Override
  public int getWidth() {
    return _width;
  }

  /**
   * Whether the thumbnail has the size of the resized image.
   *
   * <p>The default is <code>true</code>.
   *
   * @return <code>true</code> if the ratio between width and height is preserved;
   *         <code>false</code> otherwise.
   */
  public boolean preserveProportions() {
    return _preserve;
  }

  /**
   * Whether thumbnail area are always exactly the supplied dimensions.
   *
   * @param preserve <code>true</code> if the ratio between width and height is kept constant;
   *         <code>false</code> if the thumbnails always have the maximum height and
   *         width with the image centered.
   */
  public void setPreserveProportions(boolean preserve) {
    _preserve = preserve;
  }

  @Override
  public boolean createThumbnail(File original, File thumbnail) throws InterruptedException, IOException {
    Image image = loadImage(original);
    if (image == null) return false;
    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(thumbnail))) {
      // Transparency is guessed from the file name ending, which is case-sensitive; a PNG or GIF
      // name leads to PNG output.
      return createThumbnail(image, out, original.getName().endsWith("png") || original.getName().endsWith("gif"));
    }
  }

  @Override
  public boolean createThumbnail(InputStream in, OutputStream out) throws IOException {
    // ImageIO returns null when no reader recognises the stream.
    BufferedImage image = ImageIO.read(in);
    if (image == null) return false;
    return createThumbnail(image, out, image.getColorModel().hasAlpha());
  }

  /**
   * Creates a thumbnail for the specified image.
   *
   * @param image    The image.
   * @param out      The thumbnail stream.
   * @param hasAlpha indique du l'image a une transparence
   *
   * @return <code>true</code> if successful;
   *         <code>false</code> if the image appeared to not be
   *         properly loaded.
   * @throws IOException If thrown while writing the thumbnail.
   */
  public boolean createThumbnail(Image image, OutputStream out, boolean hasAlpha) throws IOException {
    // Passing a null observer is fine here because loadImage has already waited for the image to
    // load.
    int width  = image.getWidth(null);
    int height = image.getHeight(null);
    if (width <= 0 || height <= 0) return false;

    // Determine the dimension ratio
    if (width > this._width || height > this._height) {
      // Resize the height...
      double ratio = (double)width / height;
      // The image is only ever shrunk, never enlarged. With 120×120 limits (ratio 1.0), a 400×200
      // image (ratio 2.0) becomes 120×60, and a 200×400 image becomes 60×120.
      height = (_ratio < ratio)? Math.max(1, (int)(this._width / ratio)): this._height;
      width = (_ratio > ratio)? Math.max(1, (int)(this._height * ratio)): this._width;
    }
    BufferedImage thumbnail;
    if (_preserve) {
      // ARGB is used only when the source has alpha, because JPEG output cannot carry
      // transparency.
      thumbnail = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = thumbnail.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, DEFAULT_INTERPOLATION);
      graphics.drawImage(image, 0, 0, width, height, null);
      graphics.dispose();
    } else {
      // The full-size transparent canvas keeps the padding around the centred image, e.g. a 120×60
      // image is drawn at y = 30 on a 120×120 canvas.
      thumbnail = new BufferedImage(this._width, this._height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = thumbnail.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, DEFAULT_INTERPOLATION);
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.drawImage(image, (this._width - width) / 2, (this._height - height) / 2, width, height, null);
      graphics.dispose();
    }
    // Guess the format
    // This is the only way to support PNG with a transparent background since there is no write() method with tansparency parameter
    ImageIO.write(thumbnail, _preserve && !hasAlpha? "jpeg" : "png", out);
    return true;
  }

  // Private helpers --------------------------------------------------------

  private double updateRatio() {
    // The cast forces floating-point division, e.g. 120/90 gives 1.333 rather than 1.
    return (double)_width / _height;
  }

  /**
   * Uses the <code>MediaTracker</code> object to load the image.
   *
   * @param original The original image.
   *
   * @return the loaded image, or <code>null</code> if it could not be loaded.
   * @throws InterruptedException If thrown by <code>MediaTracker</code>.
   * @throws IOException          If thrown by <code>MediaTracker</code>.
   */
  private Image loadImage(File original) throws InterruptedException, IOException {
    // Toolkit loads images asynchronously; waitForID blocks until loading of ID 0 has finished.
    Image image = Toolkit.getDefaultToolkit().createImage(original.toString());
    MediaTracker mediaTracker = new MediaTracker(new Container());
    mediaTracker.addImage(image, 0);
    mediaTracker.waitForID(0);
    if (mediaTracker.isErrorID(0)) return null;
    return image;
  }
}
