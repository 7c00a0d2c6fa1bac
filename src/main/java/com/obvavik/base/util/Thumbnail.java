package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface that MUST be implemented by any class producing a thumbnail.
 *
 *
 */
public interface Thumbnail {

  /**
   * Sets the height of thumbnail.
   *
   * @param height The height of the final thumbnail.
   *
   * @throws IllegalArgumentException If <code>height</code>
   *         is not above <code>0</code>
   */
  void setHeight(int height) throws IllegalArgumentException;

  /**
   * @return The height of thumbnail.
   */
  int getHeight();

  /**
   * Sets the width of thumbnail.
   *
   * @param width The width of the final thumbnail.
   *
   * @throws IllegalArgumentException If <code>width</code>
   *         is not above <code>0</code>
   */
  void setWidth(int width) throws IllegalArgumentException;

  /**
   * @return The width of thumbnail.
   */
  int getWidth();

  /**
   * Creates a thumbnail from a file.
   *
   * @param f The original file to process, it can be of any format where it can be converted
   *          to an image format (GIF, PNG, JPEG, etc.).
   * @param t The file where the thumbnail is written.
   * @return Whether the thumbnail was created.
   * @throws InterruptedException If interrupted while creating the thumbnail.
   * @throws IOException If the file is not valid or cannot be read from.
   */
  boolean createThumbnail(File f, File t) throws InterruptedException, IOException;

  /**
   * Creates a thumbnail from a given input stream to a given output.
   *
   * @param in The original stream to process, it can be of any format where it can be converted
   *           to an image format (GIF, PNG, JPEG, etc.).
   * @param out The stream where the thumbnial is written
   * @return Whether the thumbnail was created.
   * @throws IOException If the file is not valid or cannot be read from.
   */
  boolean createThumbnail(InputStream in, OutputStream out) throws IOException;
}
