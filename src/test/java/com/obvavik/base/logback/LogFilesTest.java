package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.springframework.mock.web.MockHttpServletRequest;

/** The logs as the program writes them through logback-obvavik.xml, read back by the viewers. */
class LogFilesTest {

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
  void securityEventsReadBack() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
    req.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) Firefox/120.0");
    SecurityLog.setup(req);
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
    SecurityLogSummary summary = SecurityLogSummary.get(LocalDate.now());
    assertEquals(1, summary.getCounts().get(EventType.AUTHENTICATION).warnings());
    assertEquals(1, summary.getCounts().get(EventType.PASSWORD_CHANGE).infos());
  }

  @Test
  void accessEventWritten() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/docs/report.html");
    AccessEvent event = AccessEvent.newInstance(req, "jo");
    event.setStatus(404);
    AccessLogger.track(event);
    File log = new File(AccessLogger.getInstance().getDirectory(), "access.xlog");
    String xlog = Files.readString(log.toPath());
    assertTrue(xlog.contains("level=\"WARN\""), xlog);
    assertTrue(xlog.contains("/docs/report.html"), xlog);
  }

  @Test
  void ticketLogReadBack() throws Exception {
    for (String user : new String[] {"ann", "bob", "ann"}) {
      AccessLogger.track(AccessEvent.newInstance(new MockHttpServletRequest("GET", "/by/" + user), user));
    }
    String ann = ticketEvents("ann");
    assertEquals(2, ann.split("<event ").length - 1, ann);
    assertTrue(ann.contains("path=\"/by/ann\"") && !ann.contains("/by/bob"), ann);
    // an unknown ticket gives an empty list of events
    assertFalse(ticketEvents("nobody").contains("<event "));
  }

  private static String ticketEvents(String ticket) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    new TicketLog(AccessLogger.getInstance(), ticket, null, null).toXML(xml);
    return xml.toString();
  }
}
