// Stands in for the maker's library (org.obvavik.psml), which is not available: written from its callers.
package org.obvavik.psml.template;

/** Thrown when a template cannot be processed. */
public class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;

  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }
}
