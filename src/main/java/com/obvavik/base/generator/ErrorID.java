package com.obvavik.base.generator;

/**
 * An error reported by a generator: a 16-bit numeric ID and its default message.
 */
public interface ErrorID {

  /**
   * @return The error ID (16 bits).
   */
  int id();

  /**
   * @return The default message for this error.
   */
  String message();

}
