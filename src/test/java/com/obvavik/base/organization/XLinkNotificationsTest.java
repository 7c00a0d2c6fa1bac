package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

/**
 * XLink changes processed and notified by email (its own JVM: the mail settings stay set; in this
 * package to load the organization's email config without a product key).
 */
class XLinkNotificationsTest {

  @Test
  void versionNotifiesTheGroupMembers(@TempDir Path app) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Path global = Files.createDirectories(app.resolve("WEB-INF/config")).resolve("global.properties");
    Files.writeString(global, "smtpServerAddress=127.0.0.1\nsmtpServerPort=" + port + "\nwebSiteAddress=example.org\n");
    Settings.setup(app.toFile());
    GlobalSettings.setup(global.toFile());
    Path xsl = Files.createDirectories(app.resolve("WEB-INF/template/default/Notification")).resolve("new-version.xsl");
    Files.writeString(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"/\"><html><head><title>New version</title></head><body><p>Version "
        + "<xsl:value-of select=\"//version/@name\"/></p></body></html></xsl:template></xsl:stylesheet>");
    Files.writeString(app.resolve("template.properties"), "customFolder=acme\n");
    TemplateConstants.setup(app.resolve("template.properties").toFile());
    Path org = Files.createDirectories(app.resolve("WEB-INF/template/acme/organization"));
    Files.writeString(org.resolve("organization-config.xml"), "<organization-config><email><dkim disabled=\"true\"/></email></organization-config>");
    OrganizationManager.instance().load("acme", false, new ConfigSupplier());
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    try (Database db = Database.open()) {
      Group admin = Group.create(db);
      admin.setName("admin");
      admin.insert(db);
      Group group = Group.create(db);
      group.setName("rules-notify");
      group = group.insert(db);
      Member[] members = new Member[3];
      String[] notifications = { "Immediate", "Immediate", "None" };
      for (int i = 0; i < 3; i++) {
        members[i] = Member.create(db);
        members[i].setUsername("notify" + i);
        members[i].setEmail("notify" + i + "@example.org");
        members[i] = members[i].insert(db);
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(members[i]);
        mfg.setNotification(notifications[i]);
        group.addMembersForGroup(mfg);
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
      assertEquals("New version", smtp.getReceivedMessages()[0].getSubject());
      assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("Version 1.0"));

      // Past the licence's expiry date nothing is notified
      Files.writeString(global, "licenseExpires=2000-01-01\n", StandardOpenOption.APPEND);
      global.toFile().setLastModified(System.currentTimeMillis() + 5000);
      XLinkRule.createVersionXLink(db, uri, "2.0", null, members[0], new Date(), null, "second", group, Notify.ANNOUNCE, false, false);
      assertEquals(2, smtp.getReceivedMessages().length);
    } finally {
      smtp.stop();
    }
  }
}
