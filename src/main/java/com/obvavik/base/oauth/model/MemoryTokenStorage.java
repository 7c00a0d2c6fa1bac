/*
 * Keeps tokens in memory keyed by their token string, with a capacity limit and a daemon thread
 * that removes expired entries on a fixed schedule. One ReentrantReadWriteLock guards the map:
 * lookups, size and copies take the read lock. Every insertion and removal takes the write lock,
 * so iteration and modification never overlap. The map keeps insertion order, which fixes the
 * order of range copies and decides which entry the prefix-and-suffix removal finds first. The
 * scavenger keeps running until destroy shuts the scheduler down.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * An in-memory token storage guarded by a read-write lock.
 *
 * <p>Expired tokens are purged periodically by a scheduled scavenger thread.</p>
 */
final class MemoryTokenStorage<T extends Token> {

  /**
   * Insertion-ordered; putting an existing key again replaces the value but keeps its original
   * position.
   */
  private final LinkedHashMap<String, T> tokens;
  private final int maxCapacity;
  private final ScheduledExecutorService scheduler;
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private volatile @Nullable OffsetDateTime lastPurged = null;

  /**
   * Create a scavenging token storage.
   */
  MemoryTokenStorage(int maxCapacity, long purgeFrequency, TimeUnit purgeUnit) {
    // A single daemon thread, so a pending purge never keeps the JVM from exiting.
    this.scheduler = Executors.newScheduledThreadPool(1, (r) -> {
      Thread t = new Thread(r, "ps-scavenger");
      t.setDaemon(true);
      t.setUncaughtExceptionHandler((thread, ex) ->
          LoggerFactory.getLogger(MemoryTokenStorage.class).error("Uncaught exception in {}", thread.getName(), ex));
      return t;
    });
    this.tokens = new LinkedHashMap<>();
    this.maxCapacity = maxCapacity;
    // The first purge runs after twice the period, ten minutes for a five-minute period, and then
    // once per period.
    this.scheduler.scheduleAtFixedRate(new Scavenger(this), purgeFrequency*2, purgeFrequency, purgeUnit);
  }

