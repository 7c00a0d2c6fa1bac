/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

public class GetCollectionException extends DatabaseException {
  public GetCollectionException(String m) { super(m); }
  public GetCollectionException(String m, Throwable t) { super(m, t); }
}
