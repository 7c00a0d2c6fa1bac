package com.obvavik.base.mail;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.mail.dkim.DKIMSigner;
import com.obvavik.common.xml.XMLUtils;
import com.sun.mail.util.CRLFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.jspecify.annotations.Nullable;

/**
 * A MIME message which keeps the Message-ID given to it and, when it has a DKIM signer, adds its
 * DKIM-Signature as it is written out for sending. Once sent, it is the event of the mail log.
 */
public final class PSMimeMessage extends MimeMessage implements XLoggable {

  private final @Nullable DKIMSigner signer;

  private @Nullable String messageId = null;

  /**
   * @param session the mail session
   * @param signer  the DKIM signer, or <code>null</code> to send unsigned
   */
  public PSMimeMessage(Session session, @Nullable DKIMSigner signer) {
    super(session);
    this.signer = signer;
  }

  /**
   * @param id the Message-ID to keep, including its angle brackets
   */
  public void setMessageId(String id) throws MessagingException {
    this.messageId = id;
    setHeader("Message-ID", id);
  }

  @Override
  protected void updateMessageID() throws MessagingException {
    if (this.messageId == null) super.updateMessageID();
  }

  @Override
  public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException {
    if (this.signer == null) {
      super.writeTo(os, ignoreList);
      return;
    }
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    // signed with the line ends that SMTP sends (CRLF)
    super.writeTo(new CRLFOutputStream(message), ignoreList);
    byte[] bytes = message.toByteArray();
    try {
      os.write((this.signer.sign(bytes) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    } catch (GeneralSecurityException ex) {
      throw new MessagingException("Unable to sign the email with DKIM", ex);
    }
    os.write(bytes);
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    try {
      xml.append("<mail");
      attribute(xml, "from", getFrom());
      attribute(xml, "to", getAllRecipients());
      xml.append(" dkim=\"").append(Boolean.toString(this.signer != null)).append("\"/>");
    } catch (MessagingException ex) {
      throw new IOException(ex);
    }
  }

  private static void attribute(Appendable xml, String name, Address @Nullable[] addresses) throws IOException {
    if (addresses == null) return;
    StringBuilder value = new StringBuilder();
    for (Address address : addresses) {
      if (value.length() > 0) value.append(", ");
      value.append(address.toString());
    }
    xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value.toString())).append('"');
  }

  @Override
  public @Nullable String getTicket() {
    try {
      return getMessageID();
    } catch (MessagingException ex) {
      return null;
    }
  }

  @Override
  public @Nullable String getUser() {
    return null;
  }

  @Override
  public @Nullable String getTitle() {
    try {
      return getSubject();
    } catch (MessagingException ex) {
      return null;
    }
  }

  @Override
  public @Nullable Long getGroupID() {
    return null;
  }

  @Override
  public @Nullable String getGroup() {
    return null;
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    return null;
  }
}
