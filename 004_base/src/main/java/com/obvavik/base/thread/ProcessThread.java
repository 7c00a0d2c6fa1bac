/*
 * Base for a background task. Subclasses implement process, report progress through updateStatus,
 * and end with complete, which picks the final status from the cancel flag, then the fail message,
 * then the error flag. run wraps process so that a throwable, or a return without a finished
 * stage, still ends FAILED. The manager gives each instance its ID and logger before it runs.
 * Every status update stamps lastUpdated, which the manager's stale sweep reads, and can write the
 * stage to that logger. print renders identity and current stage.
 */
package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;

public abstract class ProcessThread implements Runnable, XMLWritable, UniversallyPrintable {

  private final String username;

  private final Long groupId;

  private final String group;

  private String name;

  /**
   * Volatile because cancel is called from other threads while the worker polls wasCancelled.
   */
  private volatile boolean wasCancelled = false;
  /**
   * Set by an ERROR update and never cleared; complete then ends FAILED even without a fail
   * message.
   */
  private boolean hasError = false;
  private boolean hasWarning = false;

  private @Nullable String threadId = null;

  private final ProcessStage status;

  private @Nullable ProcessLogger logger = null;

  /**
   * When the last time the status was updated.
   */
  private volatile long lastUpdated;

  /**
   * When the process was started.
   */
  private Date started;

  /**
   * If the process failed, this is an explanation why.
   */
  private @Nullable String failMessage = null;

  protected ProcessThread(String username, String name, Long groupId, String groupName) {
    this.username = username;
    this.name = name;
    this.groupId = groupId;
    this.group = groupName;
    this.status = new ProcessStage(this);
    this.lastUpdated = System.currentTimeMillis();
    this.started = new Date();
  }

  protected ProcessThread(String username, String name, @Nullable Group group) {
    this.username = username;
    this.name = name;
    // Without a group the task gets group ID -1 and name "~".
    this.groupId = group != null? group.getId().longValue() : -1L;
    this.group = group != null? group.getName() : "~";
    this.status = new ProcessStage(this);
    this.lastUpdated = System.currentTimeMillis();
    this.started = new Date();
  }

  /**
   * The ID is assigned only once; later calls replace just the logger.
   */
  public final void setIDAndLogger(String id, ProcessLogger logger) {
    if (this.threadId == null)
      this.threadId = id;
    this.logger = logger;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final @Nullable String getFailMessage() {
    return this.failMessage;
  }

  public final String getName() {
    return this.name;
  }

  public final String getUsername() {
    return this.username;
  }

  public final @Nullable String getThreadID() {
    return this.threadId;
  }

  public final @Nullable ProcessLogger getLogger() {
    return this.logger;
  }

  public final Long getGroupID() {
    return this.groupId;
  }

  public final String getGroup() {
    return this.group;
  }

  public final boolean isFinished() {
    return status.isFinished();
  }

  public void cancel() {
    this.wasCancelled = true;
  }

  public final boolean hasError() {
    // A fail message alone counts as an error, even before complete runs.
    return this.hasError || this.failMessage != null;
  }

  public final boolean hasWarning() {
    return this.hasWarning;
  }

  public final void updateStatus(Status status, String message) {
    updateStatus(status, message, true);
  }

  /**
   * Only records the reason; the stage changes when complete is called.
   */
  public final void fail(String message) {
    this.failMessage = message;
  }

  public final boolean wasCancelled() {
    return this.wasCancelled;
  }

  /**
   * Example: a cancelled task that also has a fail message ends CANCELLED with "<name> was
   * cancelled."; with no flags and a null message it ends COMPLETED with "<name> succeeded.". The
   * update is logged.
   */
  public final void complete(@Nullable String successMessage) {
    if (this.wasCancelled)
      updateStatus(Status.CANCELLED, this.name + " was cancelled.");
    else if (this.failMessage != null) {
      updateStatus(Status.FAILED, this.failMessage);
    } else if (this.hasError)
      updateStatus(Status.FAILED, this.name + " failed due to one or more unknown errors.");
    else
      updateStatus(Status.COMPLETED, successMessage == null ? this.name + " succeeded." : successMessage);
  }

  @Override
  public void run() {
    try {
      process();
    } catch (Throwable ex) {
      LoggerFactory.getLogger(ProcessThread.class).error("Process thread failed", ex);
      String message = ex.getMessage();
      fail(message == null? "An unknown error occurred in the process" : message);
      complete("failed");
    } finally {
      // Covers a process that returns without calling complete; one that completed itself keeps
      // its status.
      if (!this.status.isFinished()) {
        // fail and complete will update the status if required
        fail("The process failed to finish appropriately");
        complete("failed");
      }
    }
  }

  public abstract void process();

  /**
   * Returns a snapshot of status and message that later updates do not change.
   */
  public ProcessStage getCurrentStatus() {
    ProcessStage cloned = new ProcessStage(this);
    cloned.setMessage(this.status.getMessage());
    cloned.setStatus(this.status.getStatus());
    return cloned;
  }

  /**
   * With log false the stage and timestamp still change but nothing is logged; logging is also
   * skipped while no logger is assigned.
   */
  public void updateStatus(Status status, @Nullable String message, boolean log) {
    this.lastUpdated = System.currentTimeMillis();
    this.status.setStatus(status);
    this.status.setMessage(message);

    if (log && this.logger != null)
      this.logger.threadStatus(this.status);

    // The flags are sticky: a later INPROGRESS update does not reset them.
    if (status == Status.ERROR)
      this.hasError = true;
    else if (status == Status.WARNING)
      this.hasWarning = true;
  }

  @Override
  public final String toString() {
    StringBuilder out = new StringBuilder();
    out.append("Thread Id=").append(this.threadId);
    out.append(" Name=").append(this.name);
    out.append(" User=").append(this.username);
    out.append(" Group=").append(this.group);
    if (this.status != null) {
      out.append(" Status=").append(this.status.getStatus());
      out.append(" Message=").append(this.status.getMessage());
    }
    return out.toString();
  }

  public final String toXML() {
    XMLOutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    return xml.toString();
  }

  @Deprecated(since = "6.0000")
  public final void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public final void print(OutputPrinter out) {
    out.startObject("thread");
    out.field("id", this.threadId);
    out.field("name", this.name);
    out.field("username", this.username);
    out.field("groupid", this.groupId.longValue());
    // started records construction time, not when execution began.
    out.field("started", ISO8601.format(this.started.getTime(), ISO8601.DATETIME));
    if (this.status != null) {
      if (this.status.getStatus() != null)
        out.field("status", this.status.getStatus().toString().toLowerCase());
      String message = this.status.getMessage();
      // A message starting with "<" is copied as XML markup inside a message object; any other
      // message goes in as a plain message field.
      if (message != null && message.startsWith("<")) {
        out.startObject("message");
        out.field("message", message, FieldOption.XML_COPY);
        out.endObject();
      } else if (message != null)
        out.field("message", message, FieldOption.XML_ELEMENT);
    }
    // Lets subclasses add fields inside the thread object before it closes.
    writeThreadElements(out);
    out.endObject();
  }

  public void writeThreadElements(OutputPrinter out) {
    // do nothing
  }

  public final long getLastUpdated() {
    return this.lastUpdated;
  }

}
