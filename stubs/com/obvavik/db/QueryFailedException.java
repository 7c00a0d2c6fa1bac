/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

public class QueryFailedException extends DatabaseException {
  public QueryFailedException(String m) { super(m); }
  public QueryFailedException(String m, Throwable t) { super(m, t); }
}
