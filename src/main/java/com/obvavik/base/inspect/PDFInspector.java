/*
 * Opens a PDF with PDFBox and copies its document information dictionary into "meta.docinfo-"
 * attributes. Seven standard fields are stored under fixed lowercase names, then every other key
 * is stored under its own spelling. Blank strings are skipped and dates become ISO 8601 text,
 * while load errors propagate as IOException.
 */
package com.obvavik.base.inspect;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * A reader for PDF documents to extract the document information
 * as a map of attributes.
 *
 */
public class PDFInspector implements FileInspector {

  /**
   * The prefix used for all attributes related to the meta-data.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * Entries must be lowercase because keys are lowercased before lookup: "Author" matches "author"
   * and is skipped, while "Producer" is not listed and becomes "meta.docinfo-Producer".
   */
  private static final Collection<String> COMMON_FIELDS = new ArrayList<String>();

  // Standard fields already loaded explicitly, so they are skipped among the custom keys.
  static {
   COMMON_FIELDS.add("author");
   COMMON_FIELDS.add("creationdate");
   COMMON_FIELDS.add("creator");
   COMMON_FIELDS.add("keywords");
   COMMON_FIELDS.add("moddate");
   COMMON_FIELDS.add("subject");
   COMMON_FIELDS.add("title");
  }

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<String, String>();
    // try-with-resources closes the document even when reading its information throws.
    try (PDDocument doc = PDDocument.load(file)) {
      PDDocumentInformation docinfo = doc.getDocumentInformation();
      if (docinfo != null) {
        addAttribute(attributes, "docinfo-author",       docinfo.getAuthor());
        addAttribute(attributes, "docinfo-creationdate", docinfo.getCreationDate());
        addAttribute(attributes, "docinfo-creator",      docinfo.getCreator());
        addAttribute(attributes, "docinfo-keywords",     docinfo.getKeywords());
        addAttribute(attributes, "docinfo-moddate",      docinfo.getModificationDate());
        addAttribute(attributes, "docinfo-subject",      docinfo.getSubject());
        addAttribute(attributes, "docinfo-title",        docinfo.getTitle());
        for (String s : docinfo.getMetadataKeys()) {
          if (!COMMON_FIELDS.contains(s.toLowerCase()))
            addAttribute(attributes, "docinfo-" + s, docinfo.getCustomMetadataValue(s));
        }
      }
    }
    return attributes;
  }

  /**
   * Values are trimmed before storing, so "  Report " is stored as "Report" and whitespace-only
   * values add nothing.
   */
  private void addAttribute(Map<String, String> attributes, String name, String value) {
    if (name != null && value != null && !value.trim().isEmpty()) {
      attributes.put(META_ATTRIBUTE_PREFIX + name, value.trim());
    }
  }

  /**
   * The calendar is reduced to epoch milliseconds before formatting with ISO8601.DATETIME; a null
   * date adds nothing.
   */
  private void addAttribute(Map<String, String> attributes, String name, Calendar value) {
    if (name != null && value != null) {
      attributes.put(META_ATTRIBUTE_PREFIX + name, ISO8601.DATETIME.format(value.getTime().getTime()));
    }
  }

}
