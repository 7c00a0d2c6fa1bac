// Stands in for the maker's library (org.obvavik.diffx), which is not available: written from its callers.
package org.obvavik.diffx.config;

/** How white space in text is compared. */
public enum WhiteSpaceProcessing {

  /** White space is compared and kept as it is. */
  PRESERVE,

  /** Runs of white space count as one space. */
  COMPARE,

  /** White space is left out of the comparison. */
  IGNORE
}
