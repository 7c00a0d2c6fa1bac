package com.obvavik.base.document;

import com.obvavik.base.inspect.FileInspection;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Stored common static methods for generating metadata files.
 *
 */
public class PSMLMetadata {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  /**
   * Outputs the metadata file for this binary resource.
   *
   * @param original      The original file to process
   * @param groupTemplate The group template
   * @param groupName     The group name
   * @param metadata      The stream to write to
   *
   * @return <code>true</code> if properly created;
   *         <code>false</code> if no media template was found or an error occurred an no metadata file could be created.
   */
  public static boolean generateMetadataFile(File original, String groupTemplate, String groupName, OutputStream metadata) {
    // we are looking for the file
    String extension = original.getName().substring(original.getName().lastIndexOf('.') + 1);
    // The extension is the text after the last dot, e.g. "a.tar.gz" gives "gz". A name with no dot
    // gives the whole name.
    File mediaTemplate = PSMLFiles.findExtensionMediaTemplate(groupTemplate, extension);
    if (mediaTemplate == null)
      return false;
    // (else) found the media template
    // check if we need to read the metadata
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      Files.copy(mediaTemplate, stream);
    } catch (IOException ex) {
      LOGGER.error("Failed to read template file for {} in {}: {}", extension, groupName, ex.getLocalizedMessage(), ex);
      return false;
    }
    // check whether we need to do something or not
    String mediaTemplateContent = new String(stream.toByteArray(), StandardCharsets.UTF_8);
    // check if we need to read metadata (search for name="meta.")
    Map<String, String> params = new HashMap<>();

    // File inspection only runs when the template refers to a meta. parameter, either as
    // name="meta. or as ${meta.
    boolean usesMetadata = mediaTemplateContent.contains("name=\"meta.") || mediaTemplateContent.contains("${meta.");
    // read the local file to get the metadata
    if (usesMetadata) {
      Map<String, String> atts = FileInspection.inspect(original);
      for (String name : atts.keySet()) {
        params.put(name, PSMLMetadata.cleanValue(name, atts.get(name)));
      }
    }
    // The ps.* values are put after the inspected values, so they replace any inspected entry with
    // the same name.
    params.put("ps.filename", original.getName());
    params.put("ps.group", groupName);

    // prepare the output
    Processor processor = new Processor(StandardCharsets.UTF_8);
    processor.setFailOnError(true);

    // add current date
    long now = System.currentTimeMillis();
    // All three values come from one instant, so the date, date-time and time agree.
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));

    PrintWriter output = new PrintWriter(new OutputStreamWriter(metadata, StandardCharsets.UTF_8));
    try {
      processor.process(new InputSource(new StringReader(mediaTemplateContent)), output, params);
    } catch (IOException | TemplateException ex) {
      LOGGER.error("Failed to create metadata content for {} in {}: {}", original.getName(), groupName, ex.getLocalizedMessage(), ex);
      return false;
    } finally {
      // Closing the writer also closes the caller's stream, whether or not processing succeeded.
      output.close();
    }
    return true;
  }

  /**
   * Cleans up the value of a metadata. It will keep only as comma
   * separated values for keywords.
   *
   * @param name  the name of the parameter.
   * @param value the value to clean
   *
   * @return the cleaned value
   */
  private static String cleanValue(String name, String value) {
    if (value == null)
      return null;
    else if ("meta.cp-keywords".equals(name) || "meta.docinfo-keywords".equals(name)
        || "meta.iptc-keywords".equals(name)) {
      // Keywords limited to 250 characters, dropping whole keywords first
      String clean = value.replaceAll("\\s*(;|,)\\s*", ",").replaceAll("[^a-zA-Z0-9_\\-,]", "_");
      // Separators are normalised first, e.g. "red; big , car" becomes "red,big,car". Characters
      // other than letters, digits, '_', '-' and ',' become '_'. Whole trailing keywords are then
      // dropped until the length is at most 250.
      int i = clean.lastIndexOf(',');
      while (clean.length() > 250 && i != -1) {
        clean = clean.substring(0, i);
        i = clean.lastIndexOf(',');
      }
      // A single keyword longer than 250 characters has no comma left to cut at, so it is
      // truncated to 250.
      return clean.substring(0, clean.length() > 250 ? 250 : clean.length());
    } else if ("meta.dc-title".equals(name) || "meta.docinfo-title".equals(name)
        || "meta.exif-image-description".equals(name)){
      // title limited to 250 characters
      return value.substring(0, (value.length() > 250)? 250 : value.length());
    }
    return value;
  }

}
