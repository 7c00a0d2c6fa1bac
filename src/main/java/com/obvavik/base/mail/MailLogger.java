package com.obvavik.base.mail;

import com.obvavik.base.logback.XLoggerAdaptor;

/**
 * The mail log (<code>mail/mail.xlog</code>), where the mails sent are logged.
 */
public final class MailLogger extends XLoggerAdaptor {

  /** Created on first use, once the location of the logs is known. */
  private static final class Holder {
    private static final MailLogger INSTANCE = new MailLogger();
  }

  private MailLogger() {
    super("Mail");
  }

  /**
   * @return the mail log.
   */
  public static MailLogger getInstance() {
    return Holder.INSTANCE;
  }
}
