package com.obvavik.base.web;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compares methods using their names.
 *
 */
@Deprecated
final class MethodComparator implements Comparator<Method> {

  /**
   * A singleton instance of this class.
   */
  private static final MethodComparator SINGLETON = new MethodComparator();

  /**
   * Private constructor to enforce singleton design
   */
  private MethodComparator() {
  }

  /**
   * Compares the name of the methods.
   * <p>See <code>String.compare(String)</code> for natural ordering.
   *
   * @see String#compareTo(String)
   */
  @Override
  public int compare(Method m1, Method m2) {
    // Compares names only, so overloads compare as equal and a sorted set keeps just one of them.
    return m1.getName().compareTo(m2.getName());
  }

  /**
   * Returns an instance of this class.
   *
   * @return An instance of this class.
   */
  public static MethodComparator getSingleton() {
    // The comparator holds no state, so one shared instance serves every caller.
    return SINGLETON;
  }

}
