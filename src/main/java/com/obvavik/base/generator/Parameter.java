package com.obvavik.base.generator;

/**
 * A named request parameter, which may restrict the values it accepts.
 */
public interface Parameter {

  /**
   * @return The name of the parameter in the request.
   */
  String getName();

  /**
   * @param value The value of the parameter
   * @return <code>true</code> if the value is acceptable for this parameter.
   */
  boolean isValid(String value);

}
