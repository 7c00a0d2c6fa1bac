// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** ISO 8601 dates and times, in the time zone of the server. */
public final class ISO8601 {

  /** e.g. 2024-03-05T14:07:09+01:00 */
  public static final ISO8601 DATETIME = new ISO8601("yyyy-MM-dd'T'HH:mm:ssXXX");

  /** e.g. 2024-03-05 */
  public static final ISO8601 CALENDAR_DATE = new ISO8601("yyyy-MM-dd");

  /** e.g. 14:07:09 */
  public static final ISO8601 TIME = new ISO8601("HH:mm:ss");

  private final DateTimeFormatter formatter;

  private ISO8601(String pattern) {
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  /** @return the time (milliseconds since 1970) in the format */
  public static String format(long time, ISO8601 format) {
    return format.formatter.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
  }

  /** @return the time (milliseconds since 1970) in this format */
  public String format(long time) {
    return format(time, this);
  }

  public static String format(Date date, ISO8601 format) {
    return format(date.getTime(), format);
  }

  /** @return today's date, e.g. 2024-03-05 */
  public static String today() {
    return LocalDate.now().toString();
  }

  /**
   * Parses a date or date-time in any ISO 8601 extended form: 2024-03-05, 2024-03-05T14:07[:09[.123]]
   * with or without a zone (Z or +01:00); without a zone, the server's.
   */
  public static Date parseAuto(String text) throws ParseException {
    if (text == null) throw new ParseException("No date", 0);
    String s = text.trim();
    ZoneId zone = ZoneId.systemDefault();
    try {
      if (s.length() <= 10) return Date.from(LocalDate.parse(s).atStartOfDay(zone).toInstant());
      if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$"))
        return Date.from(OffsetDateTime.parse(s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
      return Date.from(LocalDateTime.parse(s).atZone(zone).toInstant());
    } catch (DateTimeParseException ex) {
      throw new ParseException("Not an ISO 8601 date: " + text, ex.getErrorIndex());
    }
  }

  /** @return the date of the text in this format, e.g. 2024-03-05 for CALENDAR_DATE */
  public Date parse(String text) throws ParseException {
    try {
      java.time.temporal.TemporalAccessor t = this.formatter.withZone(ZoneId.systemDefault()).parse(text);
      if (t.isSupported(java.time.temporal.ChronoField.INSTANT_SECONDS)) return Date.from(Instant.from(t));
      return Date.from(LocalDate.from(t).atStartOfDay(ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException | NullPointerException ex) {
      throw new ParseException("Not a date in " + this.formatter + ": " + text, 0);
    }
  }

  /** @return whether the text is a date in this format */
  public boolean isParsable(String text) {
    try {
      parse(text);
      return true;
    } catch (ParseException ex) {
      return false;
    }
  }
}
