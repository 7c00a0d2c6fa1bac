// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** String helpers. */
public final class Strings {

  private Strings() {}

  /** @return whether the string is null or "" */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** @return whether the string is made only of ASCII digits (and not empty) */
  public static boolean isDigits(String s) {
    return s != null && !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
  }

  /** @return the parts between the separators, trimmed, empty parts left out */
  public static String[] split(String s, char separator) {
    List<String> parts = new ArrayList<>();
    for (String p : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
      if (!p.isBlank()) parts.add(p.trim());
    }
    return parts.toArray(new String[0]);
  }

  public static String join(String[] values, char separator) {
    return values == null ? "" : join(Arrays.asList(values), separator);
  }

  public static String join(Iterable<?> values, char separator) {
    if (values == null) return "";
    return StreamSupport.stream(values.spliterator(), false).map(String::valueOf)
        .collect(Collectors.joining(String.valueOf(separator)));
  }

  /** @return the text without accents and other combining marks, e.g. "café" gives "cafe" */
  public static String removeDiacritics(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
  }
}
