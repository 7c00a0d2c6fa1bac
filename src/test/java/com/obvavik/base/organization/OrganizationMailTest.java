/*
 * Tests the organization settings read from organization-config.xml in each template folder, and
 * the mail sent with them. setUp writes a small web folder with two template configs and a DKIM
 * key; the second test copies the shipped web app instead and checks real emails on a GreenMail
 * server. verify is public and static so other tests can check a raw message's DKIM signature
 * against the shipped default key, using the relaxed canonicalization written out in this class.
 */
package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.logback.MailLogHandler;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/** Organization settings read from organization-config.xml, and the emails sent with them. */
public class OrganizationMailTest {

  /**
   * A fresh folder for each test, since the field is not static.
   */
  @TempDir Path web;

  private Path write(String path, String content) throws IOException {
    Path file = this.web.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }

  /**
   * customFolder names custom as the product's template folder, which also gets the DER private
   * key; the other folder gets a config with DKIM disabled. The port matters only to a test that
   * sends mail.
   */
  private OrganizationManager setUp(int port, byte[] key) throws IOException {
    Path global = write("WEB-INF/config/global.properties", "smtpServerAddress=127.0.0.1\nsmtpServerPort=" + port
        + "\ncustomFolder=custom\n");
    Settings.setup(this.web.toFile());
    GlobalSettings.setup(global.toFile());
    // The config sets a DKIM selector, a sender, two login groups and a reset-password token
    // lasting PT30M, an ISO-8601 duration of 30 minutes.
    write("WEB-INF/template/custom/organization/organization-config.xml", "<organization-config><email>"
        + "<dkim domain=\"example.org\" selector=\"sel\"/><sender name=\"Site\" email=\"site@example.org\"/></email>"
        + "<security><login groups=\"staff,board\"/><token type=\"reset-password\" expiration=\"PT30M\"/></security></organization-config>");
    write("WEB-INF/template/other/organization/organization-config.xml", "<organization-config><email><dkim disabled=\"true\"/></email></organization-config>");
    Files.write(this.web.resolve("WEB-INF/template/custom/organization/email-private-key.der"), key);
    return OrganizationManager.instance().load("custom", true, new ConfigSupplier());
  }

  @Test
  void readsEachTemplateConfig() throws Exception {
    // Port 25 is never used here, since no mail is sent; getEncoded gives the private key in
    // PKCS#8 DER.
    OrganizationManager manager = setUp(25, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
    // Both template folders are read, not only the product's.
    assertEquals(Set.of("custom", "other"), manager.getEmailConfigTemplates());
    assertEquals("sel", manager.getEmailConfig("custom").getDKIMSelector());
    assertEquals(Boolean.TRUE, manager.getEmailConfig("other").getDKIMDisabled());
    assertEquals(Duration.ofMinutes(30), manager.getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.RESET_PASSWORD));
    assertEquals(2, manager.getSecurityConfig().getLoginGroups().size());

    // A config breaking the schema fails the load and keeps the settings read before
    write("WEB-INF/template/other/organization/organization-config.xml", "<organization-config><security><token type=\"x\"/></security></organization-config>");
    assertThrows(IOException.class, () -> manager.load("custom", true, new ConfigSupplier()));
    assertEquals("sel", OrganizationManager.instance().getEmailConfig("custom").getDKIMSelector());
    // Without a product key nothing is read
    assertNull(OrganizationManager.instance().load().getEmailConfig("custom"));
  }

