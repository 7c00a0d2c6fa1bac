/*
 * Debounces publication updates per document. Each request waits a configured delay, and a
 * repeated request for the same document and kind restarts that wait, so a burst of changes yields
 * one update. Requests come from addUpdate or from the change-listener callback for deleted PSML
 * documents. Consumers block on delayedUpdate, take the earliest entry at once with nextUpdate, or
 * pull selected entries early with drain.
 */
package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesListener;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateQueue implements ChangesListener {

  /** Delay in milliseconds to debounce the update of the cached publications (default 500) */
  private static final int DELAY = GlobalSettings.getInt("debouncePublicationDelay", 500);

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateQueue.class);

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  private final DelayQueue<Update> queue = new DelayQueue<>();

  private UpdateQueue() {}

  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Update to publish
   *
   * @param uriid  the uri id
   * @param delete whether the update deletes the publication
   */
  public synchronized void addUpdate(long uriid, boolean delete) {
    Update u = new Update(uriid, delete);
    // Equality ignores the expiry time, so this removes the pending update with the same URI ID
    // and delete flag, and the put restarts the delay. With 500 ms, an update added at t=0 and
    // again at t=300 becomes available at t=800. An update and a delete for the same URI ID are
    // not equal, so both stay queued.
    if (this.queue.remove(u)) {
      LOGGER.debug("Update for URI ID {} already in queue", u.uriid);
    } else {
      LOGGER.debug("Added update for URI ID {} to queue", u.uriid);
    }
    this.queue.put(u);
  }

  /**
   * @return the next update in the queue, if any, whether or not its delay has expired.
   *
   * The returned update is removed from the queue.
   */
  public @Nullable Update nextUpdate() {
    // The head is the update with the earliest expiry and is returned even if its delay has not
    // elapsed.
    Update u = this.queue.peek();
    while (u != null && !this.queue.remove(u)) {
      u = this.queue.peek();
    }
    if (u != null) {
      LOGGER.debug("Processing update for URI ID {}", u.uriid);
    }
    return u;
  }

  /**
   * @return the next update to be processed, it always waits for the
   *         configured delay so that several updates for the same
   *         document may "merge" into one.
   *
   * @throws InterruptedException if interrupted while waiting
   */
  public Update delayedUpdate() throws InterruptedException {
    // Blocks until the head's delay has elapsed.
    Update u = this.queue.take();
    LOGGER.debug("Processing delayed update for URI ID {}", u.uriid);
    return u;
  }

  /**
   * Drains queued updates that match the filter so they can be processed immediately.
   *
   * @param filter Test whether a queued update should be drained
   *
   * @return Drained updates matching the filter
   */
  public List<Update> drain(Predicate<Update> filter) {
    if (this.queue.isEmpty()) {
      return List.of();
    }
    List<Update> drained = new ArrayList<>();
    // The DelayQueue iterator is weakly consistent, so removing during the loop does not throw. A
    // false result from remove means another thread already took the update, so it is not drained
    // twice.
    for (Update u : this.queue) {
      if (filter.test(u) && this.queue.remove(u)) {
        LOGGER.debug("Draining update for URI ID {} before delay expired", u.uriid);
        drained.add(u);
      }
    }
    return drained;
  }

  /** Notify the manager that a document has been deleted */
  @Override
  public void deleteDocument(Database db, @Nullable String batch, Long uriid, @Nullable
      String docid, String path, Collection<Group> groups) {
    if (path.endsWith(".psml")) {
      addUpdate(uriid.longValue(), true);
    }
  }

  @Override
  public void createURI(Database db, String batch, URI uri, Collection<Group> groups) {
    // Only PSML documents are queued.
    if ("application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      addUpdate(uri.getId(), false);
    }
  }

  @Override
  public void modifyURI(Database db, String batch, URI uri, Collection<Group> groups) {
    if ("application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      addUpdate(uri.getId(), false);
    }
  }

  public int getSize() {
    return this.queue.size();
  }

  /**
   * A queue entry whose delay ends DELAY milliseconds after it is created; getDelay reaches zero
   * or below when it is due. compareTo orders entries by expiry so the earliest sits at the head,
   * and it casts its argument, so only Update instances can be compared.
   */
  public static final class Update implements Delayed {
    public final long uriid;
    public final boolean delete;
    private long expirationTimeMillis;

    private Update(long uriid, boolean delete) {
      this.uriid = uriid;
      this.delete = delete;
      this.expirationTimeMillis = System.currentTimeMillis() + DELAY;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      long diff = this.expirationTimeMillis - System.currentTimeMillis();
      return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
      return Long.compare(this.expirationTimeMillis, ((Update) other).expirationTimeMillis);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof Update u && this.uriid == u.uriid && this.delete == u.delete;
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.uriid, this.delete);
    }
  }
}
