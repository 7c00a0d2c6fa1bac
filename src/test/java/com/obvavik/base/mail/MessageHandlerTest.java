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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

class MessageHandlerTest {

  @TempDir Path app;

  @Test
  void walksTextHtmlAndSavesAttachments() throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), app); // the shipped web app
    Settings.setup(app.toFile());
    GlobalSettings.setup(app.resolve("WEB-INF/config/global.properties").toFile());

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
    MessageReceived received = handler.handleMessage(message(mixed, "notes.txt", "notes.txt"), "");
    assertTrue(received.getTextMailPart().contains("Hello plain"));
    assertTrue(received.getXHTMLMailPart().contains("rich"));
    List<String> uris = new ArrayList<>();
    received.getAttachmentURIs().forEachRemaining(uris::add);
    assertEquals(Set.of("/ps/mail/notes.txt", "/ps/mail/notes-1.txt"), Set.copyOf(uris));
    assertTrue(Files.exists(app.resolve("ps/mail/notes.txt")) && Files.exists(app.resolve("ps/mail/notes-1.txt")));

    // A later attachment refused: the files saved before it are deleted
    MimeMessage refused = message(new MimeMultipart("mixed"), "kept.txt", "page.psml");
    assertThrows(MessagingException.class, () -> handler().handleMessage(refused, ""));
    try (Stream<Path> files = Files.walk(app)) {
      assertFalse(files.anyMatch(f -> f.endsWith("kept.txt")));
    }

    MimeMessage binary = new MimeMessage(Session.getInstance(new Properties()));
    binary.setContent(new byte[] {1, 2}, "application/octet-stream");
    binary.saveChanges();
    assertThrows(IllegalArgumentException.class, () -> handler.handleMessage(binary, ""));
  }

  /** A message of the parts with a text attachment of each name added. */
  private static MimeMessage message(MimeMultipart parts, String... attachments) throws Exception {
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
    MessageHandler handler = new MessageHandler("mail" + File.separator, false, false, false, 0L);
    handler.setURIDetails("https", "example.org", 443, Database.open());
    return handler;
  }
}
