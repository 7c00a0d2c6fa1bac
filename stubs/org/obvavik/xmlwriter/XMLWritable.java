// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/** An object that writes itself as XML. */
public interface XMLWritable {

  void toXML(XMLWriter xml) throws IOException;
}
