/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

import java.util.Collection;
import java.util.function.Supplier;

/** A query run when executed. */
public class PSQuery<T> {
  private final Supplier<Collection<T>> run;

  public PSQuery(Supplier<Collection<T>> run) { this.run = run; }


  public long executeCount() throws QueryFailedException { return run.get().size(); }
}
