package com.obvavik.base.rule;

/**
 * A number representing a field, and the value to give to
 * that field.
 */
public class DetailField {
  /**
   * An immutable pair of a field number and its value. Either may be null.
   */
  private final Integer _number;
  private final String _value;
  public DetailField(Integer number, String value) {
    _number = number;
    _value = value;
  }
  public Integer getNumber() {
    return _number;
  }
  public String getValue() {
    return _value;
  }
}
