package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Hold changes made to the XLinks and process them.
 */
public class XLinkChanges {

  public enum ChangeStatus {
    UNDEFINED, SUCCESS, ERROR
  }

  protected ChangeStatus status = ChangeStatus.UNDEFINED;
  protected @Nullable String statusMessage = null;

  protected URI uri;
  protected boolean async = false;
  protected Collection<XLinkChange> changes = new ArrayList<>();
  protected @Nullable HttpServletRequest req;

  /**
   * Create changes object to process with emails to be sent asynchronously or synchronously
   */
  public XLinkChanges(URI uri, boolean async) {
    this.uri = uri;
    this.req = null;
    this.async = async;
  }

  /**
   * Create changes object to process for the given request
   */
  public XLinkChanges(URI uri, HttpServletRequest req) {
    this.uri = uri;
    // This constructor leaves async false, so emails are sent synchronously.
    this.req = req;
  }

  public ChangeStatus getStatus() {
    return this.status;
  }

  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * @param xl         the changed XLink
   * @param changetype the type of change
   * @param notify     whether to notify subscribers to the uri about this change
   */
  public void addXLinkChange(XLink xl, String changetype, Notify notify) {
    this.changes.add(new XLinkChange(xl, changetype, notify));
  }

  /**
   * Process the changes by sending out emails &c.
   *
   * @throws DatabaseException  if there was an error accessing the database
   * @throws EmailException     if there was a problem sending an email
   */
  public void process(Database db) throws DatabaseException, EmailException {
    // A change is notified only if it is not SILENT, AdminRule.checkDate() passes and emails are
    // enabled. Skipped changes still end in SUCCESS. A thrown exception leaves the status
    // UNDEFINED, and later changes are not processed.
    for (Iterator<XLinkChange> xli = this.changes.iterator(); xli.hasNext();) {
      XLinkChange xl_change = xli.next();
      // Flags come from substrings of the type, so "status-added" sets status to true.
      boolean status = xl_change.getType().indexOf("status") != -1;
      boolean modified = xl_change.getType().indexOf("modified") != -1;

      Notify notify = xl_change.getNotify();
      if (notify != Notify.SILENT && AdminRule.checkDate() && !Emails.areDisabled()) {
        // An exact "moderated" type goes to the moderator of the main group instead of
        // subscribers.
        if ("moderated".equals(xl_change.getType())) {
          Emails.sendAcceptComment(db, XLinkRule.getMainGroup(xl_change.getXLink()), xl_change.getXLink(), this.async);
          // Each message overwrites the previous one, so the last notified change decides the
          // message.
          this.statusMessage = "Comments submitted to moderator.";
        } else {
          XLink xl = xl_change.getXLink();
          boolean delayed = false;
          if (XLinks.isVersion(xl)) {
            delayed = Emails.sendNewVersion(db, xl, this.uri, notify , this.async);

          } else {
            delayed = Emails.sendNewComment(db, xl, notify, status, modified, this.async);
          }
          if (delayed) {
            this.statusMessage = "Due to the large number of recipients, delivery of notifications may take some time.";
          }
        }
      }
    }

    this.status = ChangeStatus.SUCCESS;

  }

  /**
   * Rollback the changes by archiving added links and unarchiving previously archived links.
   */
  public void rollback(Database db) {
    for (Iterator<XLinkChange> xli = this.changes.iterator(); xli.hasNext();) {
      XLinkChange xl_change = xli.next();
      XLink xl = xl_change.getXLink();
      // Types starting with "added" or "status-added" are archived, and an exact "archived" is
      // unarchived. Other types are left alone, and the status is not changed.
      if (xl_change.getType().startsWith("added") || xl_change.getType().startsWith("status-added")) {
        XLinkRule.archiveXLink(xl);
      } else if ("archived".equals(xl_change.getType())) {
        XLinkRule.unarchiveXLink(xl);
      }
    }
  }
}
