/*
 * Tests the servlet start listener against a copy of the shipped web application. Each test starts
 * a listener the way a container would, with contextInitialized on a mock servlet context rooted
 * at that copy. It then calls contextDestroyed in a finally block, so that threads and caches
 * started by one test do not leak into the next. The tests check settings, logging, cookie and
 * session prefixes and group property inheritance; the rewrite of the password script on the first
 * check; and a shutdown that ends process threads and closes the cache manager, then a restart
 * that reads member details from the disk cache.
 */
package com.obvavik.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

import org.ehcache.CacheManager;
import org.ehcache.Status;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.logback.config.Location;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;

class StartListenerTest {

  @TempDir
  Path app;

  private MockServletContext context;

  /**
   * Copies src/main/webapp afresh for each test, so files the listener rewrites, such as the
   * password script, change only the temporary copy. The context's resource base is that copy,
   * given as a file: location.
   */
  @BeforeEach
  void shippedWebApp() throws Exception {
    FileSystemUtils.copyRecursively(Path.of("src/main/webapp"), this.app);
    this.context = new MockServletContext("file:" + this.app, new FileSystemResourceLoader());
  }

  /**
   * Callers must pair every call with contextDestroyed on the same context, as each test does in
   * its finally block.
   */
  private StartListener start() {
    StartListener start = new StartListener();
    start.contextInitialized(new ServletContextEvent(this.context));
    return start;
  }

  @Test
  void startSetsUpSettingsAndLogging() throws Exception {
    StartListener start = start();
    try {
      // The log folder is target/logs under the working directory, not inside the application
      // copy, while the context path is the copy's folder with a trailing separator.
      assertEquals(new File("target/logs").getAbsoluteFile(), Location.getFolder());
      assertEquals(this.app + File.separator, Settings.getContextPath());
      assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "publication-updates".equals(t.getName())));

      // The shipped prefixes name cookies, session attributes and group folders
      MockHttpServletResponse res = new MockHttpServletResponse();
      // Shows that plain cookies get the "/ps/" path and that setPSCookie prefixes the name with
      // "ps.", for example "view" becomes "ps.view".
      Cookies.setCookie(res, "lang", "en");
      Cookies.setPSCookie(res, "view", "list");
      assertEquals("/ps/", res.getCookie("lang").getPath());
      assertNotNull(res.getCookie("ps.view"));
      MockHttpSession session = new MockHttpSession();
      new WebTransaction(session, "search", true, 60);
      assertNotNull(session.getAttribute("ps.search.expires"));
      Database db = Database.open();
      Group docs = Group.create(db);
      docs.setName("start-docs");
      docs.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setPath("/ps/start/docs/*");
      assertTrue(GroupURIRule.isDefaultGroupURI(folder, docs));

