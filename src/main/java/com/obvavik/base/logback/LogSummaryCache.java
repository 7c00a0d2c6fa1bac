package com.obvavik.base.logback;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the event counts of each log by day and by key (a group ID, or a security event type
 * code; <code>null</code> for the whole log), so that summaries need not read the logs again.
 *
 * <p>A count is only ever started by {@link #populate} from a summary built from the logs of the
 * day; the loggers then add their events to it as they write them. Counts are kept for the days
 * of the last {@value #DAYS} days.
 */
public enum LogSummaryCache {

  INSTANCE;

  /** Number of days for which counts are kept. */
  static final int DAYS = 31;

  private record Key(String log, LocalDate date, @Nullable Long key) {}

  private final Map<Key, LogDaySummary> counts = new ConcurrentHashMap<>();

  /**
   * @return the counts of that day, if known.
   */
  public Optional<LogDaySummary> get(String log, LocalDate date, @Nullable Long key) {
    return Optional.ofNullable(this.counts.get(new Key(log, date, key)));
  }

  /**
   * Sets today's counts for a log and key, from a summary built from the logs.
   */
  public void populate(String log, @Nullable Long key, LogDaySummary summary) {
    LocalDate today = LocalDate.now();
    this.counts.keySet().removeIf(k -> k.date().isBefore(today.minusDays(DAYS)));
    this.counts.put(new Key(log, today, key), summary);
  }

  /**
   * Adds an event to today's counts of the key and of the whole log, where they are known.
   */
  public void increment(String log, @Nullable Long key, long infos, long warnings, long errors) {
    LocalDate today = LocalDate.now();
    add(new Key(log, today, key), infos, warnings, errors, false);
    if (key != null) add(new Key(log, today, null), infos, warnings, errors, false);
  }

  /**
   * Adds an event to today's counts of the whole log where known, and then to the key, starting
   * its count if needed: when the whole log was counted, a key that has no count yet had no event.
   */
  public void incrementAlways(String log, long key, long infos, long warnings, long errors) {
    LocalDate today = LocalDate.now();
    if (add(new Key(log, today, null), infos, warnings, errors, false))
      add(new Key(log, today, key), infos, warnings, errors, true);
  }

  private boolean add(Key key, long i, long w, long e, boolean create) {
    LogDaySummary zero = new LogDaySummary(0, 0, 0);
    LogDaySummary sum = create
        ? this.counts.merge(key, zero.plus(i, w, e), (a, b) -> a.plus(i, w, e))
        : this.counts.computeIfPresent(key, (k, a) -> a.plus(i, w, e));
    return sum != null;
  }
}
