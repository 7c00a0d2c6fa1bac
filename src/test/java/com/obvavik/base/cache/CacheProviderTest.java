/*
 * Tests the persistent cache and its metadata store in a temporary settings folder. Metadata such
 * as entry counts and hits is read through waitFor polling, since it may lag behind the put and
 * get calls. After each shutdown the same cache is read again, showing that entries kept on disk
 * return and that a changed spec starts with no entries.
 */
package com.obvavik.base.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.common.properties.Settings;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheProviderTest {

  @Test
  void persistentCacheKeepsEntriesAndTheirMetadata(@TempDir Path app) throws Exception {
    Settings.setup(app.toFile());
    CacheSpec<String, String> spec = CacheSpec.of("test-notes", String.class, String.class, 10, 1);
    PersistentCache<String, String> notes = PersistentCache.getInstance(spec);
    notes.put("a", "one");
    notes.put("b", "two");
    assertEquals("one", notes.get("a"));
    waitFor(() -> CacheProvider.entryCount("test-notes") == 2);
    CacheMetadataStore<Object> metadata = CacheProvider.getCacheMetadataStore("test-notes");
    // "a" has been read once, so it has one hit; "b" has never been read and has none.
    waitFor(() -> metadata.get("a") != null && metadata.get("a").hits() == 1 && metadata.get("b") != null);
    assertEquals(0, metadata.get("b").hits());
    notes.remove("b");
    waitFor(() -> metadata.get("b") == null);
    assertTrue(CacheProvider.getPersistenceDirectory().startsWith(app));

    // closed and opened again: the entry kept on disk is back
    CacheProvider.shutdown();
    assertEquals("one", notes.get("a"));
    assertNull(notes.get("b"));

    // another version of the data clears what was stored
    CacheProvider.shutdown();
    CacheSpec<String, String> next = new CacheSpec<>("test-notes", String.class, String.class, 10, 1, 2, spec.expiryPolicy(), null);
    assertNull(CacheProvider.getOrCreateCache(next).get("a"));
    // clearCache reports true for a known cache and false for an unknown name.
    assertTrue(CacheProvider.clearCache("test-notes"));
    assertFalse(CacheProvider.clearCache("no-such-cache"));
    CacheProvider.shutdown();
  }

  /**
   * Polls every 10 ms for up to 5 seconds, then asserts once more, so a timeout fails the test
   * instead of passing silently.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }
}
