/*
 * Keeps a registry of ProcessThread tasks for the whole process, indexed by generated ID and by
 * group ID, and runs each task either on a cached platform-thread pool or inline on the caller.
 * prepareForStart gives a task its ID and logger, then execute or runNow runs it. Once the task's
 * stage reports finished, clearIfFinished drops it from both maps. A daemon scheduler sweeps every
 * five seconds and clears finished entries that have been idle over 61 seconds, so tasks nobody
 * cleared still leave the registry. Output methods render the registry as XML, and shutdown stops
 * the pool, first waiting and then cancelling whatever remains.
 */
package com.obvavik.base.thread;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /**
   * Holder idiom: the singleton is built on the first getInstance call, and class initialisation
   * ensures it is constructed once even across threads.
   */
  private static class Holder {
    private static final ProcessManager INSTANCE = new ProcessManager();
  }

  private final ProcessLogger processLogger;

  /**
   * Slightly below normal priority.
   */
  private static final int THREAD_PRIORITY = Math.round(4.0F);

  /**
   * Time after the last update when a thread can be considered stale.
   */
  private static final long TIME_AFTER_DONE_MS = 61000L;

  /**
   * Thread ID to task; this is the registry that getThread, cancel, the sweep and the XML output
   * read.
   */
  private final Map<String, ProcessThread> threadsList = new ConcurrentHashMap<>();
  /**
   * Group ID to the IDs of its registered tasks, kept in step with threadsList so one group can be
   * listed without scanning every task; the concurrent queue tolerates adds and removes during
   * iteration.
   */
  private final Map<Long, Collection<String>> threadsPerGroup = new ConcurrentHashMap<>();
  private final ExecutorService threadPool;
  private final ScheduledExecutorService scheduler;
  /**
   * Combined with the current time when hashing IDs, so two tasks prepared in the same millisecond
   * still hash different inputs.
   */
  private final AtomicInteger threadCounter = new AtomicInteger(0);

  private ProcessManager() {
    // Pool threads are named ps-process-1, ps-process-2 and so on, at priority 4; each task
    // renames its worker while it runs.
    this.threadPool = Executors.newCachedThreadPool(Thread.ofPlatform()
            .name("ps-process-", 1L)
            .priority(THREAD_PRIORITY)
            .factory());
    // A single daemon thread whose only job is the stale-thread sweep.
    this.scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
            .name("ps-process-cleanup")
            .daemon(true)
            .factory());
    // The checked IOException is rethrown unchecked, so a logger failure aborts Holder
    // initialisation and getInstance fails.
    try {
      this.processLogger = new ProcessLogger();
    } catch (IOException ex) {
      throw new IllegalArgumentException("Failed to create PSThread Logger: " + ex.getMessage());
    }
    // The first sweep runs five seconds after construction, then every five seconds.
    this.scheduler.scheduleAtFixedRate(this::cleanUpStaleThreads, 5, 5, TimeUnit.SECONDS);
  }

  /**
   * Clean up the threads that are stale and finished if for some reason they weren't removed.
   */
  private void cleanUpStaleThreads() {
    // Runtime exceptions are caught because under ScheduledExecutorService rules one escaping
    // exception would cancel all later sweeps.
    try {
      long now = System.currentTimeMillis();
      for (ProcessThread th: this.threadsList.values()) {
        // Example: last updated at 0 ms, now 61001 ms, 61001 > 61000 so it is a candidate;
        // clearIfFinished still keeps it unless its stage is finished.
        if (now - th.getLastUpdated() > TIME_AFTER_DONE_MS) {
          String id = th.getThreadID();
          if (id != null) clearIfFinished(id);
        }
      }
    } catch (RuntimeException ex) {
      // Ignore and move on...
      LOGGER.error("Failed to clean up stale process threads", ex);
    }
  }

  public static ProcessManager getInstance() {
    return Holder.INSTANCE;
  }

  public ProcessLogger getLogger() {
    return this.processLogger;
  }

  /**
   * Registers without logging, then execute logs the start, so the start event is written once.
   */
  public void start(ProcessThread thread) {
    prepareForStart(thread, false);
    execute(thread, true);
  }

  public void prepareForStart(ProcessThread thread, boolean logStartEvent) {
    // Hash input is "<current millis>-<counter>".
    String threadId = MD5.hash(System.currentTimeMillis() + "-" + this.threadCounter.getAndIncrement());
    thread.setIDAndLogger(threadId, this.processLogger);
    // setIDAndLogger keeps an ID that was already set, so the ID is reread rather than assuming
    // the new hash took effect.
    threadId = thread.getThreadID();
    assert threadId != null;
    this.threadsList.put(threadId, thread);
    // The contains check avoids duplicate group entries when a task is registered twice, as start
    // does through prepareForStart and then execute.
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(), k -> new ConcurrentLinkedQueue<>());
    if (!forGroup.contains(threadId))
      forGroup.add(threadId);
    if (logStartEvent)
      this.processLogger.startThread(thread);
  }

  /**
   * Repeats the registration so it works alone on a task that already has an ID; the ID must be
   * non-null, since ConcurrentHashMap rejects null keys.
   */
  public void execute(ProcessThread thread, boolean logStartEvent) {
    String threadId = thread.getThreadID();
    this.threadsList.put(threadId, thread);
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(), k -> new ConcurrentLinkedQueue<>());
    if (!forGroup.contains(threadId))
      forGroup.add(threadId);
    if (logStartEvent)
      this.processLogger.startThread(thread);
    try {
      this.threadPool.execute(() -> {
        String oldName = Thread.currentThread().getName();
        // The worker takes the task's name while it runs and gets its pool name back afterwards,
        // even if run throws.
        Thread.currentThread().setName(thread.getName());
        try {
          thread.run();
        } finally {
          Thread.currentThread().setName(oldName);
        }
      });
    } catch (RejectedExecutionException ex) {
      // On rejection, for example after shutdown, the task is ended FAILED with the start-failure
      // message, removed from the registry, and the exception goes back to the caller.
      LOGGER.warn("Process thread {} was rejected", threadId, ex);
      thread.fail("The process could not be started");
      thread.complete(null);
      clearIfFinished(threadId);
      throw ex;
    }
  }

  /**
   * Prepares the thread for start and runs the action in the current thread.
   */
  public boolean runNow(ProcessThread thread, BooleanSupplier action) {
    // Logs the start here because no execute call follows.
    prepareForStart(thread, true);
    // Run the action
    try {
      // The action's result is returned, but the action must also finish the stage, or the finally
      // block forces it to fail.
      return action.getAsBoolean();
    } catch (RuntimeException | Error ex) {
      String message = ex.getMessage();
      // Records the failure before rethrowing, so the finally block's complete ends the stage
      // FAILED with this message.
      thread.fail(message == null ? "An unknown error occurred in the process" : message);
      throw ex;
    } finally {
      // Example: the action returns true but never calls complete, so the stage ends FAILED with
      // "The process failed to finish appropriately"; an earlier fail message is kept instead.
      if (!thread.isFinished()) {
        if (thread.getFailMessage() == null)
          thread.fail("The process failed to finish appropriately");
        thread.complete("failed");
      }
      // Clean up the thread
      String threadId = thread.getThreadID();
      // The stage is finished by now, so this removes the task from the registry.
      if (threadId != null)
        clearIfFinished(threadId);
    }
  }

  /**
   * Clears the thread with the given ID if it is finished.
   * @param threadId The thread ID to clear.
   */
  public void clearIfFinished(String threadId) {
    ProcessThread thread = this.threadsList.get(threadId);
    // Unknown or unfinished IDs are ignored; the group entry is removed before the main entry.
    if (thread != null && thread.isFinished()) {
      Collection<String> ids = this.threadsPerGroup.get(thread.getGroupID());
      ids.remove(thread.getThreadID());
      this.threadsList.remove(thread.getThreadID());
    }
  }

  /**
   * Only sets the task's cancel flag; the task must notice it and call complete to end as
   * CANCELLED.
   */
  public void cancel(String id) {
    ProcessThread t = this.threadsList.get(id);
    if (t != null)
      t.cancel();
  }

  public void outputAllThreads(XMLWriter xml) throws IOException {
    xml.openElement("threads");
    for (ProcessThread t : this.threadsList.values()) {
      if (t != null) {
        t.toXML(xml);
      }
    }
    xml.closeElement();
  }

  public void outputThreadsForGroup(@Nullable Long groupId, XMLWriter xml) throws IOException {
    // A null group means every task is listed.
    if (groupId == null) {
      outputAllThreads(xml);
      return;
    }
    xml.openElement("threads");

    // A group with no registered tasks still yields an empty threads element.
    Collection<String> ids = this.threadsPerGroup.get(groupId);
    if (ids != null) {
      for (String id : ids) {
        ProcessThread t = this.threadsList.get(id);
        // An ID may be cleared between the two reads, so missing tasks are skipped.
        if (t != null) {
          t.toXML(xml);
        }
      }
    }

    xml.closeElement();
  }

  public Set<String> getThreadIDs() {
    // A read-only view that follows later registrations and removals.
    return Collections.unmodifiableSet(this.threadsList.keySet());
  }

  public @Nullable ProcessThread getThread(String id) {
    return this.threadsList.get(id);
  }

  /**
   * Tries to shut down all the threads.
   */
  public void shutdown() {
    // Stops accepting tasks; the sweep is stopped at once.
    this.threadPool.shutdown();
    this.scheduler.shutdownNow();
    // With an empty registry there is no wait. Otherwise it waits 5 s, then cancels everything and
    // waits up to 60 s more.
    if (!this.threadsList.isEmpty()) {
      boolean done = awaitThreadPoolTermination("before");
      if (!done) {
        cancelAllThreads();
        done = awaitThreadPoolTermination("after");
        if (!done) LOGGER.warn("Failed to shutdown all threads");
      }
    }
  }

  /**
   * Waits for remaining threads to terminate.
   *
   * @param when "before" or "after" cancelling all threads
   */
  private boolean awaitThreadPoolTermination(String when) {
    try {
      // Any value other than "before" gets the 60-second wait.
      return this.threadPool.awaitTermination("before".equals(when) ? 5L : 60L, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      LOGGER.warn("Shutdown interrupted {} cancelling all threads", when, ex);
      // Restores the interrupt flag that awaitTermination cleared, so callers can still see it.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Go through the threads and cancel them all.
   */
  private void cancelAllThreads() {
    LOGGER.info("Cancelling {} process threads", this.threadsList.size());
    // Iterates a snapshot, and each cancel is guarded so one failing task does not stop the rest.
    for (ProcessThread thread: new ArrayList<>(this.threadsList.values())) {
      try {
        thread.cancel();
      } catch (Exception ex) {
        LOGGER.warn("Failed to cancel thread: {}", thread.getThreadID(), ex);
      }
    }
  }

}
