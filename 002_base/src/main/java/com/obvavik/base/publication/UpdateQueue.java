package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesListener;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue of uris which must be processed to update their ancestors.
 * <p>
 * Updates are taken from this queue by a background thread.
 */
public class UpdateQueue implements ChangesListener {

  /**
   * A singleton instance
   */
  private static final UpdateQueue SINGLETON = new UpdateQueue();

  /**
   * The queue linking it to known uri ids that may need an update
   */
  private LinkedBlockingQueue<Update> _queue = new LinkedBlockingQueue<>();

  /**
   * The UpdateQueue should be accessed through the singleton() method.
   */
  private UpdateQueue() {
  }

  /**
   * Retrieve a singleton of this class.
   *
   * There should only ever be one instance connected to.
   *
   * @return The singleton instance
   */
  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Add an update for this uri, current or deleted
   *
   * @param uriid the uri to update
   * @param delete true if this uri has been deleted
   */
  public void addUpdate(long uriid, boolean delete) throws InterruptedException {
    // The queue is unbounded, so put() never waits for space; it throws only when the thread is
    // interrupted.
    this._queue.put(new Update(uriid, delete));
  }

  /**
   * Retrieve the next update, or wait for one to be added.
   */
  public Update nextUpdate() throws InterruptedException {
    // Blocks until an update is available.
    return this._queue.take();
  }


  // ChangesListener Interface
  // -------------------------

  @Override
  public void createURI(Database db, String batch, URI uri, Collection<Group> groups) {
    // Only PSML documents are queued. On interrupt the update is dropped and the interrupt status
    // is not restored.
    if ("application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      try {
        addUpdate(uri.getId(), false);
      } catch (InterruptedException ex) {}
    }
  }

  @Override
  public void modifyURI(Database db, String batch, URI uri,Collection<Group> groups) {
    if ("application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      try {
        addUpdate(uri.getId(), false);
      } catch (InterruptedException ex) {}
    }
  }

  @Override
  public void deleteDocument(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
    // For deletions only the path is given, so PSML is recognised by its extension.
    if (path.endsWith(".psml")) {
      try {
        addUpdate(uriid, true);
      } catch (InterruptedException ex) {}
    }
  }

  /**
   * An update to a psml URI.
   *
   */
  public class Update {
    /**
     * Inner, non-static class, so each update holds a reference to the queue. Its fields are
     * public and mutable.
     */
    public long _uriid;
    public boolean _delete;
    private Update(long uriid, boolean delete) {
      _uriid = uriid;
      _delete = delete;
    }
  }

}
