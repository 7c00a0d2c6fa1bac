package com.obvavik.base.generator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Prints objects of one type as XML.
 *
 * @param <T> The type of object printed
 */
public interface XMLPrinter<T> {

  /**
   * Prints a list of objects.
   *
   * @param objects The objects to print
   * @throws IOException If thrown while writing
   */
  void serialise(List<T> objects) throws IOException;

  /**
   * Prints the objects of an iterator.
   *
   * @param objects The objects to print
   * @throws IOException If thrown while writing
   */
  void serialise(Iterator<T> objects) throws IOException;

  /**
   * Prints one object.
   *
   * @param object The object to print
   * @throws IOException If thrown while writing
   */
  void serialise(T object) throws IOException;

}
