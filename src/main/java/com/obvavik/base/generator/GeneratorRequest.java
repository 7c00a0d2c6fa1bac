package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request given to a generator: the HTTP request with its parameters, and the group, member,
 * URI and database connection resolved for it.
 */
public final class GeneratorRequest {

  /** The HTTP request. */
  private final HttpServletRequest _req;

  private @Nullable Group _group;

  private @Nullable Member _member;

  private @Nullable URI _uri;

  private @Nullable Database _db;

  /**
   * @param req The HTTP request
   */
  public GeneratorRequest(HttpServletRequest req) {
    this._req = req;
  }

  /**
   * @return The HTTP request.
   */
  public HttpServletRequest getHttpServletRequest() {
    return this._req;
  }

  /**
   * @param name The parameter name
   * @return The value of the parameter or <code>null</code> if it is not in the request.
   */
  public @Nullable String getParameter(String name) {
    return this._req.getParameter(name);
  }

  /**
   * @param parameter The parameter
   * @return The value of the parameter or <code>null</code> if it is not in the request or its
   *         value is not valid for it.
   */
  public @Nullable String getParameter(Parameter parameter) {
    String value = getParameter(parameter.getName());
    return value != null && parameter.isValid(value) ? value : null;
  }

  /**
   * @param name The parameter name
   * @param def  The value returned if the parameter is missing or not a number
   * @return The value of the parameter as a number.
   */
  public long getParameter(String name, long def) {
    return toLong(getParameter(name), def);
  }

  /**
   * @param parameter The parameter
   * @param def       The value returned if the parameter is missing, invalid or not a number
   * @return The value of the parameter as a number.
   */
  public long getParameter(Parameter parameter, long def) {
    return toLong(getParameter(parameter), def);
  }

  /**
   * @param name The parameter name
   * @param def  The value returned if the parameter is neither "true" nor "false"
   * @return The value of the parameter as a boolean.
   */
  public boolean getParameter(String name, boolean def) {
    String value = getParameter(name);
    if ("true".equals(value)) return true;
    if ("false".equals(value)) return false;
    return def;
  }

  public @Nullable Group getGroup() {
    return this._group;
  }

  public void setGroup(@Nullable Group group) {
    this._group = group;
  }

  public @Nullable Member getMember() {
    return this._member;
  }

  public void setMember(@Nullable Member member) {
    this._member = member;
  }

  public @Nullable URI getURI() {
    return this._uri;
  }

  public void setURI(@Nullable URI uri) {
    this._uri = uri;
  }

  public @Nullable Database getDatabase() {
    return this._db;
  }

  public void setDatabase(@Nullable Database db) {
    this._db = db;
  }

  /**
   * @param generator The object logging
   * @return The logger for the class of the given object.
   */
  public Logger getLogger(Object generator) {
    return LoggerFactory.getLogger(generator.getClass());
  }

  private static long toLong(@Nullable String value, long def) {
    if (value == null) return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }
}
