package com.obvavik.base.xml;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints a file to an XML format.
 *
 * @deprecated Use the strongly typed version {@link UniversalPrinter}.
 */
@Deprecated
public final class FileXMLPrinter {

  /**
   * The address of the root of the webapp (cached for different calls).
   */
  private static File webapp;

  /**
   * Generate an XML version of the given folder.
   *
   * @param f       The folder to translate.
   * @param xml     The XML Writer.
   * @param recurse 0 to only include files in the folder, 1 to recurse one level deep, .. etc. Use Integer.MAX_VALUE
   *                to include all the sub directories.
   * @param content if <code>true</code>, the fields should try to be read by {@link UniversalPrinter.FileFields}.
   * @param atts    The attributes of the file, passed as callback to allow for different implementations.
   *
   * @throws IOException If there is any problem writing the XML or if a problem occured calling the
   *                     {@link FileAttributes#toXML(XMLWriter, File, String)} method.
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content,
      FileAttributes atts) throws IOException {
    // The root is resolved from the settings on the first call only and then reused by this
    // overload, so later changes to the context path are not picked up here.
    if (webapp == null) {
      webapp = new File(Settings.getContextPath());
    }
    // The webapp root is the prefix removed from each file path to form the resource names, so the
    // files should lie under it.
    toXML(f, xml, webapp, recurse, content, atts);
  }

  /**
   * Generate an XML version of the given folder, passing the parent folder for purpuses of reducing the
   * file names.
   *
   * @param f       The folder to translate.
   * @param xml     The XML Writer.
   * @param from    The name that will be removed from the file names to get the resource name.
   * @param recurse 0 to only include files in the folder, 1 to recurse one level deep, .. etc. Use Integer.MAX_VALUE
   *                to include all the sub directories.
   * @param content if <code>true</code>, the fields should try to be read by {@link UniversalPrinter.FileFields}.
   * @param atts    The attributes of the file, passed as callback to allow for different implementations.
   *
   * @throws IOException If there is any problem writing the XML or if a problem occured calling the
   *                     {@link FileAttributes#toXML(XMLWriter, File, String)} method.
   */
  public static void toXML(File f, XMLWriter xml, File from, int recurse, boolean content,
      FileAttributes atts) throws IOException {
    // A new printer is built for every call around the caller's writer, so no printer state
    // carries over between calls.
    UniversalPrinter out = new UniversalPrinter(
      new XMLOutputPrinter(
        xml));
    // The callbacks are passed on as plain FileFields, which FileAttributes extends. A recurse of
    // 0 lists only the folder's own files.
    out.writeFile(f, from, recurse, content, atts);
  }

  /**
   * A set of methods to add the strongly typed file format to an XML file.
   *
   * @deprecated the typed methods in the {@link UniversalPrinter} should be used.
   */
  @Deprecated
  public interface FileAttributes extends UniversalPrinter.FileFields {

    /**
     * The attributes of the file, added to it by this method.
     *
     * @param xml      The XML file.
     * @param file     The current file (can be null when not used as a folder).
     * @param resource The resource name (as known by the system).
     *
     * @throws IOException If there was a problem writing the attributes.
     */
    @Deprecated
    void toXML(XMLWriter xml, File file, String resource) throws IOException;

  }

}
