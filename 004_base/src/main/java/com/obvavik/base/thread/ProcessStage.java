/*
 * Holds one task's current status and message and renders them as a log entry, taking ticket,
 * user, title and group from the owning ProcessThread. CANCELLED, FAILED and COMPLETED count as
 * finished; the log type is START only while INITIALISED, END once finished, and null otherwise.
 */
package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Object containing thread status. For extra information on the thread
 * (total number of stages, current stage, last entry, etc.), then these
 * should be calculated from the thread itself.
 */
public final class ProcessStage implements XLoggable {

  public enum Status {
    INITIALISED, INPROGRESS, ERROR, WARNING, CANCELLED, COMPLETED, FAILED
  }

  /**
   * Volatile so a status written by the worker is visible to other threads, such as the sweep
   * through isFinished; the message field is not volatile.
   */
  private volatile Status status = Status.INITIALISED;
  private @Nullable String message = null;

  private final ProcessThread thread;

  public ProcessStage(ProcessThread owner) {
    this.thread = owner;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public boolean isFinished() {
    // ERROR and WARNING do not count as finished, so a task in either state stays registered.
    return status.equals(Status.CANCELLED) || status.equals(Status.FAILED) || status.equals(Status.COMPLETED);
  }

  public void setMessage(@Nullable String message) {
    this.message = message;
  }

  public @Nullable String getMessage() {
    return this.message;
  }

  public Status getStatus() {
    return status;
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<thread");
    attribute(xml, "status", this.status.toString());
    // A message starting with "<threadid " is inserted as raw child content rather than as an
    // attribute. Example: COMPLETED with "done" gives <thread status="COMPLETED" message="done"
    // />.
    if (this.message != null && this.message.startsWith("<threadid ")) {
      xml.append(">");
      xml.append(this.message);
      xml.append("</thread>");
    } else if (this.message != null) {
      attribute(xml, "message", this.message);
      xml.append(" />");
    } else {
      xml.append(" />");
    }
  }

  @Override
  public @Nullable String getTicket() {
    return this.thread.getThreadID();
  }

  @Override
  public String getUser() {
    return this.thread.getUsername();
  }

  @Override
  public String getTitle() {
    return this.thread.getName();
  }

  @Override
  public Long getGroupID() {
    return this.thread.getGroupID();
  }

  @Override
  public String getGroup() {
    return this.thread.getGroup();
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    // INPROGRESS, ERROR and WARNING fall through to null.
    if (this.status == Status.INITIALISED)
      return TYPE.START;
    if (isFinished()) return TYPE.END;
    return null;
  }

  /**
   * Only the value is escaped; the name is written as given.
   */
  static void attribute(Appendable xml, String name, String value) throws IOException {
    xml.append(' ');
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }
}
