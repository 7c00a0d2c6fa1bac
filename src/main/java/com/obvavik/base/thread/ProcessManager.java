package com.obvavik.base.thread;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to manage your long-running processes with one simple
 * interface.
 *
 * <p>The manager executes the processes in a cached thread pool.
 *
 * <p>Classes will need to use the singleton <code>getInstance()</code> method
 * to get the global instance.
 *
 * <p>To start a new thread, you will need to implement a new
 * <code>ProcessThread</code> instance by extending the <code>ProcessThread</code> class and
 * call the <code>start</code> method.
 *
 * @see ProcessThread
 * @see ProcessStage
 *
 */
public final class ProcessManager {

  /**
   * Logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /**
   * The singleton instance of this class.
   */
  private static volatile ProcessManager singleton = null;

  /**
   * The logger to add data about the process to the logs.
   */
  private final ProcessLogger logger;

  /**
   * The priority for threads created by this thread pool.
   */
  private static final int THREAD_PRIORITY = Math.round(4.0F);

  /**
   * The list of threads.
   */
  private final Map<String, ProcessThread> threadsList = new ConcurrentHashMap<>();

  /**
   * List of thread IDs for each group.
   */
  private final Map<Long, Collection<String>> threadsPerGroup = new ConcurrentHashMap<>();

  /**
   * The pool to execute our threads in.
   */
  private final ExecutorService threadPool;

  /**
   * Counter for numbering each thread created.
   */
  private AtomicInteger threadCounter = new AtomicInteger(0);

  /**
   * The thread to remove the threads after a while.
   */
  private CleanUpThread cleanupThread = null;

