package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;

/**
 * The stages of a process and related information.
 *
 * <p>A status can be set to contain a message for the user.
 *
 */
public final class ProcessStage implements XLoggable {

  /**
   * The enumeration of the possible progress status. <br/>
   *
   */
  public enum Status {

    /**
     * Indicates that the thread is ready to be submitted to the executor
     */
    INITIALISED,

    /**
     * The process is running.
     */
    INPROGRESS,

    /**
     * There was an error.
     */
    ERROR,

    /**
     * There was a warning.
     */
    WARNING,

    /**
     * The process was cancelled.
     */
    CANCELLED,

    /**
     * The process completed successfully.
     */
    COMPLETED,

    /**
     * The process failed.
     */
    FAILED
  }

  /**
   * The current status.
   */
  private Status _status = Status.INITIALISED;

  /**
   * The message associated with the status - could be null.
   */
  private String _message = null;

  /**
   * The thread using this status.
   */
  private final ProcessThread _thread;

  /**
   * Create a new status.
   */
  public ProcessStage(ProcessThread owner) {
    // Ticket, user, title and group are read from the thread on every call, so they reflect later
    // changes such as setName.
    this._thread = owner;
  }

  public void setStatus(Status status) {
    this._status = status;
  }

  /**
   * Only CANCELLED, FAILED and COMPLETED are terminal. ERROR and WARNING leave the process
   * unfinished.
   */
  public boolean isFinished() {
    return this._status.equals(Status.CANCELLED) ||
           this._status.equals(Status.FAILED) ||
           this._status.equals(Status.COMPLETED);
  }

  public void setMessage(String message) {
    this._message = message;
  }

  public String getMessage() {
    return this._message;
  }

  public Status getStatus() {
    return this._status;
  }

  // -------------------------------------- XLOGABLE METHODS --------------------------------------

  @Override
  public final void toXMLLog(Appendable xml) throws IOException {
    // Writes for example <thread status="COMPLETED" message="Done" />. The message is escaped and
    // is left out when null.
    xml.append("<thread");
    attribute(xml, "status", this._status.toString());
    if (this._message != null) {
      attribute(xml, "message", this._message);
    }
    xml.append(" />");
  }

  @Override
  public final String getTicket() {
    return this._thread.getThreadID();
  }

  @Override
  public final String getUser() {
    return this._thread.getUsername();
  }

  @Override
  public final String getTitle() {
    return this._thread.getName();
  }

  @Override
  public final Long getGroupID() {
    return this._thread.getGroupID();
  }

  @Override
  public final String getGroup() {
    return this._thread.getGroup();
  }

  @Override
  public XLoggable.TYPE getType() {
    // START only while INITIALISED, END once finished, and null for INPROGRESS, ERROR and WARNING.
    return this._status == Status.INITIALISED ? XLoggable.TYPE.START : (this.isFinished() ? XLoggable.TYPE.END : null);
  }

  /**
   * Prepends a space, producing for example ' status="ERROR"'.
   */
  static void attribute(Appendable xml, String name, String value) throws IOException {
    xml.append(' ');
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }
}
