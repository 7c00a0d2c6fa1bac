package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * An event which can be written to an XML log (xlog) by an {@link XLoggerAdaptor}.
 *
 * <p>The xlog layout writes an <code>event</code> element whose attributes come from the getters
 * and whose content is written by {@link #toXMLLog(Appendable)}.
 */
public interface XLoggable {

  /**
   * The type of event within its ticket, written as the <code>type</code> attribute.
   */
  enum TYPE {
    /** The ticket starts. */
    START("start"),
    /** The ticket ends. */
    END("complete"),
    /** A job of the ticket failed. */
    FAIL("fail");

    private final String id;

    TYPE(String id) {
      this.id = id;
    }

    /**
     * @return the value of the type attribute in the xlog.
     */
    public String id() {
      return this.id;
    }
  }

  /**
   * Writes the content of the event element.
   *
   * @param xml where to append the XML
   *
   * @throws IOException if thrown by the appendable
   */
  void toXMLLog(Appendable xml) throws IOException;

  @Nullable String getTicket();

  @Nullable String getUser();

  @Nullable String getTitle();

  @Nullable Long getGroupID();

  @Nullable String getGroup();

  XLoggable.@Nullable TYPE getType();

}
