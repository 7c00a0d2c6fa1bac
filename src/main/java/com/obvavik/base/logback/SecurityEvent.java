/*
 * Holds one security log line split into fields, and writes it as an XML event element. parse
 * reads the line left to right on single spaces: datetime, level, method, path, IP, event type,
 * member:username, an optional quoted user agent, then the message after " - ". A line that is
 * null, shorter than 38 characters, or missing any separator gives null instead of an exception.
 * toXML also derives browser and platform attributes from the stored user agent string.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.web.UserAgent;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

//"DATETIME LEVEL METHOD PATH IP TYPE MEMBER_ID:USERNAME "USER_AGENT" - MESSAGE..."

/**
 * A security event.
 *
 */
public final class SecurityEvent implements XMLWritable {

  /**
   * Minimum length of a line to be parsed as a security event.
   */
  private static final int MIN_LINE_SIZE = 38;

  /**
   * datetime, level and message have no default and stay null unless parse sets them.
   */
  private String datetime;
  private String level;
  private String method              = "GET";
  private String path                = "/";
  private String ip                  = "0.0.0.0";
  private EventType eventType        = EventType.OTHER;
  private String member              = "";
  private String username            = "anonymous";
  private String userAgent           = "";
  private String message;

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("event");
    xml.attribute("datetime", this.datetime);
    xml.attribute("level", this.level);
    xml.attribute("method", this.method);
    xml.attribute("path", this.path);
    xml.attribute("ip", this.ip);
    xml.attribute("type", this.eventType.id());
    xml.attribute("member", this.member);
    xml.attribute("username", this.username);
    xml.attribute("message", this.message);
    xml.attribute("user-agent", this.userAgent);
    // The user agent is parsed again on every toXML call and is not kept.
    UserAgent ua = UserAgent.fromString(this.userAgent);
    xml.attribute("browser", ua.getBrowser());
    xml.attribute("browser-type", ua.getBrowserType());
    xml.attribute("browser-version", ua.getBrowserMajorVersion());
    xml.attribute("device-type", ua.getDeviceType());
    xml.attribute("platform", ua.getPlatform());
    xml.attribute("platform-version", ua.getPlatformVersion());
    xml.closeElement();
  }

  public EventType getEventType() {
    return eventType;
  }

  public String getLevel() {
    return level;
  }

  public String getDatetime() {
    return datetime;
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public String getIp() {
    return ip;
  }

  public String getMember() {
    return member;
  }

  public String getUsername() {
    return username;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Returns null rather than throwing for any malformed line, so callers can skip lines that fail
   * to parse.
   */
  public static @Nullable SecurityEvent parse(@Nullable String line) {
    if (line == null || line.length() < MIN_LINE_SIZE)
      return null;

    int len = line.length();
    int pos = 0;

    // Datetime
    int end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String datetime = line.substring(pos, end);
    pos = end + 1;

    // Level: e.g. "INFO "
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String level = line.substring(pos, end);
    pos = end + 1;
    // Skips at most one extra space, so a level padded to five characters such as "INFO  GET"
    // still yields "INFO" and then "GET".
    if (pos < len && line.charAt(pos) == ' ')
      pos++;

    // Method: e.g. "GET "
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String method = line.substring(pos, end);
    pos = end + 1;

    // Path: e.g. "/"
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String path = line.substring(pos, end);
    pos = end + 1;

    // IP: e.g. "0.0.0.0"
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String ip = line.substring(pos, end);
    pos = end + 1;

    // Event type: e.g. "other"
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String type = line.substring(pos, end);
    pos = end + 1;

    // Member id + username: e.g. "123:username"
    end = line.indexOf(' ', pos);
    if (end < 0)
      return null; // invalid format

    String memberUsername = line.substring(pos, end);
    pos = end + 1;

    // Splits at the first colon only. "123:jdoe" gives member "123" and username "jdoe", while
    // "anonymous" with no colon gives member "" and username "anonymous".
    int colon = memberUsername.indexOf(':');
    String member = colon >= 0 ? memberUsername.substring(0, colon) : "";
    String username = colon >= 0 ? memberUsername.substring(colon + 1) : memberUsername;

    // User agent: e.g. "Mozilla/5.0 ..."
    String userAgent = "";

    // The user agent is optional; if the next character is not a quote it stays "". A quoted agent
    // ends at the next quote, so it cannot itself contain one.
    if (pos < len && line.charAt(pos) == '"') {
      int closeQuote = line.indexOf('"', pos + 1);
      if (closeQuote < 0)
        return null; // invalid format

      userAgent = line.substring(pos + 1, closeQuote);
      pos = closeQuote + 1;
    }

    // Message: everything after the dash separator
    int dashPos = line.indexOf(" - ", pos - 1);
    if (dashPos < 0)
      return null; // invalid format

    String message = line.substring(dashPos + " - ".length());

    SecurityEvent event = new SecurityEvent();
    event.datetime = datetime;
    event.level = level;
    event.method = method;
    event.path = path;
    event.ip = ip;
    // Type ids that match no EventType become OTHER.
    event.eventType = SecurityLog.EventType.fromId(type);
    event.member = member;
    event.username = username;
    event.userAgent = userAgent;
    event.message = message;

    return event;

  }
}
