/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

/** Flags kept as the characters of a string. */
public final class Flags {
  private Flags() {}

  /** The flags without the given one. */
  public static String remove(String flags, char flag) { return flags == null ? null : flags.replace(String.valueOf(flag), ""); }
}
