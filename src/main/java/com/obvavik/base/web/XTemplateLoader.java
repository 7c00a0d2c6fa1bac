package com.obvavik.base.web;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the XSLT templates of an XTemplate and holds where its output goes.
 */
public abstract class XTemplateLoader {

  private final HttpServletRequest req;

  private final PrintWriter out;

  protected XTemplateLoader(HttpServletRequest req, HttpServletResponse res, PrintWriter out) {
    this.req = req;
    this.out = out;
  }

  protected XTemplateLoader(PrintWriter out) {
    this(null, null, out);
  }

  /**
   * @return the request that the template answers, or <code>null</code>.
   */
  protected HttpServletRequest getRequest() {
    return this.req;
  }

  /**
   * @return where the output is written.
   */
  public PrintWriter getWriter() {
    return this.out;
  }

  /**
   * @param name The name of the template, e.g. "message.xsl".
   *
   * @return the path of the template file, or <code>null</code> for the raw XML.
   *
   * @throws XTemplateException If the template cannot be found.
   */
  public abstract String getTemplatePath(String name) throws XTemplateException;

}
