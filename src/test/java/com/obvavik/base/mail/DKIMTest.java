package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.mail.dkim.DKIMSigner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

public class DKIMTest {

  @Test
  void signedMailReachesServerWithValidSignature() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair keys = gen.generateKeyPair();
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    try {
      Properties props = new Properties();
      props.put("mail.smtp.host", "127.0.0.1");
      props.put("mail.smtp.port", Integer.toString(port));
      PSMimeMessage message = new PSMimeMessage(Session.getInstance(props), new DKIMSigner("example.org", "sel", (RSAPrivateKey) keys.getPrivate()));
      message.setFrom(new InternetAddress("a@example.org", "Ann"));
      message.setRecipient(Message.RecipientType.TO, new InternetAddress("b@example.org"));
      message.setSubject("Signed  hello", "utf-8");
      message.setMessageId("<id1@example.org>");
      message.setText("Line one  \r\nLine two\r\n\r\n");
      Transport.send(message);

      MimeMessage received = smtp.getReceivedMessages()[0];
      assertEquals("<id1@example.org>", received.getMessageID());
      String raw = GreenMailUtil.getWholeMessage(received);
      assertTrue(verify(raw, keys.getPublic()));
      assertFalse(verify(raw.replace("Line two", "Line 2"), keys.getPublic()));
    } finally {
      smtp.stop();
    }
  }

  /** Checks the DKIM-Signature of a raw message (rsa-sha256, relaxed/relaxed). */
  public static boolean verify(String raw, PublicKey key) throws Exception {
    int split = raw.indexOf("\r\n\r\n");
    String[] lines = raw.substring(0, split).split("\r\n(?![ \t])");
    String dkim = null;
    for (String line : lines) if (line.toLowerCase().startsWith("dkim-signature:")) dkim = line;
    if (dkim == null) return false;
    Map<String, String> tags = new HashMap<>();
    for (String tag : dkim.substring(15).split(";")) {
      String[] kv = tag.replaceAll("\\s", "").split("=", 2);
      tags.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    String body = (raw.substring(split + 4) + "\r\n").replaceAll("[ \t]+\r\n", "\r\n").replaceAll("[ \t]+", " ").replaceAll("(\r\n)+$", "\r\n");
    byte[] bh = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
    if (!Base64.getEncoder().encodeToString(bh).equals(tags.get("bh"))) return false;
    StringBuilder data = new StringBuilder();
    for (String name : tags.get("h").split(":")) {
      for (int i = lines.length - 1; i >= 0; i--) {
        if (lines[i].toLowerCase().startsWith(name + ":")) { data.append(relaxed(lines[i])).append("\r\n"); break; }
      }
    }
    data.append(relaxed(dkim.replaceAll("b=[^;]*$", "b=")));
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initVerify(key);
    rsa.update(data.toString().getBytes(StandardCharsets.UTF_8));
    return rsa.verify(Base64.getDecoder().decode(tags.get("b")));
  }

  private static String relaxed(String field) {
    int colon = field.indexOf(':');
    return field.substring(0, colon).trim().toLowerCase() + ":" + field.substring(colon + 1).replace("\r\n", "").replaceAll("[ \t]+", " ").trim();
  }
}
