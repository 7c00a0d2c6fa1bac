/*
 * Flags event types whose count of notable security log events today (warnings and errors) is far
 * above their recent median. execute first reads up to 14 past days and builds a list of daily
 * counts for each type. It skips the check when fewer than 3 of those days have logs. It then
 * compares today's summary against the baseline and splits the results into surges and ordinary
 * counts. At DEEP level, surging CSRF or forbidden-access types go through sources, which streams
 * today's events to rank their top paths, addresses and accounts. Any IOException becomes an
 * unknown result.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Verifies that today's number of security log warnings and errors is not unusually higher than the
 * recent baseline.
 *
 * <p>The baseline is the median of the past {@value BASELINE_DAYS} days, which makes a single past incident too
 * weak to mask or trigger an alert.
 * DEEP runs also attribute a surge of {@link SecurityLog.EventType#CSRF}
 * or {@link SecurityLog.EventType#FORBIDDEN_ACCESS} warnings to its top paths, addresses and accounts.</p>
 */
public final class SecurityEventSurgeCheck implements HealthCheckAction {

  /**
   * Number of past days used to compute the baseline.
   */
  static final int BASELINE_DAYS = 14;

  /**
   * Minimum number of past days that must carry logs before any surge is evaluated.
   */
  static final int MIN_BASELINE_DAYS = 3;

  /**
   * A day is unusual when it exceeds the baseline by this factor.
   */
  static final int DEFAULT_FACTOR = 3;

  /**
   * Event types carrying no more notable events today than this are never flagged, so that modest
   * traffic does not generate false alerts.
   */
  static final int DEFAULT_MINIMUM = 20;

  /**
   * Event types worth attributing to their sources when they surge.
   */
  static final Set<SecurityLog.EventType> SOURCE_TYPES = EnumSet.of(SecurityLog.EventType.CSRF,
      SecurityLog.EventType.FORBIDDEN_ACCESS);

  /**
   * Number of top values listed per dimension.
   */
  static final int TOP_SOURCES = 5;

  private final SecurityLogSource source;
  private final LocalDate today;
  private final int factor;
  private final int minimum;

  /**
   * Factor and minimum are raised to at least 1, so a setting of 0 or less still needs a count
   * above the median and above 1 to surge.
   */
  SecurityEventSurgeCheck(SecurityLogSource source, LocalDate today, int factor, int minimum) {
    this.source = source;
    this.today = today;
    this.factor = Math.max(1, factor);
    this.minimum = Math.max(1, minimum);
  }

  /**
   * Creates a check configured from {@code securityHealthSurgeFactor} and {@code securityHealthSurgeMinimum}.
   *
   * @param source the security logs
   */
  public static SecurityEventSurgeCheck fromLogs(SecurityLogSource source) {
    // The date is taken once here, so a check built before midnight keeps treating that day as
    // today.
    return new SecurityEventSurgeCheck(source, LocalDate.now(),
        GlobalSettings.getInt("securityHealthSurgeFactor", DEFAULT_FACTOR),
        GlobalSettings.getInt("securityHealthSurgeMinimum", DEFAULT_MINIMUM));
  }

  @Override
  public String id() {
    return "security-event-surge";
  }

