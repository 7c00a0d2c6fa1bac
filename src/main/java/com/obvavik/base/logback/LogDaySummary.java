package com.obvavik.base.logback;

/**
 * The number of events of a day at each level, for one log (or one group or type of events).
 *
 * @param infos    the number of info events
 * @param warnings the number of warnings
 * @param errors   the number of errors
 */
public record LogDaySummary(long infos, long warnings, long errors) {

  /**
   * @return the total number of events counted.
   */
  public long total() {
    return this.infos + this.warnings + this.errors;
  }

  /**
   * @return a summary with the counts of both summaries added.
   */
  LogDaySummary plus(long i, long w, long e) {
    return new LogDaySummary(this.infos + i, this.warnings + w, this.errors + e);
  }
}
