// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import java.util.List;

/**
 * A kit of templates: the template folders (under WEB-INF/template of the web application, see
 * {@link KitResources}) searched in order for a resource, e.g. the owner's, the site's custom one, then default.
 */
public final class Kit {

  /** The kit of the default templates only. */
  public static final Kit DEFAULT = new Kit(List.of("default"));

  private final List<String> folders;

  Kit(List<String> folders) {
    this.folders = List.copyOf(folders);
  }

  /** @return the names of the template folders, in the order they are searched */
  public List<String> folders() {
    return this.folders;
  }

  @Override
  public String toString() {
    return String.join(",", this.folders);
  }
}
