package com.obvavik.base.util;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used to resolve <code>ps://</code> system identifiers to local resources.
 *
 * <p>It is used when validating uploaded content. 
 *
 *
 */
public final class ValidationEntityResolver implements EntityResolver {

  /**
   * {@inheritDoc}
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    // ps:// will return the class loader resource. eg ps://dtd/psml-full-3.5.dtd
    if (systemId.startsWith("ps://")) {
      return new InputSource(ValidationEntityResolver.class.getResourceAsStream('/'+systemId.substring(5)));
    }

    // other system identifiers resolve to an empty entity
    InputSource empty = new InputSource(new StringReader(""));
    empty.setPublicId(publicId);
    empty.setSystemId(systemId);
    return empty;
  }

}
