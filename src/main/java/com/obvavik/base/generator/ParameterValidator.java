package com.obvavik.base.generator;

/**
 * Checks the values of a parameter.
 */
@FunctionalInterface
public interface ParameterValidator {

  /**
   * @param value The value of the parameter
   * @return <code>true</code> if the value is valid.
   */
  boolean isValid(String value);

}
