package com.obvavik.base.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the user name and password of the SMTP server to the mail session.
 */
final class SMTPAuthenticator extends Authenticator {

  private final PasswordAuthentication authentication;

  SMTPAuthenticator(String username, String password) {
    this.authentication = new PasswordAuthentication(username, password);
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return this.authentication;
  }
}