  @Override
  public String title() {
    return "Security event surge";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "security-log";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthLevel maximumLevel() {
    return HealthLevel.DEEP;
  }

  /**
   * @return {@code "security-log-continuity"}
   */
  @Override
  public Set<String> dependencies() {
    return Set.of(SecurityLogContinuityCheck.ID);
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    try {
      // Each past day with logs adds one value for every event type, using 0 when that type has no
      // summary that day. All lists therefore hold the same number of entries, and quiet days pull
      // the median down.
      Map<SecurityLog.EventType, List<Long>> baseline = new EnumMap<>(SecurityLog.EventType.class);
      int days = 0;
      // Counting starts at 1, so today never feeds its own baseline. Days without logs are left
      // out rather than counted as zero.
      for (int i = 1; i <= BASELINE_DAYS; i++) {
        LocalDate date = today.minusDays(i);
        if (source.hasLogs(date)) {
          Map<SecurityLog.EventType, LogDaySummary> counts = source.counts(date);
          for (SecurityLog.EventType type : SecurityLog.EventType.values()) {
            LogDaySummary c = counts.get(type);
            baseline.computeIfAbsent(type, t -> new ArrayList<>())
                .add(c != null ? SecurityLogHelper.notable(c) : 0L);
          }
          days++;
        }
      }
      // For example, when only 2 of the last 14 days have logs, the check is skipped at STANDARD.
      if (days < MIN_BASELINE_DAYS) {
        return skip(HealthLevel.STANDARD,
            "Not enough security log history to establish a baseline ("
                + days + " of " + MIN_BASELINE_DAYS + " days required)");
      }

      // With no logs yet today, the map is empty, and the result is a pass with a total of 0.
      Map<SecurityLog.EventType, LogDaySummary> counts = source.hasLogs(today) ? source.counts(today) : Map.of();
      List<HealthDetail> surges = new ArrayList<>();
      List<HealthDetail> others = new ArrayList<>();
      Set<SecurityLog.EventType> surging = EnumSet.noneOf(SecurityLog.EventType.class);
      long total = 0;
      for (var entry : counts.entrySet()) {
        long count = SecurityLogHelper.notable(entry.getValue());
        // Types with no notable events today appear in neither list and add nothing to the total.
        if (count == 0) {
          continue;
        }
        total += count;
        SecurityLog.EventType type = entry.getKey();
        double median = SecurityLogHelper.median(baseline.getOrDefault(type, List.of()));
        String label = count + " " + type.id() + " warnings and alerts today (usually "
            + format(median) + " per day";
        String link = SecurityLogHelper.link(today);
        // Both tests are strict. With minimum 20, factor 3 and median 5, a count of 21 surges (21
        // > 20 and 21 > 15), but 20 does not. With median 10, the count must exceed 30. With
        // median 0, any count above the minimum surges.
        if (count > this.minimum && count > median * this.factor) {
          // Only surge labels add the number of errors, called alerts here.
          surges.add(new HealthDetail(label + ", " + entry.getValue().errors() + " alerts)", type.id(), link));
          surging.add(type);
        } else {
          others.add(new HealthDetail(label + ")", type.id(), link));
        }
      }

      // Surges come first, then their source breakdowns, then the ordinary counts.
      List<HealthDetail> details = new ArrayList<>(surges);
      // This narrows the set to CSRF and forbidden access, and the narrowed set also decides at
      // 185 whether DEEP work was performed.
      surging.retainAll(SOURCE_TYPES);
      if (level == HealthLevel.DEEP && !surging.isEmpty()) {
        details.addAll(sources(surging));
      }
      details.addAll(others);

      if (!surges.isEmpty()) {
        // A detail's target is the type id, so the message lists the surging type ids.
        String types = String.join(", ", surges.stream().map(HealthDetail::target).toList());
        // DEEP is reported only when source attribution actually ran. Otherwise the result claims
        // STANDARD, even for a DEEP request.
        HealthLevel performed = level == HealthLevel.DEEP && !surging.isEmpty() ? HealthLevel.DEEP : HealthLevel.STANDARD;
        return warn(performed,
            "Unusual number of security warnings and alerts today: " + types)
            .withRemediation("Review today's security log for these event types to find out whether "
                + "they are caused by an attack or a misconfigured integration.")
            .withDetails(details);
      }
      return pass(HealthLevel.STANDARD,
          "No unusual security activity today (" + total + " warnings and alerts so far)")
          .withDetails(details);
    } catch (IOException ex) {
      return unknown(HealthLevel.STANDARD, "Unable to read the security logs: " + ex.getMessage());
    }
  }

  /**
   * Attributes surging access warnings to top paths, addresses and accounts of today's checked
   * warnings and errors.
   */
  private List<HealthDetail> sources(Set<SecurityLog.EventType> types) throws IOException {
    // The map goes event type, then dimension name, then value, then count. The inner
    // LinkedHashMap keeps the order paths, IP addresses, accounts, and the EnumMap follows enum
    // order.
    Map<SecurityLog.EventType, Map<String, Map<String, Integer>>> counters = new EnumMap<>(SecurityLog.EventType.class);
    this.source.forEachEvent(today, event -> {
      // INFO events are left out, so the ranking covers the same warnings and errors that were
      // counted.
      if (types.contains(event.getEventType()) && !"INFO".equals(event.getLevel())) {
        Map<String, Map<String, Integer>> byDimension = counters.computeIfAbsent(event.getEventType(), t -> new LinkedHashMap<>());
        byDimension.computeIfAbsent("paths", d -> new HashMap<>()).merge(event.getPath(), 1, Integer::sum);
        byDimension.computeIfAbsent("IP addresses", d -> new HashMap<>()).merge(event.getIp(), 1, Integer::sum);
        byDimension.computeIfAbsent("accounts", d -> new HashMap<>()).merge(event.getUsername(), 1, Integer::sum);
      }
    });
    List<HealthDetail> details = new ArrayList<>();
    String link = SecurityLogHelper.link(today);
    for (var entry : counters.entrySet()) {
      for (var dimension : entry.getValue().entrySet()) {
        // Values are ranked by count, highest first, with ties broken alphabetically, and the top
        // 5 are kept. For example, "/a (7), /b (3)".
        String top = dimension.getValue().entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()))
            .limit(TOP_SOURCES)
            .map(e -> e.getKey() + " (" + e.getValue() + ")")
            .collect(Collectors.joining(", "));
        details.add(new HealthDetail("Top " + dimension.getKey() + ": " + top, entry.getKey().id(), link));
      }
    }
    return details;
  }

  private static String format(double value) {
    // Whole medians print without decimals and others with one, for example 7.0 gives "7" and 2.5
    // gives "2.5". Locale.ROOT keeps the dot as the separator.
    return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
  }

}
