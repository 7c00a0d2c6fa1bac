/*
 * Turns the printer's event calls into CSV rows. setColumns picks one object name and the dotted
 * column names. Each time an object of that name opens, a row of values is cleared, filled by the
 * fields met inside it, and printed when it closes. A stack of dotted prefixes maps nested fields
 * to columns, and headers are printed at the next startObject after setHeaders. When the object
 * name is "result", values are instead matched to columns by a preceding "name" field. Field
 * options are not consulted.
 */
package com.obvavik.base.serial;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVOutputPrinter extends OutputPrinter {

  /**
   * Length of a date-time in the form yyyy-MM-ddTHH:mm:ss, which is the part toExcelDatetime
   * keeps.
   */
  private static final int ISO_LOCAL_DATETIME_LENGTH = 19;

  /**
   * The underlying writer.
   */
  private final Writer _out;

  /**
   * The base CSV printer to write to.
   */
  private final CSVPrinter _csv;

  /**
   * Name of the object that forms one row; an empty string means setColumns has not set one yet.
   */
  private String object = "";

  /**
   * Column names in output order, with nested ones dotted such as "meta.title"; a name's index
   * here is its slot in values.
   */
  private List<String> columns = new ArrayList<String>();

  private List<String> headers = new ArrayList<String>();

  private List<String> datetimeFields = new ArrayList<String>();

  /**
   * Stack of dotted prefixes for the open contexts inside the row object; the bottom entry is ""
   * for the row object itself, and an empty stack means fields are outside any row.
   */
  private Deque<String> path = new ArrayDeque<String>();

  /**
   * One slot per column, parallel to columns and cleared to null at the start of each row.
   */
  private List<Object> values = new ArrayList<Object>();

  private boolean useResultMode = false;

  /**
   * Set by a "name" field in result mode and consumed by the next date, datetime or value field.
   */
  private String resultField = null;

  /**
   * Creates a new CSV printer that writes to a String.
   */
  public CSVOutputPrinter() {
    this(new StringWriter());
  }

  /**
   * Creates a new CSV printer on top of an existing Writer.
   * 
   * @param out The Writer to use when writing the CSV.
   */
  public CSVOutputPrinter(Writer out) {
    this._out = out;
    try {
      this._csv = CSVFormat.DEFAULT.print(out);
      // Write a byte order mark for Excel
      this._csv.getOut().append('\uFEFF');
    } catch (IOException ex) {
      throw new PrintException("Unable to instantiate JSON writer", ex);
    }
  }

  public void setColumns(String object, Iterable<String> columns) {
    // The guard checks only for a non-empty object name, so a call with an empty name leaves the
    // printer open to further configuration.
    if (this.object.length() > 0)
      throw new IllegalStateException("CSV output can only be configured once!");
    this.object = object;
    for (String c : columns) {
      this.columns.add(c);
      // values grows in step with columns so the two lists always share indices.
      this.values.add(null);
    }
    // Result mode is chosen only by the object name being exactly "result".
    this.useResultMode = "result".equals(this.object);
  }

  public void setDateTimeFields(List<String> fields) {
    this.datetimeFields.clear();
    this.datetimeFields.addAll(fields);
  }

  public void setHeaders(Iterable<String> headers) {
    this.headers.clear();
    for (String h : headers) {
      this.headers.add(h);
    }
  }

  @Override
  public final OutputType getType() {
    return OutputType.CSV;
  }

  @Override
  public final void field(String name, boolean value, FieldOption option) {
    setValue(name, value);
  }

  @Override
  public final void field(String name, long value, FieldOption option) {
    setValue(name, value);
  }

  @Override
  public final void field(String name, String value, FieldOption option) {
    setValue(name, value);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    int i = getColumn(name);
    if (i >= 0) {
      // Array fields are joined with a comma separator into one cell and bypass both result mode
      // and date-time conversion.
      String value = Strings.join(values, ',');
      setValue(i, value);
    }
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    // Start of CSV, need to print the headers first
    if (this.headers.size() > 0) {
      try {
        // matches() needs the whole header to fit, so "ID" and "ID_" followed by four characters
        // other than comma or whitespace get the quote, while "IDENT" does not.
        if (this.headers.get(0).matches("ID(?:_[^,\\s]{4})?")) {
          // Prefix a quote when the first header starts with "ID" so Excel does not read it as SYLK
          this._csv.getOut().append("'");
        }
        this._csv.printRecord(this.headers);
      } catch (IOException ex) {
        throw new PrintException("Unable to print headers", ex);
      }
      // Clearing keeps later startObject calls from printing the headers again.
      this.headers.clear();
    }
    // A row starts only at the top level and only for the configured object name; other top-level
    // objects leave the path empty, so their fields find no column.
    if (path.size() == 0 && this.object.equals(name)) {
      path.push("");
      resetValues();
    } else if (path.size() > 0) {
      String parent = path.peek();
      // Inside the row, "meta" pushes "meta" and a nested "info" then pushes "meta.info".
      path.push(parent.length() > 0 ? parent + "." + name : name);
    }
  }

  @Override
  public void endObject() {
    if (path.size() > 0) {
      path.pop();
      if (path.size() == 0) {
        // End of object, print a line!
        try {
          // The row is printed when the row object itself closes, after every nested context has
          // been popped.
          this._csv.printRecord(this.values);
        } catch (IOException ex) {
          throw new PrintException("Unable to print record", ex);
        }
      }
    }
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    // Collections outside a row are not tracked, so the path stays empty.
    if (path.size() > 0) {
      String parent = path.peek();
      path.push(parent.length() > 0 ? parent + "." + name : name);
    }
  }

  @Override
  public void endCollection() {
    // Pops only above row level, so the row's "" entry stays until endObject.
    if (path.size() > 1) {
      path.pop();
    }
  }

  @Override
  public void flush() {
    try {
      this._csv.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to flush CSV output", ex);
    }
  }

  @Override
  public void close() {
    try {
      this._csv.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close CSV output", ex);
    }
  }

  @Override
  public String toString() {
    // Flushing first moves buffered CSV into the StringWriter before it is read.
    this.flush();
    if (this._out instanceof StringWriter)
      return this._out.toString();
    return super.toString();
  }

  private String column(String field) {
    // At row level the column is the bare field name; deeper, it is prefixed, so field "title"
    // under "meta" maps to "meta.title".
    if (path.size() == 1)
      return field;
    return path.peek() + "." + field;
  }

  private int getColumn(String name) {
    if (path.isEmpty())
      return -1;
    return this.columns.indexOf(column(name));
  }

  private void setValue(String name, Object value) {
    if (useResultMode) {
      // Only fields within "fields.field" carry result values
      if ("fields.field".equals(path.peek())) {
        // A "name" field records the target column, looked up by that name alone and not by path;
        // for example, name "weight" followed by value 12 puts 12 in column "weight" and clears
        // the pending name.
        if ("name".equals(name)) {
          this.resultField = value.toString();
        } else if (this.resultField != null && ("date".equals(name) || "datetime".equals(name) || "value".equals(name))) {
          Object v = "datetime".equals(name) ? toExcelDatetime(value.toString()) : value;
          int i = this.columns.indexOf(this.resultField);
          if (i >= 0) {
            setValue(i, v);
          }
          this.resultField = null;
        }
      }
    } else {
      int i = getColumn(name);
      if (i >= 0) {
        // Date-time conversion is chosen by the bare field name, not by the dotted column.
        if (this.datetimeFields.indexOf(name) >= 0) {
          setValue(i, toExcelDatetime(value.toString()));
        } else {
          setValue(i, value);
        }
      }
    }
  }

  private void setValue(int i, Object value) {
    Object o = this.values.get(i);
    // A second value for the same column in one row is appended after a comma, so "x" then "y"
    // yields "x,y".
    if (o != null) {
      String merge = o.toString() + "," + value;
      this.values.set(i, merge);
    } else {
      this.values.set(i, value);
    }
  }

  private void resetValues() {
    // Nulls each slot but keeps the list size equal to the number of columns.
    this.values.replaceAll(i -> null);
  }

  private static String toExcelDatetime(String datetime) {
    // Every 'T' becomes a space, so "yyyy-MM-ddTHH:mm:ss.SSS" ends as "yyyy-MM-dd HH:mm:ss" after
    // the cut below; strings of 19 characters or fewer keep their full length.
    String excel = datetime.replace('T', ' ');
    // Drop anything after the seconds
    if (excel.length() > ISO_LOCAL_DATETIME_LENGTH) {
      excel = excel.substring(0, ISO_LOCAL_DATETIME_LENGTH);
    }
    return excel;
  }

}
