/*
 * Reads image metadata with metadata-extractor and flattens selected values into string attributes
 * named "meta." plus a fixed name. IPTC keywords, GPS tags and Exif tags are each searched across
 * all matching directories, and for each name the first directory that yields a description wins.
 * addValue does each lookup and trims units and prefixes from the description. Exif and GPS dates
 * are then reconciled into an original and a current timestamp in ISO 8601 form.
 */
package com.obvavik.base.inspect;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspect images and return the metadata, using metadata-extractor.
 *
 */
public class ImageInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImageInspector.class);

  /**
   * The prefix used for all attributes related to the meta-data.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * List of all Exif tags to load
   */
  private static final Map<String, Integer> EXIF_TAGS = new HashMap<String, Integer>();
  static {
    // Keys are attribute names without the "meta." prefix, which addValue adds; values are Exif
    // tag numbers resolved through each directory's getDescription.
    EXIF_TAGS.put("exif-image-description",    ExifDirectoryBase.TAG_IMAGE_DESCRIPTION);
    EXIF_TAGS.put("exif-user-comment",         ExifDirectoryBase.TAG_USER_COMMENT);
    EXIF_TAGS.put("exif-artist",               ExifDirectoryBase.TAG_ARTIST);
    EXIF_TAGS.put("exif-copyright",            ExifDirectoryBase.TAG_COPYRIGHT);
    EXIF_TAGS.put("exif-focal-length",         ExifDirectoryBase.TAG_FOCAL_LENGTH);
    EXIF_TAGS.put("exif-f-number",             ExifDirectoryBase.TAG_FNUMBER);
    EXIF_TAGS.put("exif-x-resolution",         ExifDirectoryBase.TAG_X_RESOLUTION);
    EXIF_TAGS.put("exif-y-resolution",         ExifDirectoryBase.TAG_Y_RESOLUTION);
    EXIF_TAGS.put("exif-iso-speed-ratings",    ExifDirectoryBase.TAG_ISO_EQUIVALENT);
  }

  /**
   * List of all GPS tags to load
   */
  private static final Map<String, Integer> GPS_TAGS = new HashMap<String, Integer>();
  static {
    GPS_TAGS.put("exif-gps-altitude",                 GpsDirectory.TAG_ALTITUDE);
    GPS_TAGS.put("exif-gps-altitude-ref",             GpsDirectory.TAG_ALTITUDE_REF);
    GPS_TAGS.put("exif-gps-latitude",                 GpsDirectory.TAG_LATITUDE);
    GPS_TAGS.put("exif-gps-latitude-ref",             GpsDirectory.TAG_LATITUDE_REF);
    GPS_TAGS.put("exif-gps-longitude",                GpsDirectory.TAG_LONGITUDE);
    GPS_TAGS.put("exif-gps-longitude-ref",            GpsDirectory.TAG_LONGITUDE_REF);
    GPS_TAGS.put("exif-gps-dest-latitude",            GpsDirectory.TAG_DEST_LATITUDE);
    GPS_TAGS.put("exif-gps-dest-latitude-ref",        GpsDirectory.TAG_DEST_LATITUDE_REF);
    GPS_TAGS.put("exif-gps-dest-longitude",           GpsDirectory.TAG_DEST_LONGITUDE);
    GPS_TAGS.put("exif-gps-dest-longitude-ref",       GpsDirectory.TAG_DEST_LONGITUDE_REF);
  }

  /**
   * Fields whose leading minus sign added by metadata-extractor is removed
   */
  private static final Collection<String> GPS_TAGS_TO_CLEAN = new ArrayList<String>();
  static {
    // Only these names lose a leading minus in addValue, so "-33.5" is stored as "33.5"; the
    // matching "-ref" attributes are kept separately.
    GPS_TAGS_TO_CLEAN.add("exif-gps-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-longitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-latitude");
    GPS_TAGS_TO_CLEAN.add("exif-gps-dest-longitude");
  }

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<String, String>();
    Metadata metadata = null;
    try {
      // Only ImageProcessingException is caught here: it is logged and leaves metadata null,
      // giving an empty map, while an IOException reaches the caller.
      metadata = ImageMetadataReader.readMetadata(file);
    } catch (ImageProcessingException ex) {
      LOGGER.error("Failed to parse metadata of image {}", file.getName(), ex);
    }
    if (metadata != null) {
      // Used for Exif dates
      TimeZone tz = TimeZone.getTimeZone("GMT" + offsetAsString(TimeZone.getDefault().getRawOffset()));
      boolean keywordsDone = false;
      // keywordsDone stops the search at the first IPTC directory with a keywords description, so
      // later directories cannot overwrite it.
      for (Directory dir : metadata.getDirectoriesOfType(IptcDirectory.class)) {
        if (!keywordsDone)
          keywordsDone = addValue(attributes, "iptc-keywords", dir, IptcDirectory.TAG_KEYWORDS);
      }
      // Exif data
      Date gpsDateTimeOriginal = null;
      Date exifDateTime = null, exifDateTimeOriginal = null;
      // GPS data
      Map<String, Integer> gpsTags = new HashMap<String, Integer>(GPS_TAGS);
      Collection<String> done = new ArrayList<String>();
      for (Directory dir : metadata.getDirectoriesOfType(GpsDirectory.class)) {
        for (String prop : gpsTags.keySet()) {
          if (addValue(attributes, prop, dir, gpsTags.get(prop)))
            done.add(prop);
        }
        // Removal waits until the key loop ends, because removing from gpsTags while iterating its
        // keySet would throw ConcurrentModificationException.
        for (String d : done) {
          gpsTags.remove(d);
        }
        if (dir instanceof GpsDirectory) {
          // Unlike the tags, the GPS date is reassigned for every GPS directory, so the last one
          // read decides it.
          gpsDateTimeOriginal = ((GpsDirectory)dir).getGpsDate();
        }
      }
      // Go for Exif data now
      Map<String, Integer> exifTags = new HashMap<String, Integer>(EXIF_TAGS);
      done.clear();
      boolean widthDone = false, heightDone = false;
      for (Directory dir : metadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
        // Exif Tags
        for (String prop : exifTags.keySet()) {
          if (addValue(attributes, prop, dir, exifTags.get(prop)))
            done.add(prop);
        }
        for (String d : done) {
          exifTags.remove(d);
        }
          // Width
        if (!widthDone)
          widthDone = addValue(attributes, "exif-image-width", dir, ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH);
        // The Exif width tag is preferred and the general image width tag is only a fallback;
        // either one ends the search once found.
        if (!widthDone)
          widthDone = addValue(attributes, "exif-image-width", dir, ExifDirectoryBase.TAG_IMAGE_WIDTH);
        // Height
        if (!heightDone)
          heightDone = addValue(attributes, "exif-image-height", dir, ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
        if (!heightDone)
          heightDone = addValue(attributes, "exif-image-height", dir, ExifDirectoryBase.TAG_IMAGE_HEIGHT);
        // The first date in the directory
        if (exifDateTime == null)
          exifDateTime         = dir.getDate(ExifDirectoryBase.TAG_DATETIME, tz);
        if (exifDateTimeOriginal == null)
          exifDateTimeOriginal = dir.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, tz);
      }
      // Time stamp
      Date originalDateTime = null;
      Date dateTime         = null;
      // A GPS date becomes the original time, and replaces the modification time only when both
      // Exif times exist and are equal: with GPS 10:00:00 and both Exif times 09:59:58, both
      // attributes become 10:00:00.
      if (gpsDateTimeOriginal != null) {
        originalDateTime = gpsDateTimeOriginal;
        if (exifDateTime != null && exifDateTimeOriginal != null && exifDateTime.getTime() == exifDateTimeOriginal.getTime())
          dateTime = gpsDateTimeOriginal;
      } else if (exifDateTimeOriginal != null)
        originalDateTime = exifDateTimeOriginal;
      if (dateTime == null)
        dateTime = exifDateTime;
      // Put dates as attributes
      if (originalDateTime != null)
        attributes.put("meta.exif-date-time-original", ISO8601.DATETIME.format(originalDateTime.getTime()));
      if (dateTime != null)
        attributes.put("meta.exif-date-time", ISO8601.DATETIME.format(dateTime.getTime()));
    }

    return attributes;
  }

  /**
   * Add attribute to the map using the directory and the field to read the _first_ value.
   * @param attributes map of attributes to load
   * @param name Attribute name
   * @param dir  Directory to read
   * @param tag  The tag to read from, typically from the Exif known tags
   * @return returns true when the value has been added
   */
  private static boolean addValue(Map<String, String> attributes, String name, Directory dir, int tag) {
    if (dir != null) {
      // A null description means the tag is absent, so false is returned and the caller keeps
      // looking in later directories.
      String val = dir.getDescription(tag);
      if (val != null) {
        // Remove the silly prefix
        if ("exif-f-number".equals(name))
          val = val.replaceFirst("^f/", "");
        if (GPS_TAGS_TO_CLEAN.contains(name))
          val = val.replaceFirst("^-", "");
        // One suffix anchored at the end is removed: "72 dots per inch" becomes "72" and "4.2 mm"
        // becomes "4.2".
        val = val.replaceFirst("( dots per inch$)|( pixels$)|( mm$)|( metres$)", "");
        attributes.put(META_ATTRIBUTE_PREFIX + name, val);
        return true;
      }
    }
    return false;
  }

  /**
   * Formats a millisecond offset as signed hh:mm; -16200000 ms gives -4.5 hours, minutes round(0.5
   * × 60) = 30, so "-04:30". Zero gives "+00:00" because the sign test compares the offset with
   * its absolute value.
   */
  private String offsetAsString(int offsetinMS) {
    double offset = offsetinMS / (60*60*1000.0);
    double offsetAbs = Math.abs(offset);
    int minutes = (int) Math.round((offsetAbs - (int)offsetAbs) * 60); // minutes from the fractional hours
    return (offset != offsetAbs ? "-" : "+") + (offsetAbs < 10 ? "0" : "") + (int)offsetAbs + ":" + (minutes < 10 ? "0" : "") + minutes;
  }
}
