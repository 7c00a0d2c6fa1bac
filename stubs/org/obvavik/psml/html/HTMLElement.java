// Stands in for the maker's library (org.obvavik.psml), which is not available: written from its callers.
package org.obvavik.psml.html;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/** HTML content, written as XHTML. */
public class HTMLElement implements XMLWritable {

  private final String xhtml;

  public HTMLElement(String xhtml) {
    this.xhtml = xhtml;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeXML(this.xhtml);
  }
}
