package com.obvavik.base.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment details loader for metadata which reports no fragment content,
 * locators, labels or fragments.
 */
public class MetadataFragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * A null result means there is nothing to report for any fragment id.
   */
  @Override
  public String getFragmentContent(String fragment) {
    // Metadata is based on content of document
    // For the source document - no need to report on the fragment content
    return null;
  }

  @Override
  public String getLocatorContent(String fragment) {
    // Metadata is based on content of document
    return null;
  }

  @Override
  public String getLabels(String fragment) {
    // Metadata does not support labels
    return null;
  }

  /**
   * Returns a new empty list on each call, never null, unlike the other methods.
   */
  @Override
  public Collection<String> getFragments() {
    // Metadata does not support fragments
    return new ArrayList<>();
  }

}
