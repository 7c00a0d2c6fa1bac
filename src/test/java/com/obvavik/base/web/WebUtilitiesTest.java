package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.util.Cookies;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.db.DatabaseException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class WebUtilitiesTest {

  /** A response that keeps the cookies added to it. */
  static final class Response {
    final List<Cookie> cookies = new ArrayList<>();
    final List<Integer> errors = new ArrayList<>();
    final HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
          if ("addCookie".equals(m.getName())) this.cookies.add((Cookie) a[0]);
          if ("sendError".equals(m.getName())) this.errors.add((Integer) a[0]);
          return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
  }

  /** Sends the cookies of the response back as the next request would. */
  private static MockHttpServletRequest next(Response res) {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setCookies(res.cookies.toArray(new Cookie[0]));
    return req;
  }

  @Test
  void readsAndSetsCookiesAndSubValues() {
    Response res = new Response();
    Map<String, String> values = new TreeMap<>();
    values.put("wiki", "ee-11");
    values.put("versionTrack", "true");
    Cookies.setCookieSubValues(new MockHttpServletRequest(), res.res, "prefs", values);
    MockHttpServletRequest req = next(res);
    assertEquals("ee-11", Cookies.getCookieSubValue(req, "prefs", "wiki"));
    assertEquals("true", Cookies.getCookieSubValue(req, "prefs", "versionTrack"));
    assertEquals(31536000, res.cookies.get(0).getMaxAge());

    // replaced and removed sub-values
    Response res2 = new Response();
    Cookies.setCookieSubValue(req, res2.res, "prefs", "wiki", "a:b");
    req = next(res2);
    assertEquals("a:b", Cookies.getCookieSubValue(req, "prefs", "wiki"));
    Response res3 = new Response();
    Cookies.removeCookieSubValue(req, res3.res, "prefs", "versionTrack");
    req = next(res3);
    assertNull(Cookies.getCookieSubValue(req, "prefs", "versionTrack"));
    assertEquals("a:b", Cookies.getCookieSubValue(req, "prefs", "wiki"));
    assertEquals("fallback", Cookies.getCookieValue(req, "missing", "fallback"));

    // timezone in minutes; the legacy cookie has the opposite sign
    assertEquals(-5400000, Cookies.getTimezone(new Cookie[] {new Cookie("ps.timezone", "-90")}));
    assertEquals(-36000000, Cookies.getTimezone(new Cookie[] {new Cookie("obvavik.timezone", "+600")}));
    assertThrows(IllegalArgumentException.class, () -> Cookies.parseTimezoneOffset("+ten"));
  }

  @Test
  void keepsTemporaryTransactionsInTheSession() throws InterruptedException {
    MockHttpSession session = new MockHttpSession();
    WebTransaction login = new WebTransaction(session, "Login", true);
    login.add("location", "/page/1");
    login.add("skipped", null);
    assertEquals("/page/1", new WebTransaction(session, "Login", false).get("location"));
    assertEquals(1, new WebTransaction(session, "Login", false).getObjects().size());
    login.close();
    assertNull(new WebTransaction(session, "Login", false).get("location"));

    // an expired transaction starts again empty, and what is added then is kept
    WebTransaction search = new WebTransaction(session, "Search", true, 0);
    search.add("q", "old");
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
    assertEquals(15L, times.get("Format psml Transform2"));
    assertEquals(35L, times.get("Format"));
    assertEquals(30L, times.get("Data"));
    assertEquals(times.get("Total") - 65, times.get("Other"));
    StringWriter xml = new StringWriter();
    PerformanceUtils.outputPerformanceTimes(req, new PrintWriter(xml), true);
    assertTrue(xml.toString().contains("<process id=\"Data docs list\" time=\"30\" />") && !xml.toString().contains("Format"), xml.toString());
    // final times need a start time
    assertThrows(IllegalStateException.class, () -> PerformanceUtils.setFinalTimes(req));

    Error error = new Error("Bad <input>", "<?xml version=\"1.0\"?><doc/>");
    assertTrue(error.toXML().startsWith("<error>\n<data><doc/></data>\n<message>Bad &lt;input&gt;</message>\n<date>"), error.toXML());
    assertTrue(error.toHTML().contains("<pre>&lt;?xml version=\"1.0\"?&gt;&lt;doc/&gt;</pre>"), error.toHTML());

    // the first error sent wins; database failures are bad gateways
    Response res = new Response();
    WebRequest web = new WebRequest(req, res.res);
    web.sendError(new DatabaseException("down"));
    web.sendError(new IllegalStateException("later"));
    assertEquals(List.of(502), res.errors);
  }
}
