package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

class ProcessManagerTest {

  static final class Job extends ProcessThread {
    final CountDownLatch go = new CountDownLatch(1);
    final boolean boom;

    Job(String name, long group, boolean boom) {
      super("jane", name, group, "group-" + group);
      this.boom = boom;
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "step 1");
      try {
        this.go.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      if (this.boom) throw new IllegalStateException("disk full");
      complete(null);
    }
  }

  private static String threads(ProcessManager manager, Long group) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    manager.outputThreadsForGroup(group, xml);
    xml.flush();
    return xml.toString();
  }

  private static void waitFinished(ProcessThread... threads) throws InterruptedException {
    for (ProcessThread t : threads) {
      for (int i = 0; i < 500 && !t.isFinished(); i++) Thread.sleep(10);
    }
  }

  @Test
  void startsTracksAndCleansUp(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("global.properties"), "logsFolder=" + dir.resolve("logs").toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(dir.resolve("global.properties").toFile());
    ProcessManager manager = ProcessManager.getInstance();
    Job a = new Job("Export", 7, false);
    Job b = new Job("Import", 7, true);
    Job c = new Job("Index", 8, false);
    manager.start(a);
    manager.start(b);
    manager.start(c);
    assertSame(a, manager.getThread(a.getThreadID()));
    for (int i = 0; i < 500 && a.getCurrentStatus().getStatus() != ProcessStage.Status.INPROGRESS; i++) Thread.sleep(10);
    assertEquals("step 1", a.getCurrentStatus().getMessage());

    // listed by group while running; unfinished threads are not cleared
    String group7 = threads(manager, 7L);
    assertTrue(group7.contains("Export") && group7.contains("Import") && !group7.contains("Index"), group7);
    assertTrue(group7.contains("inprogress"), group7);
    manager.clearIfFinished(a.getThreadID());
    assertSame(a, manager.getThread(a.getThreadID()));

    a.go.countDown();
    b.go.countDown();
    waitFinished(a, b);
    assertEquals(ProcessStage.Status.COMPLETED, a.getCurrentStatus().getStatus());
    assertEquals("Export succeeded.", a.getCurrentStatus().getMessage());
    // a process that throws ends as failed with its message
    assertEquals(ProcessStage.Status.FAILED, b.getCurrentStatus().getStatus());
    assertEquals("disk full", b.getCurrentStatus().getMessage());
    assertTrue(b.hasError());

    manager.clearIfFinished(a.getThreadID());
    manager.clearIfFinished(b.getThreadID());
    manager.clearIfFinished(c.getThreadID());
    assertNull(manager.getThread(a.getThreadID()));
    assertNull(manager.getThread(b.getThreadID()));
    assertSame(c, manager.getThread(c.getThreadID()));
    String after = threads(manager, 7L);
    assertFalse(after.contains("Export") || after.contains("Import"), after);

    // cancelled wins over completion
    manager.cancel(c.getThreadID());
    c.go.countDown();
    waitFinished(c);
    assertEquals(ProcessStage.Status.CANCELLED, c.getCurrentStatus().getStatus());
    assertTrue(Files.isDirectory(dir.resolve("logs/process")));
  }
}
