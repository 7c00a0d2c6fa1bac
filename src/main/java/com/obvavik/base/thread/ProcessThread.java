package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class for any type of process that may take time such as migration,
 * repeater, new context scripts, etc.
 *
 * <p>The application asynchronously calls this class to perform the actual
 * action. Implementers will just need to write the code for the action and
 * correctly handle status reporting.
 *
 * <p>Each thread contains:
 * <ul>
 *   <li>a unique identifier</li>
 *   <li>a user name</li>
 *   <li>a user therefore belongs to a group</li>
 *   <li>a status object to report the progress</li>
 *   <li>a cancelled property</li>
 * </ul>
 *
 */
public abstract class ProcessThread implements Runnable, XMLWritable, UniversallyPrintable {

  // Class variables
  // ------------------------------------------------------------------------------------------

  /**
   * The user that this thread is being executed under.
   */
  private final String _username;

  /**
   * The group this thread is being executed under.
   */
  private final Long _groupid;

  /**
   * The name of the group this thread is being executed under.
   */
  private final String _group;

  /**
   * The name of this thread.
   */
  private String _name;

  /**
   * Indicate if this thread was cancelled
   */
  private volatile boolean _wasCancelled = false;
  /**
   * Indicate if this thread has an error at some point
   */
  private boolean _hasError = false;

  /**
   * A unique identifier for this thread.
   */
  private String _threadid = null;

  /**
   * The status of this thread.
   */
  private final ProcessStage _status;

  /**
   * The logger for thread progress.
   */
  private ProcessLogger _logger = null;

  /**
   * Last time this thread was updated or accessed.
   */
  private long _lastUpdated;

  /**
   * Message to indicate failure.
   */
  private String failMessage = null;

  // Constructors
  // ------------------------------------------------------------------------------------------

  /**
   * Create a thread with the given group ID and name.
   *
   * @param username  the username
   * @param name      the name of the thread
   * @param groupid   The group ID
   * @param groupname The group name
   */
  protected ProcessThread(String username, String name, Long groupid, String groupname) {
    this._username = username;
    this._name = name;
    this._groupid = groupid;
    this._group = groupname;
    this._status = new ProcessStage(this);
    // The cleanup timeout counts from construction until the first status update.
    this._lastUpdated = System.currentTimeMillis();
  }

  /**
   * Create a thread for a group; if the group is <code>null</code>, the group ID is -1
   * and the group name is "~".
   *
   * @param username the username
   * @param name     the name of the thread
   * @param group    the group
   */
  protected ProcessThread(String username, String name, Group group) {
    this._username = username;
    this._name = name;
    // A null group gives group ID -1 and name "~".
    this._groupid = group != null ? group.getId().longValue() : -1L;
    this._group = group != null ? group.getName() : "~";
    this._status = new ProcessStage(this);
    this._lastUpdated = System.currentTimeMillis();
  }

  /**
   * Create a thread without a name.
   *
   * @param user  the username
   * @param group the group
   */
  protected ProcessThread(String user, Group group) {
    this(user, null, group);
  }

  // Instance methods
  // ------------------------------------------------------------------------------

  /**
   * Sets the threadID and the logger for this thread.
   *
   * @param id     The id to use
   * @param logger The logger to use
   */
  public final void setIDAndLogger(String id, ProcessLogger logger) {
    // Make sure it's not set twice
    if (this._threadid == null) {
      // The ID can be set only once; later calls keep it but still replace the logger.
      this._threadid = id;
    }
    this._logger = logger;
  }

  /**
   * Sets the name of this thread.
   *
   * @param name The name - can be <code>null</code>
   */
  public final void setName(String name) {
    this._name = name;
  }

  /**
   * Failure message set if the thread fails, otherwise - null.
   *
   * @return failure message
   */
  public final String getFailMessage() {
    return failMessage;
  }

