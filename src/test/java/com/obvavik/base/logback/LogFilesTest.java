/*
 * Writes logs through the real logback configuration into a temporary folder and reads them back
 * through the viewers, tracker, ticket log, summaries and daily log generator built on them. The
 * static folder and the one-time setup make every test share the same logs, so each test uses its
 * own user names, paths or a fixed past day to keep events from other tests out of its assertions.
 * Archives of 4 March 2020 are written by writeDay, and assertEvents checks the exact run of event
 * numbers a page shows.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.mail.PSMimeMessage;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.mail.Message;
import javax.mail.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;

/** The logs as the program writes them through logback-obvavik.xml, read back by the viewers. */
class LogFilesTest {

  /**
   * Static, so the one folder outlives every test and the logging configured in logging() keeps
   * writing into it.
   */
  @TempDir
  static Path app;

  /** The daily log of the access log. */
  private static final GetDailyLog ACCESS_DAILY = new GetDailyLog() {
    @Override public XLoggerAdaptor getLogger() { return AccessLogger.getInstance(); }
    @Override public boolean isAccessLogs() { return true; }
  };

  @BeforeAll
  static void logging() throws Exception {
    Path settings = app.resolve("global.properties");
    // Backslashes become slashes because a backslash is an escape character in a properties file.
    Files.writeString(settings, "logsFolder=" + app.resolve("logs").toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(settings.toFile());
    // The settings must be set up first, since the configuration is expected to take its logs
    // folder from them.
    assertTrue(XLogConfigurator.reload(XLogConfigurator.CONFIG));
  }

  @Test
  void securityEventsReadBack() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
    req.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) Firefox/120.0");
    // Binds the request, so its path later shows on the events as path="/login".
    SecurityLog.setup(req);
    // The {} placeholder is filled with the argument, as the expected message "Failed login for
    // jo" shows.
    SecurityLog.warn(EventType.AUTHENTICATION, "Failed login for {}", "jo");
    SecurityLog.info(EventType.PASSWORD_CHANGE, "Password changed");
    SecurityLogViewer viewer = new SecurityLogViewer();
    viewer.build();
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    viewer.toXML(xml);
    String events = xml.toString();
    assertTrue(events.contains("type=\"authentication\""), events);
    assertTrue(events.contains("message=\"Failed login for jo\""), events);
    assertTrue(events.contains("path=\"/login\""), events);
    // Today's summary counts events by type and level: one warning for the failed login and one
    // info for the password change.
    SecurityLogSummary summary = SecurityLogSummary.get(LocalDate.now());
    assertEquals(1, summary.getCounts().get(EventType.AUTHENTICATION).warnings());
    assertEquals(1, summary.getCounts().get(EventType.PASSWORD_CHANGE).infos());
  }

  @Test
  void accessOfServiceWritten() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/docs/report.html");
    // The status is 404, which is expected to log at WARN; the start time is 250 ms back, and
    // group id 7 with group name acme become attributes of the event.
    WebUtilities.logAccess(req, 404, "search", System.currentTimeMillis() - 250, 7L, "acme");
    File log = new File(AccessLogger.getInstance().getDirectory(), "access.xlog");
    String xlog = Files.readString(log.toPath());
    assertTrue(xlog.contains("level=\"WARN\""), xlog);
    assertTrue(xlog.contains("/docs/report.html"), xlog);
    // The exact substring pins the order of the group attributes and puts the access element,
    // typed as a service with its component, directly inside them.
    assertTrue(xlog.contains("group=\"acme\" groupid=\"7\"><access type=\"service\" component=\"search\""), xlog);
  }

  @Test
  void ticketLogReadBack() throws Exception {
    // ann twice and bob once, so ann's ticket must hold exactly two events and none of bob's.
    for (String user : new String[] {"ann", "bob", "ann"}) access(user, "/by/" + user);
    String ann = ticketEvents("ann");
    // Splitting on the event tag gives one piece more than the number of events.
    assertEquals(2, ann.split("<event ").length - 1, ann);
    assertTrue(ann.contains("path=\"/by/ann\"") && !ann.contains("/by/bob"), ann);
    // an unknown ticket gives an empty list of events
    assertFalse(ticketEvents("nobody").contains("<event "));
  }

  @Test
  void generalLogViewed() throws Exception {
    Logger logger = LoggerFactory.getLogger("test.General");
    logger.info("first of the day");
    logger.error("failed to index", new IllegalStateException("index locked"));
    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.setDate(new Date());
    viewer.build();
    String page = xml(viewer);
    assertTrue(page.contains("message=\"first of the day\"") && page.contains("level=\"ERROR\""), page);
    assertTrue(page.contains("java.lang.IllegalStateException: index locked"), page);
    GeneralLogTracker tracker = new GeneralLogTracker();
    // Dated an hour back, the tracker is still expected to show the error logged just now, so it
    // shows events after its date as well as before it.
    tracker.setDate(new Date(System.currentTimeMillis() - 3_600_000));
    tracker.build();
    String near = xml(tracker);
    assertTrue(near.contains("message=\"failed to index\""), near);
    // a day without logs shows no events; a folder that cannot be listed is refused
    viewer.setDate(new Date(System.currentTimeMillis() - 86_400_000L));
    viewer.build();
    assertFalse(xml(viewer).contains("<event "));
    assertThrows(IllegalArgumentException.class, () -> GeneralLogs.getFiles(app.resolve("none").toFile(), new Date()));
  }

  @Test
  void generalWindowAndPagesRunAcrossTheFilesOfADay() throws Exception {
    Date noon = ISO8601.parseAuto("2020-03-04T12:00:00");
    // events 0 to 589 come before noon, ten more end the first file
    writeDay(GeneralLogs.getFolder(), "general", i -> "2020-03-04T" + (i < 590 ? "11" : "13") + ":00:00.000Z INFO  [main] test.Day - e" + i);
    // Before noon are events 0 to 589 in the first archive; from noon on are 590 to 599 in it,
    // then the second and third archives.
    GeneralLogTracker tracker = new GeneralLogTracker();
    tracker.setDate(noon);
    tracker.build();
    // The tracker is expected to show 540 to 639: the 50 last events before noon and the 50 first
    // from noon, crossing from the first archive into the second at event 600.
    assertEvents(540, 640, xml(tracker));
    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.setDate(noon);
    viewer.build();
    // A page holds 1000 events: the first two archives and 400 of the third, with more="true"
    // since 800 remain.
    assertEvents(0, 1000, xml(viewer));
    assertTrue(xml(viewer).contains("more=\"true\""));
    viewer.setPage(2);
    viewer.build();
    // Page two holds the remaining 800, and with nothing after them the more attribute is left
    // out.
    assertEvents(1000, 1800, xml(viewer));
    assertFalse(xml(viewer).contains("more="));
  }

  @Test
  void securityPagesRunAcrossTheFilesOfADay() throws Exception {
    // Every line is at 11:00, so the viewer dated noon of that day pages through all 1800 events
    // in pages of 1000, as the general viewer does.
    writeDay(SecurityLog.getFolder(), "security", i -> "2020-03-04T11:00:00.000Z INFO  GET / 127.0.0.1 other 1:jo - e" + i);
    SecurityLogViewer viewer = new SecurityLogViewer();
    viewer.setDate(ISO8601.parseAuto("2020-03-04T12:00:00"));
    viewer.build();
    assertEvents(0, 1000, xml(viewer));
    assertTrue(xml(viewer).contains("more=\"true\""));
    viewer.setPage(2);
    viewer.build();
    assertEvents(1000, 1800, xml(viewer));
    assertFalse(xml(viewer).contains("more="));
  }

  @Test
  void ticketPageCountsOnlyTheFilteredEvents() throws Exception {
    for (String method : new String[] {"GET", "GET", "POST", "GET"})
      AccessLogger.track(AccessEvent.newInstance(new MockHttpServletRequest(method, "/by/" + method), "fay"));
    TicketLog log = new TicketLog(AccessLogger.getInstance(), "fay", null, null);
    // The filter is given in lowercase and is still expected to match the POST request.
    log.setMethods(List.of("post"));
    // With one event per page, only the single POST may be shown and no more attribute may follow;
    // if paging counted all four events, more would be set.
    log.setPagination(1, 1);
    String page = xml(log);
    assertTrue(page.contains("/by/POST") && !page.contains("/by/GET") && !page.contains("more="), page);
  }

  @Test
  void summaryRangeWithoutStartBeginsWithTheDay(@TempDir Path logs) throws Exception {
    // Three process events, t1 to t3, one per line, whose timestamps are 1000 ms apart, in the
    // archive of 4 March 2020.
    Files.write(logs.resolve("process-2020-03-04.0.xlog"), IntStream.rangeClosed(1, 3).mapToObj(i ->
        "<event level=\"INFO\" timestamp=\"158332320" + i + "000\" ticket=\"t" + i + "\" groupid=\"7\" type=\"complete\"/>").toList());
    DailySummary whole = new DailySummary(logs.toFile()), range = new DailySummary(logs.toFile());
    whole.setDate("2020-03-04");
    whole.build();
    range.setDate("2020-03-04");
    // With no start and t2 as the end, the range is expected to run from the first ticket of the
    // day through t2, so t3 is left out.
    range.setRange(null, "t2");
    // from the log, then from the saved summary
    for (int i = 0; i < 2; i++) {
      range.build();
      String tickets = xml(range);
      assertTrue(tickets.contains("\"t1\"") && tickets.contains("\"t2\"") && !tickets.contains("\"t3\""), tickets);
      // Saving the whole day after the first pass makes the second pass read the saved summary,
      // where the range must select the same tickets.
      whole.save();
    }
  }

  @Test
  void mailsBetweenPositions() throws Exception {
    for (String to : new String[] {"a@example.org", "b@example.org", "c@example.org"}) {
      PSMimeMessage mail = new PSMimeMessage(Session.getInstance(new Properties()), null);
      mail.setRecipients(Message.RecipientType.TO, to);
      mail.setSubject("Hello");
      // Three mails with the same subject, told apart only by their recipient.
      MailLogger.getInstance().info(mail);
    }
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // With 2 and 1 the page is expected to hold the second mail alone, and to report more because
    // the third follows.
    MailLogHandler.parseDayLogs(new Date(), xml, 2, 1);
    String page = xml.toString();
    assertTrue(page.contains("to=\"b@example.org\"") && !page.contains("a@example.org") && !page.contains("c@example.org"), page);
    assertTrue(page.contains("<more>true</more>"), page);
  }

  @Test
  void dailyLogGenerated() throws Exception {
    access("dan", "/daily/one");
    access("dan", "/daily/two");
    StringWriter out = new StringWriter();
    // The request has no date parameter, so the summary is of today, as the date attribute checked
    // below shows.
    Generator.run(ACCESS_DAILY, new GeneratorRequest(new MockHttpServletRequest()), new GeneratorResponse(out));
    String summary = out.toString();
    assertTrue(summary.contains("<summary date=\"" + LocalDate.now() + "\""), summary);
    // an access ticket of the summary, dan's hour, opens dan's events of that hour
    Matcher hour = Pattern.compile("dan-\\d+").matcher(summary);
    assertTrue(hour.find(), summary);
    TicketLog log = new TicketLog(AccessLogger.getInstance(), hour.group(), null, null);
    log.setAccessLogs(true);
    String events = xml(log);
    // Both accesses above are expected under the one hour ticket.
    assertEquals(2, events.split("<event ").length - 1, events);
    // a date that cannot be read is refused
    MockHttpServletRequest http = new MockHttpServletRequest();
    http.addParameter("date", "yesterday");
    GeneratorResponse res = new GeneratorResponse(new StringWriter());
    Generator.run(ACCESS_DAILY, new GeneratorRequest(http), res);
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    // The error message quotes the unreadable parameter as it was given.
    assertEquals("Unparseable date 'yesterday'", res.getErrorMessage());
  }

  @Test
  void overallAccessSummaryOfPastDays() throws Exception {
    access("eve", "/past/day");
    File dir = AccessLogger.getInstance().getDirectory();
    LocalDate older = LocalDate.now().minusDays(3), past = LocalDate.now().minusDays(2);
    for (LocalDate day : new LocalDate[] {older, past})
      Files.copy(new File(dir, "access.xlog").toPath(), new File(dir, "access-" + day + ".0.xlog").toPath());
    // the archive tasks save the older day's summary, the overall summary the other's;
    // a summary whose date cannot be read is dropped
    LogArchiveTasks.buildMissingSummaries(LogFolder.ACCESS, dir, past);
    // A summary file whose name carries no date, which the overall build is expected to delete.
    File unreadable = new File(dir, "summary-copy.xml");
    Files.writeString(unreadable.toPath(), "<summary/>");
    OverallSummaryBuilder overall = new OverallSummaryBuilder(AccessLogger.getInstance());
    overall.build();
    String all = xml(overall);
    assertTrue(all.contains("date=\"" + older + "\"") && all.contains("date=\"" + past + "\""), all);
    assertFalse(unreadable.exists());
    // the daily log of the past day, for the server
    MockHttpServletRequest http = new MockHttpServletRequest();
    http.addParameter("date", past.toString());
    StringWriter out = new StringWriter();
    Generator.run(ACCESS_DAILY, new GeneratorRequest(http), new GeneratorResponse(out));
    // The past day's daily log is expected to show eve's ticket, read from the archive copied
    // above.
    assertTrue(out.toString().contains("eve-"), out.toString());
  }

  @Test
  void changedLogSettingsReloadTheConfiguration() throws Exception {
    Map<String, String> before = XLogConfigurator.getLogSettings();
    // Settings that are unchanged since they were read give false, so nothing is reloaded.
    assertFalse(XLogConfigurator.reloadIfChanged(before));
    Path settings = app.resolve("global.properties"), moved = app.resolve("moved");
    String original = Files.readString(settings);
    // Moving logsFolder makes the settings differ from those captured in before.
    Files.writeString(settings, "logsFolder=" + moved.toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(settings.toFile());
    try {
      assertTrue(XLogConfigurator.reloadIfChanged(before));
      LoggerFactory.getLogger(LogFilesTest.class).info("Written after the move");
      // After the reload the general log is written under the new folder.
      assertTrue(Files.readString(moved.resolve("general/general.log")).contains("Written after the move"));
    } finally {
      Files.writeString(settings, original);
      GlobalSettings.setup(settings.toFile());
      XLogConfigurator.reload(XLogConfigurator.CONFIG);
    }
  }

  /** Writes the events 0 to 1799 of 4 March 2020 as three archives of 600 lines. */
  private static void writeDay(File folder, String log, IntFunction<String> event) throws Exception {
    // Archive i, with index suffix i, holds events i*600 to i*600+599: 0 to 599, 600 to 1199 and
    // 1200 to 1799.
    for (int i = 0; i < 3; i++)
      Files.write(new File(folder, log + "-2020-03-04." + i + ".log").toPath(), IntStream.range(i * 600, (i + 1) * 600).mapToObj(event).toList());
  }

  private static void assertEvents(int from, int to, String xml) {
    // Compares the numbers in order, so a missing, extra or reordered event fails, and so does any
    // event from outside the range.
    assertEquals(IntStream.range(from, to).boxed().toList(),
        Pattern.compile("message=\"e(\\d+)\"").matcher(xml).results().map(m -> Integer.valueOf(m.group(1))).toList());
  }

  private static void access(String user, String path) {
    // One tracked GET access whose ticket is the user.
    AccessLogger.track(AccessEvent.newInstance(new MockHttpServletRequest("GET", path), user));
  }

  private static String ticketEvents(String ticket) throws Exception {
    // All the events of a ticket, written as XML without further filters.
    return xml(new TicketLog(AccessLogger.getInstance(), ticket, null, null));
  }

  /**
   * Writes any writable to a string without namespaces, for the contains and pattern checks.
   */
  private static String xml(XMLWritable writable) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    writable.toXML(xml);
    return xml.toString();
  }
}
