package com.obvavik.base.rule;

/**
 * The status of a {@link URIFetcher} once it has tried to get its document.
 */
public enum URIFetcherStatus {

  /** The document has not been fetched yet. */
  UNDEFINED,

  /** The document was fetched. */
  SUCCESS,

  /** No document could be found for the URI. */
  NOT_FOUND
}
