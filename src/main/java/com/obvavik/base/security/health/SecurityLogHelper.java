/*
 * Helpers shared by the security log checks: the events of a time span with their time, the link
 * to the security log of a day, whether an IP address is local, the number of notable events
 * (warnings and errors) of a day, and the median of daily counts.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for the health checks reading the security log.
 */
final class SecurityLogHelper {

  private SecurityLogHelper() {
  }

  /**
   * A security event with the local time it was logged.
   *
   * @param time  when the event was logged, in the server's time zone
   * @param event the event
   */
  record TimedEvent(LocalDateTime time, SecurityEvent event) {
  }

  /**
   * @return The events logged from {@code from} to {@code to} (both included), oldest first;
   *         events whose time cannot be read are left out.
   */
  static List<TimedEvent> events(SecurityLogSource source, LocalDateTime from, LocalDateTime to) throws IOException {
    List<TimedEvent> events = new ArrayList<>();
    for (LocalDate date = from.toLocalDate(); !date.isAfter(to.toLocalDate()); date = date.plusDays(1)) {
      if (!source.hasLogs(date)) continue;
      source.forEachEvent(date, event -> {
        LocalDateTime time = time(event.getDatetime());
        if (time != null && !time.isBefore(from) && !time.isAfter(to)) events.add(new TimedEvent(time, event));
      });
    }
    return events;
  }

  /**
   * @param datetime The date and time of an event, as logged (with its offset)
   * @return The local date and time on the server, or null if it cannot be read.
   */
  static @Nullable LocalDateTime time(@Nullable String datetime) {
    if (datetime == null) return null;
    try {
      return OffsetDateTime.parse(datetime).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    } catch (DateTimeParseException ex) {
      try {
        return LocalDateTime.parse(datetime);
      } catch (DateTimeParseException ex2) {
        return null;
      }
    }
  }

  /**
   * @return The link to the security log of the day in the admin pages.
   */
  static String link(LocalDate date) {
    return GlobalSettings.getSitePrefix() + "/ui/admin/logs/security/" + date + ".html";
  }

  /**
   * @return Whether the IP address is a loopback, private or link-local address.
   */
  static boolean isLocalAddress(String ip) {
    // Only literal addresses are looked at, so that no name is ever resolved.
    if (ip.isEmpty() || !ip.matches("[0-9a-fA-F:.]+")) return false;
    try {
      InetAddress address = InetAddress.getByName(ip);
      return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
          || address.isAnyLocalAddress() || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xFE) == 0xFC);
    } catch (UnknownHostException ex) {
      return false;
    }
  }

  /**
   * @return The number of warnings and errors of the summary.
   */
  static long notable(LogDaySummary summary) {
    return summary.warnings() + summary.errors();
  }

  /**
   * @return The median of the values, the mean of the two middle ones for an even count; 0 if none.
   */
  static double median(List<Long> values) {
    if (values.isEmpty()) return 0;
    List<Long> sorted = values.stream().sorted().toList();
    int n = sorted.size();
    return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
  }

}
