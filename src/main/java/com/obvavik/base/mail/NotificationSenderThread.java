package com.obvavik.base.mail;

import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Sends the emails of an {@link EmailSender} in the background, as a process of the
 * {@link com.obvavik.base.thread.ProcessManager}.
 */
public final class NotificationSenderThread extends ProcessThread {

  private EmailSender sender = null;

  private NotificationSenderThread(String author, String name, Group group) {
    super(author, name, group);
  }

  /**
   * @param author the user name, email or "system" that the emails are sent for
   * @param name   the name of the process
   * @param group  the group sending, may be <code>null</code>
   */
  public static NotificationSenderThread newInstance(String author, String name, Group group) {
    return new NotificationSenderThread(author, name, group);
  }

  /**
   * @param sender the emails to send
   */
  public void setSender(EmailSender sender) {
    this.sender = sender;
  }

  @Override
  public void process() {
    try (Database db = Database.open()) {
      this.sender.sendImmediately(db);
    } catch (DatabaseException | EmailException ex) {
      fail("Unable to send the emails: " + ex.getMessage());
    }
    complete(null);
  }
}
