package com.obvavik.base.logback;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * The summary of one day of a log, as included in the overall summary.
 */
public interface DailySummaryView extends XMLWritable {

  /**
   * @return <code>true</code> if the summary has no events.
   */
  boolean isEmpty();

}
