package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.Cookies;
import com.obvavik.db.DatabaseException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class WebUtilitiesTest {

  /** Keeps the cookies and the errors sent, and sends the cookies back as the next request would. */
  private final List<Object> sent = new ArrayList<>();
  private final HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
        if (m.getName().matches("addCookie|sendError")) this.sent.add(a[0]);
        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
      });

  private MockHttpServletRequest next() {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setCookies(this.sent.stream().map(Cookie.class::cast).toArray(Cookie[]::new));
    this.sent.clear();
    return req;
  }

  @Test
  void readsAndSetsCookies() {
    Cookies.setCookieSubValues(new MockHttpServletRequest(), this.res, "prefs", Map.of("wiki", "ee-11", "track", "true"));
    MockHttpServletRequest req = next();
    assertEquals("ee-11", Cookies.getCookieSubValue(req, "prefs", "wiki"));
    Cookies.setCookieSubValue(req, this.res, "prefs", "wiki", "a:b");
    Cookies.removeCookieSubValue(req = next(), this.res, "prefs", "track");
    req = next();
    assertEquals("a:b", Cookies.getCookieSubValue(req, "prefs", "wiki"));
    assertNull(Cookies.getCookieSubValue(req, "prefs", "track"));
    // the legacy timezone cookie has the opposite sign
    assertEquals(-5400000, Cookies.getTimezone(new Cookie[] {new Cookie("ps.timezone", "-90")}));
    assertEquals(-36000000, Cookies.getTimezone(new Cookie[] {new Cookie("obvavik.timezone", "+600")}));
    assertThrows(IllegalArgumentException.class, () -> Cookies.parseTimezoneOffset("+ten"));
  }

  @Test
  void keepsTemporaryTransactions() throws InterruptedException {
    MockHttpSession session = new MockHttpSession();
    WebTransaction login = new WebTransaction(session, "Login", true);
    login.add("location", "/page/1");
    assertEquals("/page/1", new WebTransaction(session, "Login", false).get("location"));
    login.close();
    assertNull(new WebTransaction(session, "Login", false).get("location"));
    // an expired transaction starts again empty, and keeps what is added then
    new WebTransaction(session, "Search", true, 0).add("q", "old");
    Thread.sleep(5);
    WebTransaction again = new WebTransaction(session, "Search", false);
    assertNull(again.get("q"));
    again.add("q", "new");
    assertEquals("new", new WebTransaction(session, "Search", false).get("q"));
  }

  @Test
  void timesRequestsAndReportsErrors() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest();
    PerformanceUtils.setStartTime(req);
    PerformanceUtils.setFormatTransformTime("psml", 20, req);
    PerformanceUtils.setFormatTransformTime("psml", 15, req);
    PerformanceUtils.setFinalDataTime("docs", "list", 30, req);
    PerformanceUtils.setFinalTimes(req);
    Map<String, Long> times = PerformanceUtils.getPerformanceTimes(req);
    assertEquals(List.of(15L, 35L, 30L), List.of(times.get("Format psml Transform2"), times.get("Format"), times.get("Data")));
    StringWriter xml = new StringWriter();
    PerformanceUtils.outputPerformanceTimes(req, new PrintWriter(xml), true);
    assertTrue(xml.toString().contains("<process id=\"Data docs list\" time=\"30\" />") && !xml.toString().contains("Format"), xml.toString());
    assertThrows(IllegalStateException.class, () -> PerformanceUtils.setFinalTimes(req));

    Error error = new Error("Bad <input>", "<?xml version=\"1.0\"?><doc/>");
    assertTrue(error.toXML().startsWith("<error>\n<data><doc/></data>\n<message>Bad &lt;input&gt;</message>"), error.toXML());
    assertTrue(error.toHTML().contains("<pre>&lt;?xml version=\"1.0\"?&gt;&lt;doc/&gt;</pre>"), error.toHTML());
    // the output type comes from the path's extension, else from the Accept header
    req.setPathInfo("/groups.json");
    assertEquals(OutputType.JSON, WebUtilities.toOutputType(req));
    req.setPathInfo("/groups");
    req.addHeader("Accept", "text/csv");
    assertEquals(OutputType.CSV, WebUtilities.toOutputType(req));
    assertEquals(OutputType.XML, WebUtilities.toOutputType(new MockHttpServletRequest()));
    // the first error sent wins; database failures are bad gateways
    WebRequest web = new WebRequest(req, this.res);
    web.sendError(new DatabaseException("down"));
    web.sendError(new IllegalStateException("later"));
    assertEquals(List.of(502), this.sent);
  }
}
