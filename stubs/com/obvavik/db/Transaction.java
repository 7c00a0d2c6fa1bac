/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

import java.util.Map;

/**
 * A transaction on a connection: it starts when made (or at {@link #begin()}); {@link #abort()}
 * puts every stored object back as it was at the start; a commit keeps the changes.
 */
public class Transaction {
  private Map<Persistent<?>, Map<String, Object>> start;

  public Transaction(Database db) { begin(); }

  public void begin() { start = Database.snapshot(); }

  public void commit() throws CommitTransactionException { start = null; }

  public void commitAndStart() throws CommitTransactionException { begin(); }

  public void abort() {
    if (start != null) Database.restore(start);
    start = null;
  }
}
