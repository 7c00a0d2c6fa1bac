package com.obvavik.base.cache;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-key write locks, striped over a fixed number of locks so that memory stays bounded; two
 * keys may share a lock.
 */
public final class LockRegistry {

  private final ReentrantLock[] stripes = new ReentrantLock[64];

  public LockRegistry() {
    for (int i = 0; i < this.stripes.length; i++) this.stripes[i] = new ReentrantLock();
  }

  /**
   * Waits for and holds the write lock of the key, until the returned lock is closed.
   *
   * @param key The key
   * @return The held lock, for try-with-resources
   */
  public AutoCloseableLock acquireWriteLock(Object key) {
    ReentrantLock lock = this.stripes[Math.floorMod(key.hashCode() * 0x9E3779B9, this.stripes.length)];
    lock.lock();
    return lock::unlock;
  }

  /**
   * A held lock released by close, without a checked exception.
   */
  @FunctionalInterface
  public interface AutoCloseableLock extends AutoCloseable {
    @Override
    void close();
  }
}
