package com.obvavik.base.document;

import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Misc utils for PSML Content.
 *
 */
public final class PSMLContentUtils {

  /**
   * Fragment element in structure.
   */
  public static final String STRUCTURE_FRAGMENT_ELEMENT_NAME = "fragment-ref";

  /**
   * A regular expression to find fragment. Used for finding fragment without using XML to parse the content.
   */
  public static final Pattern FRAGMENT_PATTERN = Pattern.compile(
      "^(<(fragment|media-fragment|xref-fragment|properties-fragment) (.*?)>)(.*?)$", Pattern.MULTILINE);

  /**
   * Static helpers only; no instances.
   */
  private PSMLContentUtils() {
  }

  /**
   * @param name    The element name.
   *
   * @return whether the name is a media fragment.
   */
  public static boolean isMediaFragmentElement(final String name) {
    return "media-fragment".equals(name);
  }

  /**
   * @param name    The element name.
   *
   * @return whether the name is a fragment.
   */
  public static boolean isFragmentElement(final String name) {
    // Four fragment element names are recognised; the media name is checked in one place.
    return "fragment".equals(name) || "xref-fragment".equals(name) || "properties-fragment".equals(name)
        || isMediaFragmentElement(name);
  }

  /**
   * Find the fragment type property value from the XLink properties.
   *
   * <p>They're stored in the form ps-type=type. As there can be other properties, we
   * use a regular expression selecting the first occurrence of ps-type
   * and stopping at the first pipe '|'.
   *
   * @param edit The structure edit to get the type of (maybe null).
   *
   * @return the fragment type, null if none.
   */
  public static String getFragmentType(final XLink edit) {
    String props = edit == null ? null : edit.getProperties();
    if (props == null) {
      return null;
    }
    // The value must be followed by a pipe. "ps-type=table|x=1" gives "table", but a trailing
    // "ps-type=table" with no pipe gives null.
    Pattern p = Pattern.compile(".*?ps-type=(.*?)\\|.*?");
    Matcher m = p.matcher(props);
    if (!m.find()) {
      return null;
    }
    return m.group(1);
  }

  /**
   * Sets the fragment type property value in the XLink properties.
   *
   * <p>It is stored as the ps-type property.
   *
   * @param edit The structure edit to set the type of (maybe null).
   * @param type The type of fragment to set.
   */
  public static void setFragmentType(final XLink edit, final String type) {
    // A null edit or type leaves the edit unchanged.
    if (edit == null || type == null) {
      return;
    }
    ObjectProperties.setXLinkProperty(edit, "ps-type", Collections.singletonList(type));
  }

}
