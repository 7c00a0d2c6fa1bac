/*
 * Feeds MIME messages built in memory to a MessageHandler set up over a copy of the shipped
 * webapp, and checks the text and XHTML it extracts, the attachments it saves under ps/mail and
 * the names it gives them. Each test gets a fresh copy and fresh settings from the @BeforeEach
 * method, so the files saved by one test never meet another's. Attachments are added as text parts
 * after the body parts, and a refused attachment is expected to undo the files saved before it.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

class MessageHandlerTest {

  @TempDir Path app;

  @BeforeEach
  void shippedWebApp() throws Exception {
    // The copy gives the handler the real configuration and a folder it can write into; Settings
    // gets the copy's root, and GlobalSettings the properties file under WEB-INF/config.
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), app);
    Settings.setup(app.toFile());
    GlobalSettings.setup(app.resolve("WEB-INF/config/global.properties").toFile());
  }

  @Test
  void walksTextHtmlAndSavesAttachments() throws Exception {
    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart text = new MimeBodyPart();
    text.setText("Hello plain", "utf-8");
    MimeBodyPart html = new MimeBodyPart();
    html.setContent("<p>Hello <b>rich</b></p>", "text/html; charset=utf-8");
    alternative.addBodyPart(text);
    alternative.addBodyPart(html);
    MimeBodyPart body = new MimeBodyPart();
    body.setContent(alternative);
    MimeMultipart mixed = new MimeMultipart("mixed");
    mixed.addBodyPart(body);
    MessageHandler handler = handler();
    // The text and HTML alternatives sit one level down inside a mixed part, so the handler has to
    // walk nested multiparts to find them.
    MessageReceived received = handler.handleMessage(message(mixed, "notes.txt", "notes.txt"), "");
    assertTrue(received.getTextMailPart().contains("Hello plain"));
    assertTrue(received.getXHTMLMailPart().contains("rich"));
    List<String> uris = new ArrayList<>();
    received.getAttachmentURIs().forEachRemaining(uris::add);
    // notes.txt is attached twice, and the second copy is expected to be saved as notes-1.txt next
    // to the first.
    assertEquals(Set.of("/ps/mail/notes.txt", "/ps/mail/notes-1.txt"), Set.copyOf(uris));
    assertTrue(Files.exists(app.resolve("ps/mail/notes.txt")) && Files.exists(app.resolve("ps/mail/notes-1.txt")));

    // A later attachment refused: the files saved before it are deleted
    MimeMessage refused = message(new MimeMultipart("mixed"), "kept.txt", "page.psml");
    assertThrows(MessagingException.class, () -> handler().handleMessage(refused, ""));
    try (Stream<Path> files = Files.walk(app)) {
      assertFalse(files.anyMatch(f -> f.endsWith("kept.txt")));
    }

    MimeMessage binary = new MimeMessage(Session.getInstance(new Properties()));
    // A message that is neither text nor multipart is refused with IllegalArgumentException.
    binary.setContent(new byte[] {1, 2}, "application/octet-stream");
    binary.saveChanges();
    assertThrows(IllegalArgumentException.class, () -> handler.handleMessage(binary, ""));
  }

  @Test
  void htmlIsReadInItsCharset() throws Exception {
    MimeBodyPart html = new MimeBodyPart();
    // The charset is quoted and followed by another parameter; the text part must hold the HTML
    // decoded as ISO-8859-1, without its tags.
    html.setContent("<p>caf\u00e9</p>", "text/html; charset=\"ISO-8859-1\"; format=flowed");
    assertEquals("caf\u00e9", handler().handleMessage(message(new MimeMultipart(html)), "").getTextMailPart().trim());
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void attachmentNamesAreDecodedWhole() throws Exception {
    String name = "=?UTF-8?Q?caf=C3=A9_?= =?UTF-8?B?bWVudQ==?=.txt";
    MimeBodyPart text = new MimeBodyPart();
    text.setText("Menus");
    // the last name is too long for the filesystem: that attachment alone is left out
    MessageReceived received = handler().handleMessage(message(new MimeMultipart(text), name, name, name, "n".repeat(256)), "");
    List<String> titles = new ArrayList<>();
    received.getAttachmentURIs().forEachRemaining(uri -> titles.add(received.getAttachmentUserTitle(uri)));
    // The titles show the whole name decoded as one piece, not encoded word by encoded word.
    assertEquals(Set.of("caf\u00e9 menu.txt", "caf\u00e9 menu-1.txt", "caf\u00e9 menu-2.txt"), Set.copyOf(titles));
  }

  /** A message of the parts with a text attachment of each name added. */
  private static MimeMessage message(MimeMultipart parts, String... attachments) throws Exception {
    // Each name becomes a text part that quotes the name, appended after the parts given, so the
    // attachments come last.
    for (String name : attachments) {
      MimeBodyPart attachment = new MimeBodyPart();
      attachment.setText("attached " + name);
      attachment.setFileName(name);
      parts.addBodyPart(attachment);
    }
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setContent(parts);
    message.saveChanges();
    return message;
  }

  private static MessageHandler handler() throws Exception {
    // The folder name ends with the platform separator, and the URIs checked above resolve under
    // /ps/mail.
    MessageHandler handler = new MessageHandler("mail" + File.separator, false, false, false, 0L);
    handler.setURIDetails("https", "example.org", 443, Database.open());
    return handler;
  }
}
