package com.obvavik.base.logback;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An event of the general log, one line of the form written by the general log layout
 * <code>DATETIME LEVEL [THREAD] LOGGER - MESSAGE</code>, followed by the lines of its throwable
 * if any.
 */
public final class GeneralEvent implements XMLWritable {

  /** The date and time at the start of every event line, e.g. 2024-07-18T10:15:30. */
  private static final Pattern START = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*");

  private static final Pattern LINE =
      Pattern.compile("^(\\S+) +(TRACE|DEBUG|INFO|WARN|ERROR) +\\[(.*?)\\] (\\S+) - (.*)$");

  private final String datetime;
  private final String level;
  private final String thread;
  private final String logger;
  private final String message;
  private @Nullable StringBuilder throwable;

  private GeneralEvent(Matcher m) {
    this.datetime = m.group(1);
    this.level = m.group(2);
    this.thread = m.group(3);
    this.logger = m.group(4);
    this.message = m.group(5);
  }

  /**
   * @return <code>true</code> if the line starts with a date and time, as the lines of events do.
   */
  public static boolean isProbablyEvent(String line) {
    return START.matcher(line).matches();
  }

  /**
   * @return the event of the line, or <code>null</code> if the line is not the start of an event.
   */
  public static @Nullable GeneralEvent parse(String line) {
    Matcher m = LINE.matcher(line);
    return m.matches() ? new GeneralEvent(m) : null;
  }

  /**
   * Adds a line following the event (usually a stack trace).
   */
  public void appendToThrowable(String line) {
    if (this.throwable == null) this.throwable = new StringBuilder();
    this.throwable.append(line).append('\n');
  }

  public String getDatetime() {
    return this.datetime;
  }

  public String getLevel() {
    return this.level;
  }

  public String getMessage() {
    return this.message;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("event", this.throwable != null);
    xml.attribute("datetime", this.datetime);
    xml.attribute("level", this.level);
    xml.attribute("thread", this.thread);
    xml.attribute("logger", this.logger);
    xml.attribute("message", this.message);
    if (this.throwable != null) {
      xml.openElement("throwable", false);
      xml.writeText(this.throwable.toString());
      xml.closeElement();
    }
    xml.closeElement();
  }
}
