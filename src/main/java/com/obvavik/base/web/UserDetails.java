package com.obvavik.base.web;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The details about a user's groups and roles.
 *
 */
public final class UserDetails implements Serializable {

  /**
   * Required for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 20160908L;

  /**
   * The flags for each group.
   */
  private final Map<String, String> _flags;

  /**
   * Creates a new user detail object.
   *
   * @param flags The flags for this user.
   */
  private UserDetails(Map<String, String> flags) {
    // Keeps the map as given, without copying it. build() passes a copy of the builder's map, so later
    // setFlags calls on that builder do not show through here.
    this._flags = flags;
  }

  /**
   * Returns the flags for the specified group.
   *
   * @param group The name of the group.
   * @return The flags for this group, or <code>null</code> if not available.
   */
  public String getFlags(String group) {
    // Returns null both for an unknown group and for a group stored with null flags.
    return this._flags.get(group);
  }

  /**
   * Returns a map of the flags for the all group.
   *
   * @return The map of flags indexed by name of group.
   */
  public Map<String, String> flags() {
    // A read-only view that still reflects changes to the underlying map.
    return Collections.unmodifiableMap(this._flags);
  }

  /**
   * Builder for user details.
   */
  public static class Builder {

    /**
     * Flags defined for each group.
     */
    private Map<String, String> flags = new HashMap<String, String>();

    /**
     * Creates a new builder.
     */
    public Builder() {

    }

    /**
     * Creates a new builder from an existing user details.
     *
     * @param details The existing details.
     */
    public Builder(UserDetails details) {
      // Copies the entries, so changes made through this builder do not touch the source details.
      this.flags.putAll(details._flags);
    }

    public void setFlags(String group, String flags) {
      // Replaces any flags already set for the group.
      this.flags.put(group, flags);
    }

    public boolean contains(String group) {
      return this.flags.containsKey(group);
    }

    public UserDetails build() {
      return new UserDetails(new HashMap<String, String>(this.flags));
    }

  }

}
