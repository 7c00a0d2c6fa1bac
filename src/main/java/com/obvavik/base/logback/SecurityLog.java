/*
 * Static entry point for writing security events to the "OBVAVIK.Security" logger and for
 * locating the security log files. Each event type supplies the marker written with the line.
 * Every info, warn and alert call also adds one to that type's counters in LogSummaryCache, while
 * debug only logs. setup copies request and session user details into the SLF4J MDC, which is per
 * thread, so it must run on the request's thread before logging for those fields to appear.
 * Housekeeping methods delete summary files whose day no longer has any archive.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class SecurityLog {

  private static final Logger LOGGER = LoggerFactory.getLogger("OBVAVIK.Security");

  /**
   * The name of the security log.
   */
  public static final String NAME = "security";

  /**
   * The id is derived from the constant name: lower case, with underscores turned into hyphens, so
   * FORBIDDEN_ACCESS becomes "forbidden-access". That id names the marker and is the token fromId
   * matches when log lines are read back. The code is the key used in the summary cache.
   */
  public enum EventType {
    AUTHENTICATION(1),
    ACCOUNT_CHANGE(2),
    CSRF(3),
    DELETION(4),
    EMAIL_CHANGE(5),
    FORBIDDEN_ACCESS(6),
    USERNAME_CHANGE(7),
    PASSWORD_CHANGE(8),
    CONFIGURATION_CHANGE(9),
    MFA(10),
    OAUTH(11),
    OTHER(0);

    private final String id;
    private final Marker marker;
    private final int code;

    EventType(int code) {
      this.id = name().toLowerCase().replace('_', '-');
      this.marker = MarkerFactory.getMarker(this.id);
      this.code = code;
    }

    public String id() {
      return this.id;
    }

    public Marker marker() {
      return this.marker;
    }

    public long code() {
      return this.code;
    }

    /**
     * Linear scan. An unknown or null id returns OTHER rather than throwing.
     */
    public static EventType fromId(String id) {
      for (EventType type : values()) {
        if (type.id.equals(id))
          return type;
      }
      return OTHER;
    }
  }

  /**
   * Cannot be instantiated; this is a utility class.
   */
  private SecurityLog() {
  }

  public static void deleteOldSummaryFiles() {
    deleteOldSummaryFiles(getFolder());
  }

  public static void deleteOldAccessSummaryFiles() {
    File logs = Location.getFolder();
    deleteOldSummaryFiles(new File(logs, "access"));
  }

  /**
   * For each summary file, the date comes from its name, and the file is deleted when no archive
   * of the folder's log exists for that date. A "security" folder checks "security.log" and any
   * other folder, e.g. "access", checks "access.xlog". A folder that cannot be listed is ignored,
   * and a failed delete is logged while the loop goes on.
   */
  public static void deleteOldSummaryFiles(File dir) {
    File[] summaries = dir.listFiles(OverallSummaryBuilder.SUMMARY_FILTER);
    String dirName = dir.getName();

    if (summaries == null)
      return;

    for (File summary : summaries) {
      String date = OverallSummaryBuilder.getSummaryDate(summary);
      String logFileName = dirName + ("security".equals(dirName) ? ".log" : ".xlog");
      if (!LogArchives.hasArchives(dir, logFileName, date)) {
        // Delete unused summary file
        try {
          Files.delete(summary.toPath());
        } catch (IOException ex) {
          LOGGER.warn("Failed to delete {} log file {}", dirName, summary.getName(), ex);
        }
      }
    }
  }

  /**
   * Return the folder where the security logs are stored.
   *
   * @return The corresponding folder
   */
  public static File getFolder() {
    File logs = Location.getFolder();
    return new File(logs, NAME);
  }

  public static List<File> getFiles(Date date) {
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    File[] logFiles = getFolder().listFiles(filter);
    // Unlike deleteOldSummaryFiles, a folder that cannot be listed is an error here rather than an
    // empty result.
    if (logFiles == null)
      throw new IllegalArgumentException("Unable to list files in security log directory!");
    return LogArchives.inReadingOrder(logFiles);
  }

  /**
   * Sets the MDC keys path, method, ip and useragent, plus memberid and username. The user keys
   * are set only when both session attributes exist; otherwise they are removed, so values left on
   * this thread by an earlier request are not carried over.
   */
  public static void setup(HttpServletRequest req) {
    MDC.put("path", req.getRequestURI());
    MDC.put("method", req.getMethod());
    MDC.put("ip", SecurityUtils.getRemoteIP(req));
    MDC.put("useragent", SecurityUtils.getUserAgent(req));
    // Passing false means no session is created just for logging.
    HttpSession session = req.getSession(false);
    if (session != null) {
      Object memberId = session.getAttribute("ps-memberid");
      Object username = session.getAttribute("ps-username");
      if (memberId != null && username != null) {
        setUserMDC(memberId.toString(), username.toString());
      } else {
        resetUserMDC();
      }
    } else {
      resetUserMDC();
    }
  }

  /**
   * Sets only the user keys for the current thread, leaving the request keys as they are.
   */
  public static void setupUser(Member member) {
    setUserMDC(member.getId().toString(), member.getUsername());
  }

  private static void setUserMDC(String memberId, String username) {
    MDC.put("memberid", memberId);
    MDC.put("username", username);
  }

  private static void resetUserMDC() {
    MDC.remove("memberid");
    MDC.remove("username");
  }

  /**
   * Logs at ERROR and counts an error. The last three increments are info, warning and error, and
   * they are added whether or not the logger level lets the message through.
   */
  public static void alert(EventType type, String message) {
    LOGGER.error(toMarker(type), message);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 0L, 0L, 1L);
  }

  public static void alert(EventType type, String message, @Nullable Object...args) {
    LOGGER.error(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 0L, 0L, 1L);
  }

  public static void warn(EventType type, String message) {
    LOGGER.warn(toMarker(type), message);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 0L, 1L, 0L);
  }

  public static void warn(EventType type, String message, @Nullable Object...args) {
    LOGGER.warn(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 0L, 1L, 0L);
  }

  public static void info(EventType type, String message) {
    LOGGER.info(toMarker(type), message);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 1L, 0L, 0L);
  }

  public static void info(EventType type, String message, @Nullable Object...args) {
    LOGGER.info(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code, 1L, 0L, 0L);
  }

  /**
   * Debug events are logged only and never counted in the summary cache.
   */
  public static void debug(EventType type, String message) {
    LOGGER.debug(toMarker(type), message);
  }

  public static void debug(EventType type, String message, @Nullable Object...args) {
    LOGGER.debug(toMarker(type), message, args);
  }

  private static Marker toMarker(EventType type) {
    return type.marker();
  }
}
