/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

public class OpenDatabaseException extends DatabaseException {
  public OpenDatabaseException(String m) { super(m); }
  public OpenDatabaseException(String m, Throwable t) { super(m, t); }
}