      // A group's own setting overrides the inherited one (the project's help URL for one); a name
      // group.properties has not is dropped
      Group project = Group.create(db);
      project.setName("start");
      project.setFlags("v");
      Properties help = new Properties();
      help.setProperty("helpUrl", "http://localhost:8080/ps/start/help.html");
      GroupProperties.set(db, project.insert(db), help);
      docs.setFlags("v");
      Properties own = new Properties();
      own.setProperty("shareDocumentEdits", "true");
      own.setProperty("helpUrl", "http://localhost:8080/ps/start/docs/help.html");
      own.setProperty("noSuchSetting", "x");
      // The docs group sets three properties, one of them unknown: its helpUrl must override the
      // project's, and the unknown name must not appear in what get returns.
      GroupProperties.set(db, docs, own);
      Properties settings = GroupProperties.get(db, docs);
      assertEquals("true", settings.getProperty("shareDocumentEdits"));
      assertEquals("http://localhost:8080/ps/start/docs/help.html", settings.getProperty("helpUrl"));
      Group other = Group.create(db);
      other.setName("start-other");
      assertEquals("http://localhost:8080/ps/start/help.html", GroupProperties.get(db, other.insert(db)).getProperty("helpUrl"));
      // shareXrefsWithTarget is set nowhere in this test, so its "false" must come from the
      // defaults.
      assertEquals("false", settings.getProperty("shareXrefsWithTarget"));
      assertFalse(settings.containsKey("noSuchSetting"));
      // a first own setting applies at once, down to the sub-groups already read
      Group sub = Group.create(db);
      sub.setName("start-other-sub");
      // Reads the sub-group's settings once before its parent has its own, then again after. The
      // second read must see "true", so a value read earlier must not stay in use.
      assertEquals("false", GroupProperties.get(db, sub.insert(db)).getProperty("shareDocumentEdits"));
      GroupProperties.set(db, other, own);
      assertEquals("true", GroupProperties.get(db, sub).getProperty("shareDocumentEdits"));
      // an unknown group has the inherited settings
      assertEquals("false", GroupProperties.get(db, DatabaseQuery.getGroupByName(db, "no-such-group")).getProperty("shareDocumentEdits"));
    } finally {
      start.contextDestroyed(new ServletContextEvent(this.context));
    }
  }

  @Test
  void firstPasswordCheckWritesTheShippedScript() throws Exception {
    StartListener start = start();
    try {
      // Counts the existing log lines, so that only lines written during this test are searched
      // for errors.
      Path log = Location.getFolder().toPath().resolve("general/general.log");
      long logged = Files.readAllLines(log).size();
      File script = this.app.resolve("weborganic/ui/js/password.js").toFile();
      // Dating the script to the epoch makes it look outdated. The later check that its time is
      // above zero shows it was written again.
      script.setLastModified(0);
      assertFalse(SecurityUtils.isPasswordAtLeast("password1", "medium"));
      assertTrue(SecurityUtils.isPasswordAtLeast("Tq7#vLp2@xWz9!mR4&kYs8", "medium"));
      assertTrue(Files.readAllLines(log).stream().skip(logged).noneMatch(line -> line.contains(" ERROR ")));
      // rewritten with the shipped text, which holds the levels of the default configuration
      assertTrue(script.lastModified() > 0);
      String js = Files.readString(script.toPath());
      assertEquals(Files.readString(Path.of("src/main/webapp/weborganic/ui/js/password.js")), js);
      // Each configured level must appear in the script as an object literal with its name,
      // minimum length and minimum bits.
      for (var level : SecurityUtils.getPasswordConfig().levels())
        assertTrue(js.contains("{name:\"" + level.name() + "\",minLength:" + level.minLength() + ",minBits:" + level.minBits() + "}"), js);
    } finally {
      start.contextDestroyed(new ServletContextEvent(this.context));
    }
  }

  @Test
  void stopEndsProcessesAndKeepsCachedDetails() throws Exception {
    Database db = Database.open();
    Member jo = Member.create(db);
    jo.setUsername("start-jo");
    jo.setSubmitPref("");
    jo.insert(db);
    StartListener start = start();
    // Loads the member's details while the listener runs, so they are in the cache before
    // shutdown.
    new UserDetailsManager().get(db, jo.getId(), false);
    ProcessThread export = new ProcessThread("start-jo", "Export", 1L, "start-docs") {
      @Override
      public void process() {
        complete(null);
      }
    };
    ProcessManager.getInstance().start(export);
    // Polls every 10 ms, up to 500 times (about 5 seconds), for the process to finish.
    for (int i = 0; i < 500 && !export.isFinished(); i++) Thread.sleep(10);
    assertTrue(export.isFinished());
    // Cancelling a name that matches no process is expected to return without throwing.
    ProcessManager.getInstance().cancel("no-such-process");
    // Keeps the manager from before shutdown so its status can be checked afterwards.
    CacheManager caches = CacheProvider.manager();

    start.contextDestroyed(new ServletContextEvent(this.context));
    // Waits up to 10 seconds per process thread, so the next assertion does not race thread exit.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("ps-process-")) t.join(10000);
    assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("ps-process-")));
    assertEquals(Status.UNINITIALIZED, caches.getStatus());

    // Started again, the member's details are read from the cache kept on disk
    start = start();
    try {
      // Uses the overload without a database, so the details must come from the cache restored
      // from disk.
      assertNotNull(new UserDetailsManager().get(jo.getId(), false));
    } finally {
      start.contextDestroyed(new ServletContextEvent(this.context));
    }
  }
}
