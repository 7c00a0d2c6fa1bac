package com.obvavik.base.generator;

import java.io.IOException;
import java.io.Writer;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The response of a generator: the XML it writes, its status and the error it reports, if any.
 */
public final class GeneratorResponse {

  /** Where the XML goes. */
  private final Writer _out;

  /** Created when first asked for. */
  private @Nullable XMLWriter _xml;

  private GeneratorStatus _status = GeneratorStatus.OK;

  private @Nullable ErrorID _error;

  private @Nullable String _message;

  /**
   * @param out Where the XML is written
   */
  public GeneratorResponse(Writer out) {
    this._out = out;
  }

  /**
   * @return The XML writer of this response.
   */
  public XMLWriter getXMLWriter() {
    if (this._xml == null) this._xml = new XMLWriterImpl(this._out);
    return this._xml;
  }

  /**
   * Sets the status and writes an error with the given message.
   *
   * @param status  The status of the response
   * @param message The error message
   * @throws IOException If thrown while writing the error
   */
  public void setError(GeneratorStatus status, String message) throws IOException {
    setError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  /**
   * Sets the status and writes the error with its default message.
   *
   * @param status The status of the response
   * @param error  The error ID
   * @throws IOException If thrown while writing the error
   */
  public void setError(GeneratorStatus status, ErrorID error) throws IOException {
    setError(status, error, error.message());
  }

  /**
   * Sets the status and writes the error as XML, e.g.
   * <code>&lt;error id="0x0201" status="400"&gt;Missing required parameter&lt;/error&gt;</code>.
   *
   * @param status  The status of the response
   * @param error   The error ID
   * @param message The error message
   * @throws IOException If thrown while writing the error
   */
  public void setError(GeneratorStatus status, ErrorID error, String message) throws IOException {
    this._status = status;
    this._error = error;
    this._message = message;
    XMLWriter xml = getXMLWriter();
    xml.openElement("error");
    xml.attribute("id", String.format("0x%04X", error.id()));
    xml.attribute("status", status.code());
    xml.writeText(message);
    xml.closeElement();
    xml.flush();
  }

  public GeneratorStatus getStatus() {
    return this._status;
  }

  /**
   * @return The error reported, or <code>null</code>.
   */
  public @Nullable ErrorID getError() {
    return this._error;
  }

  /**
   * @return The message of the error reported, or <code>null</code>.
   */
  public @Nullable String getErrorMessage() {
    return this._message;
  }
}
