package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.thread.ProcessStage.Status;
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

    Job(String name, long group) {
      super("jane", name, group, "group-" + group);
    }

    @Override
    public void process() {
      updateStatus(Status.INPROGRESS, "step 1");
      try {
        this.go.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      if (getName().equals("Import")) throw new IllegalStateException("disk full");
      complete(null);
    }
  }

  private static String threads(ProcessManager manager, Long group) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    manager.outputThreadsForGroup(group, xml);
    return xml.toString();
  }

  private static Status finish(Job job) throws InterruptedException {
    job.go.countDown();
    for (int i = 0; i < 500 && !job.isFinished(); i++) Thread.sleep(10);
    return job.getCurrentStatus().getStatus();
  }

  @Test
  void startsTracksAndCleansUp(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("global.properties"), "logsFolder=" + dir.toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(dir.resolve("global.properties").toFile());
    assertTrue(XLogConfigurator.reload(XLogConfigurator.CONFIG));
    ProcessManager manager = ProcessManager.getInstance();
    Job a = new Job("Export", 7), b = new Job("Import", 7), c = new Job("Index", 8);
    for (Job j : new Job[] {a, b, c}) manager.start(j);
    for (int i = 0; i < 500 && a.getCurrentStatus().getStatus() != Status.INPROGRESS; i++) Thread.sleep(10);
    String group7 = threads(manager, 7L);
    assertTrue(group7.contains("Export") && group7.contains("Import") && !group7.contains("Index"), group7);
    // running threads are kept by the clean-up
    manager.clearIfFinished(a.getThreadID());
    assertSame(a, manager.getThread(a.getThreadID()));

    assertEquals(Status.COMPLETED, finish(a));
    assertEquals("Export succeeded.", a.getCurrentStatus().getMessage());
    // a process that throws ends as failed with its message
    assertEquals(Status.FAILED, finish(b));
    assertEquals("disk full", b.getCurrentStatus().getMessage());
    manager.cancel(c.getThreadID());
    assertEquals(Status.CANCELLED, finish(c));

    for (Job j : new Job[] {a, b, c}) manager.clearIfFinished(j.getThreadID());
    assertNull(manager.getThread(b.getThreadID()));
    assertTrue(!threads(manager, null).contains("Export"));
    // each status is logged in the process log, a failure as an error
    String log = Files.readString(dir.resolve("process/process.xlog"));
    assertTrue(log.contains("level=\"ERROR\"") && log.contains("disk full"), log);
  }
}