  @Test
  void sendsMailSignedWithTheDefaultKeyAndLogsIt() throws Exception {
    int port;
    // A free port, found by binding to port 0 and closing the socket again.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // the shipped web app, with no product key: no organization config, so the default key signs
    FileUtils.copyDirectory(new File("src/main/webapp"), this.web.toFile());
    Path global = this.web.resolve("WEB-INF/config/global.properties"); // the shipped settings and the SMTP address
    Files.writeString(global, "smtpServerAddress=127.0.0.1\nsmtpServerPort=" + port + "\n", StandardOpenOption.APPEND);
    Settings.setup(this.web.toFile());
    GlobalSettings.setup(global.toFile());
    // Logging is reloaded after the settings point at the copied app, before any mail is sent and
    // logged.
    XLogConfigurator.reload(XLogConfigurator.CONFIG);
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    try (Database db = Database.open()) {
      String run = this.web.getFileName().toString(); // the day's mail log in target/logs may hold earlier runs
      // The third member has no valid address, so only two mails arrive, as counted below.
      String[] emails = {"ann." + run + "@example.org", "bob." + run + "@example.org", "No Email"};
      for (int i = 0; i < emails.length; i++) {
        Member member = Member.create(db);
        member.setFirstName("M" + i);
        member.setEmail(emails[i]);
        member.insert(db);
        Emails.sendPasswordChangeEmail(db, member, null, i == 0);
      }
      assertTrue(smtp.waitForIncomingEmail(10000, 2));
      for (MimeMessage received : smtp.getReceivedMessages()) {
        assertEquals("Password updated", received.getSubject());
        InternetAddress from = (InternetAddress) received.getFrom()[0];
        // With no organization config, the shipped sender is used.
        assertEquals("ObvaVik (DO NOT REPLY) obvavik@localhost", from.getPersonal() + " " + from.getAddress());
        String raw = GreenMailUtil.getWholeMessage(received);
        assertTrue(raw.contains("The password of M"));
        assertTrue(verify(raw));
        // Changing the text breaks the body hash or the signature.
        assertFalse(verify(raw.replace("password", "Tampered")));
      }
      assertEquals(2, smtp.getReceivedMessages().length);
      String log = "";
      // Polls the day's mail log up to 50 times, 100 ms apart, until both of this run's addresses
      // appear.
      for (int tries = 0; tries < 50 && !(log.contains("ann." + run) && log.contains("bob." + run)); tries++) {
        XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
        MailLogHandler.parseDayLogs(new Date(), xml, 1, 1000);
        log = xml.toString();
        Thread.sleep(100);
      }
      // The log text serves as the failure message.
      assertTrue(log.contains("title=\"Password updated\"") && log.contains("ann." + run) && log.contains("bob." + run), log);
    } finally {
      smtp.stop();
    }
  }

  /** Checks the DKIM-Signature of a raw message (rsa-sha256, relaxed/relaxed) against the shipped default key. */
  public static boolean verify(String raw) throws Exception {
    RSAPrivateCrtKey key = (RSAPrivateCrtKey) OrganizationManager.getDKIMPrivateKey("default");
    // The headers end at the first empty line; splitting on CRLF not followed by a space or tab
    // keeps folded header lines joined to their header.
    int split = raw.indexOf("\r\n\r\n");
    String[] lines = raw.substring(0, split).split("\r\n(?![ \t])");
    String dkim = null;
    // If the header appears more than once, the last one is used.
    for (String line : lines) if (line.toLowerCase().startsWith("dkim-signature:")) dkim = line;
    if (dkim == null) return false;
    Map<String, String> tags = new HashMap<>();
    // 15 is the length of dkim-signature:. Whitespace is removed from each tag, which is split at
    // its first = so values containing = survive.
    for (String tag : dkim.substring(15).split(";")) {
      String[] kv = tag.replaceAll("\\s", "").split("=", 2);
      tags.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    // Relaxed body canonicalization: spaces at line ends are stripped, runs of spaces and tabs
    // collapse to one, and the body ends in a single CRLF; Hi  there followed by a space and two
    // CRLFs becomes Hi there and one CRLF.
    String body = (raw.substring(split + 4) + "\r\n").replaceAll("[ \t]+\r\n", "\r\n").replaceAll("[ \t]+", " ").replaceAll("(\r\n)+$", "\r\n");
    byte[] bh = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
    // The body hash must equal the bh tag before the signature is tried.
    if (!Base64.getEncoder().encodeToString(bh).equals(tags.get("bh"))) return false;
    StringBuilder data = new StringBuilder();
    // Each header named in h is taken from the bottom of the header block, canonicalized and ended
    // with CRLF.
    for (String name : tags.get("h").split(":")) {
      for (int i = lines.length - 1; i >= 0; i--) {
        if (lines[i].toLowerCase().startsWith(name + ":")) { data.append(relaxed(lines[i])).append("\r\n"); break; }
      }
    }
    // Last comes the DKIM-Signature itself, with the value of its trailing b= tag emptied and no
    // final CRLF.
    data.append(relaxed(dkim.replaceAll("b=[^;]*$", "b=")));
    Signature rsa = Signature.getInstance("SHA256withRSA");
    // The public key is rebuilt from the private CRT key's modulus and public exponent.
    rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
    rsa.update(data.toString().getBytes(StandardCharsets.UTF_8));
    return rsa.verify(Base64.getDecoder().decode(tags.get("b")));
  }

  private static String relaxed(String field) {
    int colon = field.indexOf(':');
    // Relaxed header canonicalization: the name is trimmed and lower-cased, and the value is
    // unfolded, its whitespace runs collapsed and trimmed; Subject:  Password, a CRLF and spaces,
    // then updated becomes subject:Password updated.
    return field.substring(0, colon).trim().toLowerCase() + ":" + field.substring(colon + 1).replace("\r\n", "").replaceAll("[ \t]+", " ").trim();
  }
}
