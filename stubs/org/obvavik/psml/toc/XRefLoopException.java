// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

/** Thrown when documents of a publication embed one another in a loop. */
public class XRefLoopException extends IllegalStateException {

  private static final long serialVersionUID = 1L;

  public XRefLoopException(String message) {
    super(message);
  }
}
