package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The summary of a day taken from the totals of the {@link LogSummaryCache} rather than the logs:
 * a summary element holding one group with the day's counts.
 */
final class CachedDailyTotals implements DailySummaryView {

  private final LogDaySummary totals;
  private final LocalDate date;
  private final @Nullable Long group;

  CachedDailyTotals(LogDaySummary totals, LocalDate date, @Nullable Long group) {
    this.totals = totals;
    this.date = date;
    this.group = group;
  }

  @Override
  public boolean isEmpty() {
    return this.totals.total() == 0;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", this.date.toString());
    xml.attribute("cached", "true");
    xml.openElement("group", false);
    if (this.group != null) xml.attribute("id", this.group.toString());
    xml.attribute("infos", Long.toString(this.totals.infos()));
    xml.attribute("warnings", Long.toString(this.totals.warnings()));
    xml.attribute("errors", Long.toString(this.totals.errors()));
    xml.closeElement();
    xml.closeElement();
  }
}