  /**
   * Instantiates a new thread manager.
   */
  private ProcessManager() {
    // Cached pool, so the number of threads has no upper bound. THREAD_PRIORITY is
    // Math.round(4.0F) = 4, so every thread is named "ps-process-p4".
    this.threadPool = Executors.newCachedThreadPool(
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          // All pool threads share this name, so use the process thread ID, not the Java thread
          // name, to tell processes apart.
          Thread t = new Thread(r, "ps-process-p" + THREAD_PRIORITY);
          t.setPriority(THREAD_PRIORITY);
          return t;
        }
      }
    );
    try {
      this.logger = new ProcessLogger();
    } catch (IOException ex) {
      // Only the message of the IOException is kept, and the manager cannot be created without its
      // process logger.
      throw new IllegalArgumentException("Failed to create PSThread Logger: " + ex.getMessage());
    }
    // The cleanup loop runs inside the same pool and holds one pool thread until stop() is called.
    this.cleanupThread = new CleanUpThread();
    this.threadPool.execute(this.cleanupThread);
  }

  /**
   * Returns the singleton instance of the thread manager.
   *
   * @return The instance of the thread manager
   */
  public static ProcessManager getInstance() {
    if (singleton == null) {
      synchronized (ProcessManager.class) {
        if (singleton == null) {
          singleton = new ProcessManager();
        }
      }
    }
    return singleton;
  }

  /**
   * Returns the logger to use to log the processes
   *
   * @return the process logger
   */
  public ProcessLogger getLogger() {
    return this.logger;
  }

  /**
   * Adds and starts an thread.
   *
   * @param thread the thread to add
   */
  public void start(ProcessThread thread) {
    // start registers without logging, and execute then registers again and logs. The contains
    // checks keep the group list free of duplicates, so the start event is logged once.
    prepareForStart(thread, false);
    this.execute(thread, true);
  }

  /**
   * Prepares a thread to be executed. <br>
   * Registers the thread for management. <br>
   * NOTE: It is calling method responsibility to call the executor service execute
   * method otherwise the thread is as good as just sitting there doing nothing.
   *
   * @param thread         The thread to prepare
   * @param logStartEvent <code>true</code> to log the start event
   *                       <code>false</code> otherwise.
   */
  public void prepareForStart(ProcessThread thread, boolean logStartEvent) {
    // For example "12345-0" is hashed. The counter keeps IDs distinct when two threads are
    // prepared in the same millisecond.
    String id = MD5.hash(System.currentTimeMillis() + "-" + this.threadCounter.getAndIncrement());
    // If the thread already has an ID, it keeps it and the new hash is dropped. That is why
    // getThreadID() is used below rather than id.
    thread.setIDAndLogger(id, this.logger);
    this.threadsList.put(thread.getThreadID(), thread);
    // Threads built from a null Group are filed under group ID -1.
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(), k -> new ConcurrentLinkedQueue<>());
    if (!forGroup.contains(thread.getThreadID())) {
      forGroup.add(thread.getThreadID());
    }
    if (logStartEvent) {
      this.logger.startThread(thread);
    }
  }

  /**
   * Registers a thread and submits it to the thread pool for execution.
   *
   * @param thread         The thread to execute
   * @param logStartEvent <code>true</code> to log the start event
   *                       <code>false</code> otherwise.
   */
  public void execute(ProcessThread thread, boolean logStartEvent) {
    // Registration is repeated so that threads not passed through prepareForStart are still
    // tracked. The thread ID must already be set, because ConcurrentHashMap rejects null keys.
    this.threadsList.put(thread.getThreadID(), thread);
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(), k -> new ConcurrentLinkedQueue<>());
    if (!forGroup.contains(thread.getThreadID())) {
      forGroup.add(thread.getThreadID());
    }
    if (logStartEvent) {
      this.logger.startThread(thread);
    }
    // Submission comes after registration, so cancel and the output methods can find the thread
    // before it starts running.
    this.threadPool.execute(thread);
  }

  /**
   * This removes a thread from the list once it has finished if {@link ProcessThread#isFinished} returns <code>true</code>.
   *
   * @param threadId The thread ID to remove.
   */
  public void clearIfFinished(String threadId) {
    ProcessThread thread = this.threadsList.get(threadId);
    // Unfinished threads stay registered however long they have been idle.
    if (thread != null && thread.isFinished()) {
      Collection<String> ids = this.threadsPerGroup.get(thread.getGroupID());
      ids.remove(thread.getThreadID());
      this.threadsList.remove(thread.getThreadID());
    }
  }

  /**
   * Attempts to cancel the thread with the given ID.
   *
   * <p>If found, the {@link ProcessThread#cancel()} method will be called.
   *
   * @param id the thread to cancel
   */
  public void cancel(String id) {
    ProcessThread t = this.threadsList.get(id);
    if (t != null) {
      // Only sets the cancelled flag; the process itself has to check wasCancelled() and stop.
      t.cancel();
    }
  }

  /**
   * Output all the threads being managed to a XML writer object using the
   * {@link ProcessThread#toXML(XMLWriter)} method.
   *
   * @param xml The target to write to.
   *
   * @throws IOException If thrown while writing to the XML writer.
   */
  public void outputAllThreads(XMLWriter xml) throws IOException {
    xml.openElement("threads");
    for (ProcessThread t : this.threadsList.values()) {
      if (t != null) {
        t.toXML(xml);
      }
    }
    xml.closeElement();
  }

  /**
   * Output all the threads for a group to a XML writer object using the
   * {@link ProcessThread#toXML(XMLWriter)} method.
   *
   * @param groupid The ID of the group to output the threads for
   * @param xml     The target to write to.
   *
   * @throws IOException If thrown while writing to the XML writer.
   */
  public void outputThreadsForGroup(Long groupid, XMLWriter xml) throws IOException {
    // A null group ID writes every thread rather than an empty list.
    if (groupid == null) {
      outputAllThreads(xml);
      return;
    }
    xml.openElement("threads");
    Collection<String> ids = this.threadsPerGroup.get(groupid);
    if (ids != null) {
      for (String id : ids) {
        // Skips IDs whose thread has already been removed from the thread list.
        ProcessThread t = this.threadsList.get(id);
        if (t != null) {
          t.toXML(xml);
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Output a single thread being managed to a XML writer object using the
   * {@link ProcessThread#toXML(XMLWriter)} method. <br>
   * If the id is not found, the method is simply not doing anything.
   *
   * @param id  The ID of the thread to output.
   * @param xml The target to write to.
   *
   * @throws IOException If thrown while writing to the XML writer.
   */
  public void outputSingleThread(String id, XMLWriter xml) throws IOException {
    ProcessThread t = this.threadsList.get(id);
    if (t != null) {
      t.toXML(xml);
    }
  }

  /**
   * @return A set containing all the thread IDs currently being managed.
   */
  public Set<String> getThreadIDs() {
    // Read-only view backed by the live map, so it changes as threads are added or cleared.
    return Collections.unmodifiableSet(this.threadsList.keySet());
  }

  /**
   * @param id the id of the thread to return
   *
   * @return the thread with the specified ID - <code>null</code> if such a thread does not
   * exist.
   */
  public ProcessThread getThread(String id) {
    return this.threadsList.get(id);
  }

  /**
   * Shutdown the process manager.
   *
   * <p>This method is called during shutdown.
   */
  public void shutdown() {
    // New submissions are refused first. The cleanup loop ends only after its current sleep of up
    // to 5 seconds.
    this.threadPool.shutdown();
    this.cleanupThread.stop();
    // With no tracked threads, shutdown returns without waiting.
    if (!this.threadsList.isEmpty()) {
      try {
        // Gives running threads up to 5 seconds to end on their own before they are cancelled,
        // then up to 5 more after; about 10 seconds at most.
        this.threadPool.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted before cancelling all threads", ex);
      }
      for (ProcessThread thread : this.threadsList.values()) {
        thread.cancel();
      }
      try {
        this.threadPool.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted after cancelling all threads", ex);
      }
    }
  }

  /**
   * Periodically removes finished threads that have not been updated for longer than TIMEOUT, so
   * their results stay readable for a while after they end.
   */
  public final class CleanUpThread implements Runnable {

    /**
     * The delay between two consecutive clean up processes.
     */
    private static final long DELAY = 5000L;

    /**
     * The maximum accepted delay between an update, as given by
     * <code>ProcessThread.getLastUpdated()</code>.
     *
     * <p>The value is expressed in milliseconds and is set to 25 seconds.
     */
    private static final long TIMEOUT = 25000L;

    /**
     * Whether the clean up should stop.
     */
    private volatile boolean shouldStop = false;

    /**
     * Process the threads
     */
    @Override
    public void run() {

      while (!this.shouldStop) {
        // ensure that clean up does not run too often
        try {
          // Sleeps before each pass, so the first pass happens 5 seconds after start. An interrupt
          // ends the loop at once.
          Thread.sleep(DELAY);
        } catch (InterruptedException ex) {
          return;
        }

        // look through list of threads
        for (ProcessThread th : ProcessManager.this.threadsList.values()) {
          // A finished thread last updated 30000 ms ago is removed (30000 > 25000). One updated
          // 10000 ms ago is kept until a later pass.
          if (System.currentTimeMillis() - th.getLastUpdated() > TIMEOUT) {
            ProcessManager.this.clearIfFinished(th.getThreadID());
          }
        }
      }
    }

    /**
     * Takes effect only when the loop next checks the flag, which is after the current sleep.
     */
    public void stop() {
      this.shouldStop = true;
    }

  }
}
