package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.mail.PSMimeMessage;
import com.obvavik.common.properties.GlobalSettings;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;

/** The access log rolls over through logback-obvavik.xml; its archives get retention and summaries. */
class LogRollingTest {

  @TempDir
  static Path app;

  @BeforeAll
  static void logging() throws Exception {
    Path settings = app.resolve("global.properties");
    Files.writeString(settings, "logsFolder=" + app.resolve("logs").toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(settings.toFile());
    assertTrue(XLogConfigurator.reload(XLogConfigurator.CONFIG));
  }

  @Test
  void accessLogRollsOverThenRetentionAndSummaries() throws Exception {
    access("ann", "/day/one");
    access("bob", "/day/one");
    File dir = AccessLogger.getInstance().getDirectory();
    // an archive of 10 days ago, within the 30 days of the access log; one whose date cannot be read
    LocalDate today = LocalDate.now();
    File kept = new File(dir, "access-" + today.minusDays(10) + ".0.xlog.gz");
    File unreadable = new File(dir, "access-2024-13-45.0.xlog.gz");
    Files.createFile(kept.toPath());
    Files.createFile(unreadable.toPath());

    // the next event comes at midnight: the access log rolls over into a compressed archive of today
    RollingFileAppender<?> appender = (RollingFileAppender<?>) ((LoggerContext) LoggerFactory.getILoggerFactory())
        .getLogger("OBVAVIK.Access").getAppender("ACCESS");
    ((ObvaVikRollingPolicy<?>) appender.getRollingPolicy()).getTimeBasedFileNamingAndTriggeringPolicy()
        .setCurrentTime(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    access("cy", "/day/two");
    File archive = new File(dir, "access-" + today + ".0.xlog.gz");
    for (int i = 0; i < 200 && (!archive.isFile() || !LogArchives.getUncompressedArchives(dir).isEmpty()); i++)
      Thread.sleep(50);
    // read under its uncompressed name, as the archive was listed before its compression
    try (BufferedReader r = LogArchives.newReader(new File(dir, "access-" + today + ".0.xlog"))) {
      String day = r.lines().collect(Collectors.joining("\n"));
      assertTrue(day.contains("/day/one") && !day.contains("/day/two"), day);
    }

    // the archive as yesterday's, and one past the 30 days of retention; the archive tasks run
    File yesterday = new File(dir, "access-" + today.minusDays(1) + ".0.xlog.gz");
    File expired = new File(dir, "access-" + today.minusDays(31) + ".0.xlog.gz");
    Files.copy(archive.toPath(), expired.toPath());
    Files.move(archive.toPath(), yesterday.toPath());
    LogArchiveTasks.afterRollover(dir, Set.of());
    File summary = DailySummary.getSummaryFile(dir, today.minusDays(1).toString());
    for (int i = 0; i < 200 && !(summary.isFile() && Files.readString(summary.toPath()).contains("</summary>")); i++)
      Thread.sleep(50);
    assertFalse(expired.exists());
    assertTrue(yesterday.exists() && kept.exists() && unreadable.exists());
    assertFalse(DailySummary.getSummaryFile(dir, today.minusDays(31).toString()).exists());
    // access tickets are summed up by hour
    String saved = Files.readString(summary.toPath());
    assertTrue(saved.contains("ann-") && saved.contains("bob-") && !saved.contains("cy-"), saved);
  }

  @Test
  void overallSummaryOfTwoDays() throws Exception {
    PSMimeMessage mail = new PSMimeMessage(Session.getInstance(new Properties()), null);
    mail.setSubject("Weekly report");
    mail.saveChanges();
    MailLogger.getInstance().info(mail);
    // yesterday's archive, left uncompressed, with the events of today's log
    File dir = MailLogger.getInstance().getDirectory();
    LocalDate yesterday = LocalDate.now().minusDays(1);
    Files.copy(new File(dir, "mail.xlog").toPath(), new File(dir, "mail-" + yesterday + ".0.xlog").toPath());
    MailLogger.getInstance().warn(mail);
    OverallSummaryBuilder overall = new OverallSummaryBuilder(MailLogger.getInstance());
    overall.build();
    // the missing summary of yesterday was saved; today is summed up from the log
    assertTrue(DailySummary.getSummaryFile(dir, yesterday.toString()).isFile());
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    overall.toXML(xml);
    String all = xml.toString();
    assertTrue(all.contains("date=\"" + yesterday + "\"") && all.contains("date=\"" + LocalDate.now() + "\""), all);
    assertTrue(all.contains("infos=\"1\" warnings=\"1\"") && all.contains("infos=\"1\" warnings=\"0\""), all);
  }

  private static void access(String user, String path) {
    AccessLogger.track(AccessEvent.newInstance(new MockHttpServletRequest("GET", path), user));
  }
}
