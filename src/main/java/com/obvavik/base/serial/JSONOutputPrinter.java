/*
 * Passes each printer event straight to a Jackson JsonGenerator, so output streams in call order
 * and the caller must balance every start with its end. Objects and collections opened inside an
 * object become named members. At the top level or inside an array they are anonymous, and their
 * names are dropped. Fields marked CSV_ONLY are skipped, while object and collection options are
 * not consulted. Failures to create or write surface as PrintException.
 */
package com.obvavik.base.serial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class JSONOutputPrinter extends OutputPrinter {

  /**
   * The underlying writer.
   */
  private final Writer _out;

  /**
   * The base JSON writer to write to.
   */
  private final JsonGenerator _json;

  /**
   * Creates a new JSON printer that writes to a String.
   */
  public JSONOutputPrinter() {
    this(new StringWriter());
  }

  /**
   * Creates a new JSON printer on top of an existing Writer.
   * 
   * @param out The Writer to use when writing the JSON.
   */
  public JSONOutputPrinter(Writer out) {
    this._out = out;
    try {
      // A default factory is created for each printer; with Jackson's default settings, closing
      // the generator also closes out.
      JsonFactory factory = new JsonFactory();
      this._json = factory.createGenerator(out);
    } catch (IOException ex) {
      throw new PrintException("Unable to instantiate JSON writer", ex);
    }
  }

  @Override
  public final OutputType getType() {
    return OutputType.JSON;
  }

  @Override
  public final void field(String name, boolean value, FieldOption option) {
    // Only CSV_ONLY values are left out; JSON_ONLY and the XML options are written like DEFAULT.
    if (option == FieldOption.CSV_ONLY)
      return;
    try {
      this._json.writeBooleanField(name, value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON boolean property", ex);
    }
  }

  @Override
  public final void field(String name, long value, FieldOption option) {
    if (option == FieldOption.CSV_ONLY)
      return;
    try {
      this._json.writeNumberField(name, value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON numeric property", ex);
    }
  }

  @Override
  public final void field(String name, String value, FieldOption option) {
    if (option == FieldOption.CSV_ONLY)
      return;
    try {
      this._json.writeStringField(name, value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON string property", ex);
    }
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    if (option == FieldOption.CSV_ONLY)
      return;
    try {
      // A string array becomes a named JSON array with one string element per entry, with no
      // joining.
      this._json.writeArrayFieldStart(name);
      for (String value : values) {
        this._json.writeString(value);
      }
      this._json.writeEndArray();
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON string property", ex);
    }
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    try {
      // The generator's context decides: inside an object a member name is required, so name is
      // written, while at the root or in an array writeStartObject takes no name.
      if (this._json.getOutputContext().inObject()) {
        this._json.writeObjectFieldStart(name);
      } else {
        this._json.writeStartObject();
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to start JSON object", ex);
    }
  }

  @Override
  public void endObject() {
    try {
      this._json.writeEndObject();
    } catch (IOException ex) {
      throw new PrintException("Unable to end JSON object", ex);
    }
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    try {
      // Same rule as startObject: the name is written only when the enclosing context is an
      // object.
      if (this._json.getOutputContext().inObject()) {
        this._json.writeArrayFieldStart(name);
      } else {
        this._json.writeStartArray();
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to start JSON array", ex);
    }
  }

  @Override
  public void endCollection() {
    try {
      this._json.writeEndArray();
    } catch (IOException ex) {
      throw new PrintException("Unable to end JSON array", ex);
    }
  }

  @Override
  public void flush() {
    try {
      this._json.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to close element for collection", ex);
    }
  }

  @Override
  public void close() {
    try {
      this._json.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close element for collection", ex);
    }
  }

  @Override
  public String toString() {
    // Flushing first moves buffered generator output into the StringWriter; for any other writer
    // the default Object text is returned.
    this.flush();
    if (this._out instanceof StringWriter)
      return this._out.toString();
    return super.toString();
  }
}
