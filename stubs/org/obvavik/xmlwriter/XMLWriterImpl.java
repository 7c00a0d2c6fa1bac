// Stands in for the maker's library (org.obvavik.xmlwriter), which is not available: written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes XML to a writer; namespace URIs are left out (see {@link XMLWriterNSImpl}). */
public class XMLWriterImpl implements XMLWriter {

  private record Element(String name, boolean hasChildren, Map<String, String> prefixes) {}

  private final Writer writer;
  private final boolean indent;
  private final boolean namespaces;
  private final Deque<Element> open = new ArrayDeque<>();
  private Map<String, String> pending = new LinkedHashMap<>();
  private boolean tagOpen;
  private int generated;

  public XMLWriterImpl(Writer writer) {
    this(writer, false);
  }

  public XMLWriterImpl(Writer writer, boolean indent) {
    this(writer, indent, false);
  }

  protected XMLWriterImpl(Writer writer, boolean indent, boolean namespaces) {
    this.writer = writer;
    this.indent = indent;
    this.namespaces = namespaces;
  }

  @Override
  public void xmlDecl() throws IOException {
    this.writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + (this.indent ? "\n" : ""));
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    if (this.namespaces) this.pending.put(prefix == null ? "" : prefix, uri);
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(null, name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(null, name, hasChildren);
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    endStartTag();
    if (this.indent && !this.open.isEmpty() && this.open.peek().hasChildren) newLine(this.open.size());
    Map<String, String> declared = this.pending;
    this.pending = new LinkedHashMap<>();
    this.open.push(new Element(name, hasChildren, declared));
    String qname = qualify(uri, name, false);
    this.open.pop();
    this.open.push(new Element(qname, hasChildren, declared));
    this.writer.write('<' + qname);
    this.tagOpen = true;
    for (Map.Entry<String, String> ns : declared.entrySet())
      writeAttribute(ns.getKey().isEmpty() ? "xmlns" : "xmlns:" + ns.getKey(), ns.getValue());
  }

  /** The qualified name for the namespace, declaring a prefix on the current element if none is in scope. */
  private String qualify(String uri, String name, boolean attribute) throws IOException {
    if (!this.namespaces || uri == null || uri.isEmpty()) return name;
    for (Element e : this.open)
      for (Map.Entry<String, String> ns : e.prefixes.entrySet())
        if (uri.equals(ns.getValue()) && !(attribute && ns.getKey().isEmpty()))
          return ns.getKey().isEmpty() ? name : ns.getKey() + ':' + name;
    String prefix = "ns" + (++this.generated);
    this.open.peek().prefixes.put(prefix, uri);
    if (this.tagOpen) writeAttribute("xmlns:" + prefix, uri); // else openElement declares it
    return prefix + ':' + name;
  }

  @Override
  public void closeElement() throws IOException {
    Element e = this.open.pop();
    if (this.tagOpen) {
      this.writer.write("/>");
      this.tagOpen = false;
    } else {
      if (this.indent && e.hasChildren) newLine(this.open.size());
      this.writer.write("</" + e.name + '>');
    }
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (!this.tagOpen) throw new IllegalStateException("Attribute " + name + " must follow the opening of an element");
    writeAttribute(name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void attribute(String name, long value) throws IOException {
    attribute(name, Long.toString(value));
  }

  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    if (!this.tagOpen) throw new IllegalStateException("Attribute " + name + " must follow the opening of an element");
    writeAttribute(qualify(uri, name, true), value);
  }

  private void writeAttribute(String name, String value) throws IOException {
    this.writer.write(' ' + name + "=\"" + XML.escapeAttr(value) + '"');
  }

  @Override
  public void writeText(String text) throws IOException {
    endStartTag();
    if (text != null) this.writer.write(XML.escapeText(text));
  }

  @Override
  public void writeText(char[] text, int off, int len) throws IOException {
    writeText(new String(text, off, len));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    endStartTag();
    if (xml != null) this.writer.write(xml);
  }

  @Override
  public void writeComment(String comment) throws IOException {
    endStartTag();
    if (this.indent && !this.open.isEmpty() && this.open.peek().hasChildren) newLine(this.open.size());
    this.writer.write("<!--" + comment.replace("--", "- -") + "-->");
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  @Override
  public void close() throws IOException {
    while (!this.open.isEmpty()) closeElement();
    flush();
  }

  private void endStartTag() throws IOException {
    if (this.tagOpen) {
      this.writer.write('>');
      this.tagOpen = false;
    }
  }

  private void newLine(int depth) throws IOException {
    this.writer.write('\n' + "  ".repeat(depth));
  }
}
