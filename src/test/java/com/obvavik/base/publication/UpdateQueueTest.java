package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.model.URI;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateQueueTest {

  private static URI uri(long id, String type) {
    URI uri = new URI() { @Override public Long getId() { return id; } };
    uri.setType(type);
    return uri;
  }

  @Test
  void changedPSMLIsQueuedOnceAndDelayed() throws InterruptedException {
    UpdateQueue queue = UpdateQueue.singleton();
    queue.drain(u -> true);
    String psml = "application/vnd.obvavik.psml+xml";
    queue.createURI(null, null, uri(7, psml), List.of());
    queue.modifyURI(null, null, uri(7, psml), List.of());
    queue.modifyURI(null, null, uri(8, "image/png"), List.of());
    queue.deleteDocument(null, null, 9L, null, "/a/b.psml", List.of());
    queue.deleteDocument(null, null, 10L, null, "/a/b.png", List.of());
    assertEquals(2, queue.getSize(), "one update for 7 (debounced), one delete for 9");
    long start = System.currentTimeMillis();
    UpdateQueue.Update first = queue.delayedUpdate();
    assertTrue(System.currentTimeMillis() - start >= 400, "waits for the debounce delay");
    assertEquals(7, first.uriid);
    assertFalse(first.delete);
    List<UpdateQueue.Update> rest = queue.drain(u -> u.delete);
    assertEquals(1, rest.size());
    assertEquals(9, rest.get(0).uriid);
    assertNull(queue.nextUpdate());
  }
}