  public void store(T token) throws OAuthException {
    this.lock.writeLock().lock();
    try {
      // The check runs before the put, so a full store rejects even a token whose key is already
      // present. With capacity 10,000, the 10,000th token is accepted and the 10,001st throws
      // temporarily_unavailable.
      if (this.tokens.size() >= this.maxCapacity)
        throw OAuthException.error(OAuthErrorType.temporarily_unavailable,
            "Unable to store additional tokens");
      this.tokens.put(token.token(), token);
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public @Nullable T get(String token) {
    this.lock.readLock().lock();
    try {
      return this.tokens.get(token);
    } finally {
      this.lock.readLock().unlock();
    }
  }

  public @Nullable T remove(String token) {
    this.lock.writeLock().lock();
    try {
      return this.tokens.remove(token);
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * Removes a single token by matching both ends and its owner, returning the removed token or {@code null}.
   */
  public @Nullable T remove(String tokenStartsWith, String tokenEndsWith, String oauthID, long memberId) {
    // Null ends match nothing, so the method returns before taking the lock.
    if (tokenStartsWith == null || tokenEndsWith == null) return null;
    this.lock.writeLock().lock();
    try {
      Iterator<Map.Entry<String, T>> it = this.tokens.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<String, T> entry = it.next();
        T t = entry.getValue();
        // The cheap member ID comparison runs first. Only the first match in insertion order is
        // removed, even if later entries pass all four tests.
        if (memberId != t.getMemberId()) continue;
        if (!oauthID.equals(t.getClientId())) continue;
        if (!t.token().startsWith(tokenStartsWith)) continue;
        if (!t.token().endsWith(tokenEndsWith)) continue;
        it.remove();
        return t;
      }
    } finally {
      this.lock.writeLock().unlock();
    }
    return null;
  }

  public int size() {
    this.lock.readLock().lock();
    try {
      return this.tokens.size();
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /**
   * @return An unmodifiable copied collection of tokens
   */
  public Collection<T> tokens() {
    this.lock.readLock().lock();
    try {
      // The copy is made under the read lock, so callers can iterate it without locking and never
      // see later changes.
      return List.copyOf(this.tokens.values());
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /**
   * Returns a copied half-open range of tokens.
   *
   * <p>The end is exclusive and the operation is defensive against large caller-provided ranges.</p>
   *
   * @param from The first token position to return; negative values are treated as zero
   * @param to   The first token position to exclude; non-positive values return an empty list
   *
   * @return A copied list
   */
  public List<T> tokens(int from, int to) {
    // Example: from -3 and to 2 give start 0 and return the first two tokens; from 5 and to 5
    // return an empty list.
    int start = from < 0 ? 0 : from;
    if (to < start) return List.of();
    this.lock.readLock().lock();
    try {
      // The initial capacity is capped at the number of stored tokens.
      int range = to - start;
      if (range <= 0) return List.of();
      // Capacity is bounded by the map size, so a huge end such as Integer.MAX_VALUE does not
      // allocate a huge list.
      List<T> copy = new ArrayList<>(Math.min(range, this.tokens.size()));
      int i = 0;
      for (T value : this.tokens.values()) {
        // The walk stops at the exclusive end; a range reaching past the map size simply yields
        // fewer tokens.
        if (i >= to) break;
        if (i >= start) copy.add(value);
        i++;
      }
      return copy;
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /**
   * Remove all the tokens for this client.
   *
   * @return the number of tokens that were removed.
   */
  public int removeForClient(String oauthID) {
    this.lock.writeLock().lock();
    try {
      int count = 0;
      // Removing through the values iterator deletes the whole map entry while iterating; calling
      // tokens.remove inside the loop would instead throw ConcurrentModificationException.
      Iterator<T> it = this.tokens.values().iterator();
      while(it.hasNext()) {
        T t = it.next();
        if (oauthID.equals(t.getClientId())) {
          it.remove();
          count++;
        }
      }
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * Removes every token owned by a specific member.
   *
   * @param memberId The owner of the tokens to remove
   *
   * @return The number of tokens removed
   */
  public int removeForMember(long memberId) {
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while (it.hasNext()) {
        T t = it.next();
        if (memberId == t.getMemberId()) {
          it.remove();
          count++;
        }
      }
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * Remove all the tokens for this client and memberId.
   *
   * @return the number of tokens that were removed.
   */
  public int removeForClientAndMember(String oauthID, long memberId) {
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while(it.hasNext()) {
        T t = it.next();
        if (memberId == t.getMemberId() && oauthID.equals(t.getClientId())) {
          it.remove();
          count++;
        }
      }
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * @return the maximum number of Tokens that can be stored.
   */
  public int getMaxCapacity() {
    return this.maxCapacity;
  }

  /**
   * Remove all the expired tokens.
   *
   * @return the number of entries removed
   */
  public int purge() {
    // The clock is read before waiting for the lock, so every token is judged against the same
    // instant. A token that expires during the wait is left for the next run.
    final OffsetDateTime now = OffsetDateTime.now();
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while(it.hasNext()) {
        T t = it.next();
        if (t.hasExpiredAt(now)) {
          it.remove();
          count++;
        }
      }
      // Recorded even when nothing was removed, so it tells when a purge last ran, not when it
      // last found work.
      lastPurged = now;
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  /**
   * Remove all the tokens stored.
   *
   * @return the number of entries removed
   */
  public int removeAll() {
    this.lock.writeLock().lock();
    try {
      // The size is read before clearing, under the same lock, so the count is exact.
      final int count = this.tokens.size();
      this.tokens.clear();
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * Destroy this manager; this removes the scheduled scavenging of the tokens.
   */
  public void destroy() {
    // By default shutdown cancels the periodic purge and lets the thread end; the stored tokens
    // remain usable.
    this.scheduler.shutdown();
  }

  private class Scavenger implements Runnable {

    private final MemoryTokenStorage<T> manager;

    Scavenger(final MemoryTokenStorage<T> manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      // A periodic task that throws is never run again, so runtime failures are logged here to
      // keep later purges going.
      try {
        this.manager.purge();
      } catch (RuntimeException ex) {
        LoggerFactory.getLogger(getClass()).error("Unable to purge expired tokens", ex);
      }
    }
  }

}
