package com.obvavik.base.web;

import java.io.File;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A page made of named values: they are written as XML and transformed with the template
 * "message.xsl" that the loader finds, or written as XML when the loader gives no template.
 */
public final class XTemplate {

  private final XTemplateLoader loader;

  private final Map<String, String> objects = new LinkedHashMap<>();

  public XTemplate(XTemplateLoader loader) {
    this.loader = loader;
  }

  /**
   * Adds a named value to the page (<code>null</code> values are left out).
   */
  public void addObject(String name, String value) {
    this.objects.put(name, value);
  }

  /**
   * Writes the page to the loader's output.
   *
   * @throws XTemplateException If the template cannot be found or applied.
   */
  public void resolve() throws XTemplateException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("xtemplate");
    for (Map.Entry<String, String> object : this.objects.entrySet()) {
      if (object.getValue() != null) xml.element(object.getKey(), object.getValue());
    }
    xml.closeElement();
    String path = this.loader.getTemplatePath("message.xsl");
    if (path == null) {
      this.loader.getWriter().write(xml.toString());
    } else try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(path)));
      transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(this.loader.getWriter()));
    } catch (TransformerException ex) {
      throw new XTemplateException("Unable to apply template " + path, ex);
    }
    this.loader.getWriter().flush();
  }

}
