package com.obvavik.base.util;

/**
 * Indicates that a class is part of the public application API i.e. intended to be used by
 * other java or XSLT developers.
 *
 * <p>The attributes of this annotation indicates the level of support for developers working with
 * this API.
 */
public @interface PublicAPI {

  /**
   * What level of support is available for developers using this part of the API with ANT.
   *
   * @return the level of support
   *
   * @see #layout()
   */
  Support ant() default Support.EXPERIMENTAL;

  /**
   * What level of support is available for XSLT developers using this part of the API.
   *
   * @return the level of support
   *
   * @see #ant()
   */
  Support layout() default Support.EXPERIMENTAL;

  /**
   * Indicates the level of support of the API element.
   */
  enum Support {

    /**
     * Element is not supported. Not intended for external use.
     */
    UNSUPPORTED,

    /**
     * Element is experimental. However, it is intended for external use.
     */
    EXPERIMENTAL,

    /**
     * Element is fully supported.
     */
    SUPPORTED,

    /**
     * The element is deprecated and will become obsolete in a future version.
     */
    DEPRECATED,

    /**
     * The element is obsolete and will be removed in a future version.
     */
    OBSOLETE
  }
}
