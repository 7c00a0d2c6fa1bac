/*
 * Defines the event sequence every printer receives: objects and collections opened and closed in
 * nested order, with typed fields inside them. Each call carries an option that tells
 * format-specific printers whether or how to show it. The overloads without an option all pass
 * DEFAULT, and optionalField drops null strings.
 */
package com.obvavik.base.serial;

import java.io.Flushable;
import java.io.Writer;

public abstract class OutputPrinter implements AutoCloseable, Flushable {

  public enum FieldOption { DEFAULT, CSV_ONLY, JSON_ONLY, XML_TEXT, XML_ELEMENT, XML_COPY }
  
  public enum ObjectOption implements ContextOption { DEFAULT, XML_EMPTY }
  
  public enum CollectionOption implements ContextOption { DEFAULT, JSON_ONLY, XML_EMPTY }
  
  /**
   * Common marker type so that object and collection options can be held on one stack.
   */
  interface ContextOption {}
  
  public OutputPrinter() {}

  /**
   * The writer argument is not stored here; each subclass keeps its own.
   */
  protected OutputPrinter(Writer out) {}
  
  public abstract OutputType getType();
  
  public abstract void startObject(String name, ObjectOption option);
  
  public abstract void endObject();
  
  public abstract void startCollection(String name, CollectionOption option);
  
  public abstract void endCollection();
  
  public abstract void field(String name, boolean value, FieldOption option);
  
  public abstract void field(String name, long value, FieldOption option);
  
  public abstract void field(String name, String value, FieldOption option);
  
  public abstract void field(String name, String[] values, FieldOption option);
  
  @Override
  public abstract void flush();
  
  @Override
  public abstract void close();
  

  public void startObject(String name) {
    this.startObject(name, ObjectOption.DEFAULT);
  }

  public void startCollection(String name) {
    this.startCollection(name, CollectionOption.DEFAULT);
  }

  public void field(String name, boolean value) {
    this.field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, long value) {
    this.field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, String value) {
    this.field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, String[] values) {
    this.field(name, values, FieldOption.DEFAULT);
  }
  
  /**
   * Writes the field only when the value is not null.
   */
  public void optionalField(String name, String value) {
    // A null value causes no call at all, so the printer sees no field event.
    if (value != null) this.field(name, value);
  }

}
