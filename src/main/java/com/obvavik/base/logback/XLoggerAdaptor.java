/*
 * Base class for named loggers that write XLoggable events to a logger named "OBVAVIK." plus
 * the given name, each with its own directory under Location.getFolder(). Each level method
 * records when it last wrote, passes the event as the single argument of a "{}" message, and the
 * info, warn and error methods also add to the per-group counters in LogSummaryCache. Every
 * constructed adaptor joins a static list that ensureRollover scans. Adaptors idle for more than
 * an hour get a silent empty message, so their rolling appenders can move to a new file before old
 * logs are read; TicketLog calls this before reading xlog files.
 */
package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public abstract class XLoggerAdaptor {

  /**
   * One placeholder, filled with the XLoggable passed to each level method.
   */
  private static final String SELF = "{}";

  /**
   * To memorise which loggers where created so we can check rollovers periodically.
   */
  private static final List<XLoggerAdaptor> ADAPTORS = new CopyOnWriteArrayList<>();

  /**
   * A silent marker, so no extra log is displayed on the stdout/console appenders.
   */
  private static final Marker SILENT = MarkerFactory.getMarker("silent");

  /**
   * The time at which the logger was last written to.
   */
  private long lastChecked = 0;

  /**
   * The name of the logger (without the category).
   */
  private final String name;

  /**
   * The directory where this logger is or will be writing to if used.
   */
  private final File directory;

  /**
   * The underlying slf4j logger.
   */
  private final Logger logger;

  /**
   * Creates a logger with the specified category.
   *
   * @param name the name (a.k.a category) of the log (cannot start with OBVAVIK.)
   */
  protected XLoggerAdaptor(String name) {
    // The logger keeps the name as given while the directory and file names use lower case, e.g.
    // "Index" gives logger "OBVAVIK.Index" and directory "index".
    this.name = name.toLowerCase();
    this.logger = LoggerFactory.getLogger("OBVAVIK." + name);

    // directory
    this.directory = new File(Location.getFolder(), getLogDirectory());
    // Missing directories are created; failing to create them stops construction with an
    // IllegalStateException.
    if (!this.directory.exists() && !this.directory.mkdirs())
      throw new IllegalStateException("Invalid log directory: " + this.directory.getAbsolutePath());
    // An existing path that is a plain file is also rejected.
    if (!this.directory.isDirectory())
      throw new IllegalStateException("Invalid log directory (not a folder): " + this.directory.getAbsolutePath());

    logger.info(MarkerFactory.getMarker("comment"), "ObvaVik restarting");
    // Registration comes last, so an adaptor whose directory check failed is never scanned for
    // rollover.
    ADAPTORS.add(this);
  }

  /**
   * @return The directory where this logger is or will be writing to if enabled for use.
   */
  public final String getLogDirectory() {
    return this.name;
  }

  /**
   * @return The directory where the log is or will be created if enabled for use.
   */
  public final File getDirectory() {
    return this.directory;
  }

 /**
  * @return the name of the log file generated
  */
  public final String getLogFileName() {
    return this.name + ".xlog";
  }

  /**
   * @return the underlying Logger instance.
   */
  public final Logger getLogger() {
    return this.logger;
  }

  public final void debug(XLoggable xlog) {
    // The time is only recorded when the level is enabled, since a disabled level writes nothing
    // and cannot trigger a rollover.
    if (this.logger.isDebugEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.debug(SELF, xlog);
  }

  public final void info(XLoggable xlog) {
    if (this.logger.isInfoEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.info(SELF, xlog);
    // The counter arguments are info, warn and error counts, so info adds (1, 0, 0); counting
    // happens whether or not the level is enabled.
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 1, 0, 0);
  }

  public final void warn(XLoggable xlog) {
    if (this.logger.isWarnEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.warn(SELF, xlog);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 1, 0);
  }

  public final void error(XLoggable xlog) {
    if (this.logger.isErrorEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.error(SELF, xlog);
    // For the "index" logger, errors of type FAIL or END are logged but not counted; every other
    // error adds (0, 0, 1).
    if (!"index".equals(this.name) || (xlog.getType() != XLoggable.TYPE.FAIL && xlog.getType() != XLoggable.TYPE.END))
      LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 0, 1);
  }

  public final void debug(XLoggable xlog, Throwable throwable) {
    if (this.logger.isDebugEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.debug(SELF, xlog, throwable);
  }

  public final void info(XLoggable xlog, Throwable throwable) {
    if (this.logger.isInfoEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.info(SELF, xlog, throwable);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 1, 0, 0);
  }

  public final void warn(XLoggable xlog, Throwable throwable) {
    if (this.logger.isWarnEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.warn(SELF, xlog, throwable);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 1, 0);
  }

  public final void error(XLoggable xlog, Throwable throwable) {
    if (this.logger.isErrorEnabled())
      this.lastChecked = System.currentTimeMillis();
    this.logger.error(SELF, xlog, throwable);
    if (!"index".equals(this.name) || (xlog.getType() != XLoggable.TYPE.FAIL && xlog.getType() != XLoggable.TYPE.END))
      LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 0, 1);
  }

  /**
   * Ensures that the rolling log file appender have performed their rollover if
   * necessary.
   *
   * <p>This was needed because sometimes we have not written to the loggers for a while
   * and therefore the logging library doesn't know that it needs to create a new log
   * file. The consequence being access to old logs always gives the most recent results.
   *
   */
  protected static void ensureRollover() {
    // One hour in milliseconds, 3,600,000.
    final long oneHour = 1000 * 60 * 60;
    long now = System.currentTimeMillis();
    for (XLoggerAdaptor adaptor : ADAPTORS) {
      // E.g. an adaptor last written 90 minutes ago gets a rollover check, and its time is set to
      // now so it is not checked again for an hour.
      if (now - adaptor.lastChecked > oneHour) {
        checkRollover(adaptor.logger);
        adaptor.lastChecked = now;
      }
    }
  }

  /**
   * Writes an empty message so as to trigger a rollover if available.
   *
   * @param logger the logger to do the rollover for
   */
  static void checkRollover(Logger logger) {
    // The error level lets the message pass usual level thresholds so the appender is invoked,
    // while the marker lets appenders filter it out.
    logger.error(SILENT, "");
  }

}
