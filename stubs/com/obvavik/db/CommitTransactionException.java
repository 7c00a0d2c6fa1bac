/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

public class CommitTransactionException extends DatabaseException {
  public CommitTransactionException(String m) { super(m); }
  public CommitTransactionException(String m, Throwable t) { super(m, t); }
}