  /**
   * Returns the name of this thread.
   *
   * @return The name
   */
  public final String getName() {
    return this._name;
  }

  /**
   * Returns the user for this thread.
   *
   * @return The user
   */
  public final String getUsername() {
    return this._username;
  }

  /**
   * Returns the ID of this thread.
   *
   * @return The threadID of this thread
   */
  public final String getThreadID() {
    return this._threadid;
  }

  /**
   * Returns the logger being used by this thread to log data during
   * processing.
   *
   * @return The logger being used
   */
  public final ProcessLogger getLogger() {
    return this._logger;
  }

  /**
   * Returns the group ID the user of this thread belongs to.
   *
   * @return The group ID
   */
  public final Long getGroupID() {
    return this._groupid;
  }

  /**
   * Returns the group name the user of this thread belongs to.
   *
   * @return The group name
   */
  public final String getGroup() {
    return this._group;
  }

  /**
   * Indicates whether the thread process has finished.
   *
   * @return <code>true</code> if successful, failed or cancelled. <code>false</code> if the process isn't finished.
   */
  public final boolean isFinished() {
    return this._status.isFinished();
  }

  /**
   * Cancels the process
   */
  public void cancel() {
    // Only raises the flag. The status becomes CANCELLED only when complete() is called.
    this._wasCancelled = true;
  }

  /**
   * Indicates whether the process failed.
   *
   * @return <code>true</code> if an error ever occurred. <code>false</code> otherwise
   */
  public final boolean hasError() {
    // Stays true once any ERROR status was recorded or fail() was called, even if later statuses
    // are not errors.
    return this._hasError || this.failMessage != null;
  }

  /**
   * Updates the status of the thread to the specified value with the given
   * {@link ProcessStage.Status} and logs it.
   *
   * @param status  The status to set
   * @param message The message to add
   */
  public final void updateStatus(ProcessStage.Status status, String message) {
    updateStatus(status, message, true);
  }

  /**
   * Fail the thread
   *
   * @param message the failure message
   */
  public final void fail(String message) {
    // Only stores the message; the status changes to FAILED only through complete().
    this.failMessage = message;
  }

  /**
   * Whether the thread was cancelled.
   *
   * @return <code>true</code> if {@link ProcessThread#cancel()} was called
   * <code>false</code> otherwise
   */
  public final boolean wasCancelled() {
    return this._wasCancelled;
  }

  /**
   * Manages the end of a thread, taking into account the cancelled flag.
   *
   * @param successMessage The message to report if successful
   */
  public final void complete(String successMessage) {
    // Cancellation wins over a fail message, which wins over an ERROR flag. For example, a
    // cancelled thread that also failed reports CANCELLED.
    if (this._wasCancelled) {
      updateStatus(ProcessStage.Status.CANCELLED, this._name + " was cancelled.");
    } else if (this.failMessage != null) {
      updateStatus(ProcessStage.Status.FAILED, this.failMessage);
    } else if (this._hasError) {
      updateStatus(ProcessStage.Status.FAILED, this._name + " failed due to one or more unknown errors.");
    } else {
      updateStatus(
          ProcessStage.Status.COMPLETED,
          successMessage == null ? this._name + " succeeded." : successMessage
      );
    }
  }

  /**
   * Runs the process and records a failure if it throws or does not finish.
   *
   * <p>To implement your own thread, please override the {@link ProcessThread#process()} method.
   */
  @Override
  public void run() {
    // Run the process
    try {
      // process() is expected to call complete() itself.
      process();
    } catch (Throwable ex) {
      // Any Throwable, including errors, is recorded as a failure and not rethrown, so the pool
      // thread survives it.
      String message = ex.getMessage();
      fail(message == null ? "An unknown error occurred in the process" : message);
      complete(null);
      return;

    } finally {

      // Ensure that completed or failed is updated correctly
      if (!this._status.isFinished()) {
        fail("The process failed to finish appropriately");
        complete(null);
      }
    }
  }

