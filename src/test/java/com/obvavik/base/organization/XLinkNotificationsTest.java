package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

/**
 * XLink changes processed and notified by email through the shipped templates (its own JVM: the
 * mail settings stay set).
 */
class XLinkNotificationsTest {

  @Test
  void versionNotifiesTheGroupMembers(@TempDir Path app) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    FileUtils.copyDirectory(new File("src/main/webapp"), app.toFile()); // the shipped web app, with no product key
    Path global = app.resolve("WEB-INF/config/global.properties");
    Files.writeString(global, "smtpServerAddress=127.0.0.1\nsmtpServerPort=" + port + "\n", StandardOpenOption.APPEND);
    Settings.setup(app.toFile());
    GlobalSettings.setup(global.toFile());
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    try (Database db = Database.open()) {
      Group group = Group.create(db);
      group.setName("rules-notify");
      group = group.insert(db);
      Member[] members = new Member[3];
      String[] notifications = { "Immediate", "Immediate", "None" };
      for (int i = 0; i < 3; i++) {
        members[i] = member(db, group, "notify" + i, notifications[i]);
      }
      Host host = Host.create(db);
      host.setName("notify.example");
      host.insert(db);
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "https", "notify.example", 443,
          "/ps/n/doc.psml", null, null, null, null, false);
      GroupForURI gfu = GroupForURI.create(db);
      gfu.setGroup(group);
      gfu.setURI(uri);
      gfu.insert(db);

      // Members who take immediate notifications get the version; the one who takes none does not
      XLinkRule.createVersionXLink(db, uri, "1.0", null, members[0], new Date(), null, "first", group, Notify.NORMAL, false, false);
      assertTrue(smtp.waitForIncomingEmail(10000, 2));
      Set<String> to = new TreeSet<>();
      for (MimeMessage m : smtp.getReceivedMessages()) to.add(GreenMailUtil.getAddressList(m.getAllRecipients()));
      assertEquals("[notify0@example.org, notify1@example.org]", to.toString());
      assertEquals("[rules-notify] doc.psml version 1.0", smtp.getReceivedMessages()[0].getSubject());
      assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("released version 1.0 of doc.psml"));
      assertTrue(OrganizationMailTest.verify(GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0])));

      // A mail to more than 20 members is queued; the member who prefers attachments still gets hers
      for (int i = 3; i < 22; i++) member(db, group, "notify" + i, "Immediate");
      member(db, group, "attached", "Immediate").setSubmitPref("t");
      XLinkRule.createVersionXLink(db, uri, "1.1", null, members[0], new Date(), null, "many", group, Notify.NORMAL, false, false);
      assertTrue(smtp.waitForIncomingEmail(30000, 2 + 22));

      // A to-email meta element sends one mail, to that address alone
      smtp.purgeEmailFromAllMailboxes();
      EmailSender sender = new EmailSender(EmailTemplate.new_version);
      sender.setFromSystem();
      sender.setContent("<html><head><title>Hi</title><meta name=\"to-email\" content=\"desk@example.org\"/></head></html>", null);
      for (Member member : members) sender.addRecipient(member, group);
      sender.send(db, group, false);
      assertEquals("desk@example.org", GreenMailUtil.getAddressList(smtp.getReceivedMessages()[0].getAllRecipients()));
      assertEquals(1, smtp.getReceivedMessages().length);

      // Past the licence's expiry date nothing is notified
      Files.writeString(global, "licenseExpires=2000-01-01\n", StandardOpenOption.APPEND);
      global.toFile().setLastModified(System.currentTimeMillis() + 5000);
      XLinkRule.createVersionXLink(db, uri, "2.0", null, members[0], new Date(), null, "second", group, Notify.ANNOUNCE, false, false);
      assertEquals(1, smtp.getReceivedMessages().length);
    } finally {
      smtp.stop();
    }
  }

  private static Member member(Database db, Group group, String username, String notification) throws Exception {
    Member member = Member.create(db);
    member.setUsername(username);
    member.setEmail(username + "@example.org");
    member = member.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setNotification(notification);
    group.addMembersForGroup(mfg);
    return member;
  }
}
