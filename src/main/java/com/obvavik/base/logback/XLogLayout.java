package com.obvavik.base.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Marker;

/**
 * The logback layout of the XML logs (xlogs) written by the {@link XLoggerAdaptor}s: one
 * <code>event</code> element per event, its attributes taken from the {@link XLoggable} logged and
 * its content written by it, so that an xlog file is a sequence of event elements.
 *
 * <pre>{@code
 * <event level="INFO" timestamp="1721290530000" datetime="2024-07-18T10:15:30+10:00" ticket="..."
 *   title="..." username="..." group="..." groupid="..." type="start">...</event>
 * }</pre>
 *
 * <p>Events marked <code>silent</code> (rollover checks) write nothing, those marked
 * <code>comment</code> write an XML comment, and other messages an event with a message attribute.
 */
public final class XLogLayout extends LayoutBase<ILoggingEvent> {

  private static final DateTimeFormatter DATETIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  @Override
  public String doLayout(ILoggingEvent event) {
    if (hasMarker(event, "silent")) return "";
    if (hasMarker(event, "comment"))
      return "<!-- " + event.getFormattedMessage().replaceAll("-(?=-)", "- ") + " -->" + CoreConstants.LINE_SEPARATOR;
    StringBuilder xml = new StringBuilder("<event");
    attribute(xml, "level", event.getLevel().toString());
    attribute(xml, "timestamp", Long.toString(event.getTimeStamp()));
    attribute(xml, "datetime", DATETIME.format(
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault())));
    Object[] args = event.getArgumentArray();
    XLoggable xlog = args != null && args.length > 0 && args[0] instanceof XLoggable x ? x : null;
    try {
      if (xlog != null) {
        attribute(xml, "ticket", xlog.getTicket());
        attribute(xml, "title", xlog.getTitle());
        attribute(xml, "username", xlog.getUser());
        attribute(xml, "group", xlog.getGroup());
        attribute(xml, "groupid", xlog.getGroupID() != null ? xlog.getGroupID().toString() : null);
        attribute(xml, "type", xlog.getType() != null ? xlog.getType().id() : null);
        xml.append('>');
        xlog.toXMLLog(xml);
      } else {
        attribute(xml, "message", event.getFormattedMessage());
        xml.append('>');
      }
    } catch (IOException | RuntimeException ex) {
      addError("Unable to write event to xlog", ex);
    }
    if (event.getThrowableProxy() != null) {
      xml.append("<throwable>")
         .append(XMLUtils.escapeAttValue(ThrowableProxyUtil.asString(event.getThrowableProxy())))
         .append("</throwable>");
    }
    return xml.append("</event>").append(CoreConstants.LINE_SEPARATOR).toString();
  }

  private static boolean hasMarker(ILoggingEvent event, String name) {
    if (event.getMarkerList() == null) return false;
    for (Marker marker : event.getMarkerList()) {
      if (marker.contains(name)) return true;
    }
    return false;
  }

  private static void attribute(StringBuilder xml, String name, String value) {
    if (value != null)
      xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value)).append('"');
  }
}