  /**
   * The method to override when implementing your own process.
   */
  public abstract void process();

  /**
   * @return The current progress messages.
   */
  public ProcessStage getCurrentStatus() {
    // A copy is returned, so callers cannot change the live status or message.
    ProcessStage cloned = new ProcessStage(this);
    cloned.setMessage(this._status.getMessage());
    cloned.setStatus(this._status.getStatus());
    return cloned;
  }

  /* 
   * *********************************************************************************************
   * 
   * Utility methods
   * 
   * *********************************************************************************************/

  /**
   * Updates the status of the thread to the specified value with the given
   * {@link ProcessStage.Status}.
   *
   * @param status  The status to set
   * @param message The message to add
   * @param log     <code>true</code> to log the progress as well
   */
  public void updateStatus(ProcessStage.Status status, String message, boolean log) {
    // Every status update refreshes the timestamp that the cleanup loop compares against TIMEOUT.
    this._lastUpdated = System.currentTimeMillis();
    this._status.setStatus(status);
    this._status.setMessage(message);
    // No logging happens before setIDAndLogger has supplied a logger.
    if (log && this._logger != null) {
      this._logger.threadStatus(this._status);
    }
    // The ERROR flag is never reset, so a later INPROGRESS still ends as FAILED.
    if (status == ProcessStage.Status.ERROR) {
      this._hasError = true;
    }
  }

  /**
   * NOTE: Do not override this method in your extension!
   */
  @Override
  public final String toString() {
    StringBuilder out = new StringBuilder();
    out.append("Thread Id=").append(this._threadid);
    out.append(" Name=").append(this._name);
    out.append(" User=").append(this._username);
    out.append(" Group=").append(this._group);
    if (this._status != null) {
      out.append(" Status=").append(this._status.getStatus());
      out.append(" Message=").append(this._status.getMessage());
    }
    return out.toString();
  }

  /**
   * NOTE: Do not override this method in your extension!
   */
  public final String toXML() {
    XMLOutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    return xml.toString();
  }

  /**
   * NOTE: Do not override this method in your extension!
   */
  @Deprecated
  public final void toXML(XMLWriter xml) throws IOException {
    // Delegates to print, so both methods produce the same structure.
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public final void print(OutputPrinter out) {
    out.startObject("thread");

    // Generic tag
    out.field("id", this._threadid);
    out.field("name", this._name);
    out.field("username", this._username);
    out.field("groupid", this._groupid.longValue());

    // Status
    if (this._status != null) {
      if (this._status.getStatus() != null) {
        // For example INPROGRESS is written as "inprogress".
        out.field("status", this._status.getStatus().toString().toLowerCase());
      }
      String message = this._status.getMessage();
      // A message starting with "<" is copied as markup inside a message object. Any other message
      // is written as a text element.
      if (message != null && message.startsWith("<")) {
        out.startObject("message");
        out.field("message", message, OutputPrinter.FieldOption.XML_COPY);
        out.endObject();
      } else if (message != null) {
        out.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
      }
    }

    // Subclass fields are written inside the thread object, after the standard fields.
    writeThreadElements(out);
    out.endObject();
  }

  /**
   * This writes the thread's specific element. Override this method
   * for your own process specific information output.
   *
   * <p>By default, this method does nothing.
   *
   * @param xml The xml writer to use
   *
   * @throws IOException If thrown while writing to the writer.
   */
  public void addThreadElements(XMLWriter xml) throws IOException {}

  /**
   * This writes the thread's specific element. Override this method
   * for your own process specific information output.
   *
   * <p>By default, this method does nothing.
   *
   * @param out The output printer to use.
   */
  public void writeThreadElements(OutputPrinter out) {}


  /**
   * @return the last time this thread was updated or accessed.
   */
  public final long getLastUpdated() {
    return this._lastUpdated;
  }

}
