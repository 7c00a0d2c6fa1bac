package com.obvavik.base.web;

import com.obvavik.base.util.RuleUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * A simple wrapper for an error to convert it to a valid XML or HTML snippet.
 *
 */
public final class Error {

  /**
   * Date of this error
   */
  private final Date _date;

  /**
   * An exception to report with this error
   */
  private Exception _exception = null;

  /**
   * A user-friendly error message
   */
  private String _message = null;

  /**
   * Additional data to include
   */
  private String _data = null;

  /**
   * Creates a new error for the specified exception.
   *
   * @param ex The exception
   */
  public Error(Exception ex) {
    // Dereferences ex at once, so a null exception throws NullPointerException. The message may
    // still be null, and then the output leaves it out.
    this._exception = ex;
    this._message = ex.getMessage();
    this._date = new Date();
  }

  /**
   * Creates a new error with the given message and data.
   *
   * @param message The error message
   * @param data    Additional data (optional)
   */
  public Error(String message, String data) {
    this._message = message;
    this._data = data;
    this._date = new Date();
  }

  /**
   * Sets additional data to include in the error.
   *
   * @param data Additional data
   */
  public void setData(String data) {
    this._data = data;
  }

  /**
   * <p>Sets the main error message.
   *
   * @param message The error message
   */
  public void setErrorMessage(String message) {
    this._message = message;
  }

  /**
   * Returns the actual exception, if any.
   * <p>
   * Returns <code>null</code> if no exception.
   *
   * @return The exception, if any.
   */
  public Exception getException() {
    return this._exception;
  }

  /**
   * Returns a well-formed XML fragment for this error, suitable for
   * inclusion in an XML document.
   * <p>
   * Encodes the message and exception content to ensure valid XML.
   * <p>
   * If the data is in XML format, the XML declaration is removed.
   *
   * @return The XML representation of this error.
   */
  public String toXML() {
    String err = "<error>\n";
    if (this._data != null) {
      String data = this._data;
      // The data goes into the XML unescaped, so it must already be a well-formed fragment. Only a
      // leading XML declaration is stripped, e.g. "<?xml version="1.0"?><a/>" becomes "<a/>".
      if (data.startsWith("<?xml")) {
        int i = data.indexOf("?>");
        // If the declaration is never closed, the data is kept exactly as given.
        if (i != -1)
          data = data.substring(i + 2);
      }
      err += "<data>" + data + "</data>\n";
    }
    if (this._exception != null) {
      StringWriter sw = new StringWriter();
      this._exception.printStackTrace(new PrintWriter(sw));
      err += "<stacktrace>" + RuleUtils.makeXMLSafe(sw.toString()) + "</stacktrace>\n";
    }
    if (this._message != null) {
      err += "<message>" + RuleUtils.makeXMLSafe(this._message) + "</message>\n";
    }
    // Uses Date.toString(), so the format and time zone are those of the JVM's defaults.
    err += "<date>" + this._date + "</date>\n";
    err += "</error>";
    return err;
  }

  /**
   * Returns a HTML snippet for this error.
   *
   * @return The HTML representation of this error.
   */
  public String toHTML() {
    String html = "<div class=\"error\">";
    // Print the date
    html += "<h2>Error</h2>";
    html += "<p>" + this._date + "</p>";
    // print the error message
    if (this._message != null)
      html += "<p>" + RuleUtils.makeXMLSafe(this._message) + "</p>";
    // then the exception
    if (this._exception != null) {
      StringWriter sw = new StringWriter();
      this._exception.printStackTrace(new PrintWriter(sw));
      html += "<pre>" + RuleUtils.makeXMLSafe(sw.toString()) + "</pre>";
    }
    // finally the data
    if (this._data != null) {
      // Unlike toXML(), the data is escaped here and shown as text, declaration included.
      html += "<p>The original data was:</p><pre>" + RuleUtils.makeXMLSafe(this._data) + "</pre>";
    }
    html += "</div>";
    return html;
  }

}
