/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

public class DatabaseException extends Exception {
  public DatabaseException(String m) { super(m); }
  public DatabaseException(String m, Throwable t) { super(m, t); }
}
