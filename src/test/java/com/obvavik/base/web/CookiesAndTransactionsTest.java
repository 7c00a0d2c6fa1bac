package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.util.Cookies;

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

class CookiesAndTransactionsTest {

  /** A response that keeps the cookies added to it. */
  static final class Response {
    final List<Cookie> cookies = new ArrayList<>();
    final HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
          if ("addCookie".equals(m.getName())) this.cookies.add((Cookie) a[0]);
          return null;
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
}
