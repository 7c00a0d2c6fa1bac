package com.obvavik.base.serial;

/**
 * An object that can print itself to any output printer, and so be output as XML, JSON or CSV.
 */
public interface UniversallyPrintable {

  /**
   * Prints this object to the specified printer.
   *
   * @param out The output printer to use.
   */
  void print(OutputPrinter out);

}
