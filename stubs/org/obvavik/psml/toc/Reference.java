// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.io.Serializable;

/**
 * An xref or blockxref of type embed or transclude found in a document.
 *
 * @param uri            the URI ID of the target document
 * @param fragment       the fragment of the source document holding the reference
 * @param targetfragment the target fragment ("default" for the whole document)
 * @param type           "embed" or "transclude"
 * @param level          the level the target's headings are moved down by
 */
public record Reference(long uri, String fragment, String targetfragment, String type, int level)
    implements Serializable {

  public boolean embed() {
    return "embed".equals(this.type);
  }
}
