package com.obvavik.base.rule;

/**
 * This enumeration represents different notification modes.
 *
 */
public enum Notification {

  /**
   * Mail notification.
   */
  IMMEDIATE("Immediate", null),

  /**
   * Daily digest through e-mail.
   */
  DAILY("Daily", Character.valueOf('i')),

  /**
   * Weekly digest through e-mail.
   */
  WEEKLY("Weekly", Character.valueOf('w')),

  /**
   * Essential notifications - status changes only. No alerts.
   */
  ESSENTIAL("Essential", Character.valueOf('l')),

  /**
   * No mail notification.
   */
  NONE("None", Character.valueOf('n'));

  /**
   * The mode type.
   */
  private final String _type;

  /**
   * The group flag.
   */
  private final Character _flag;

  /**
   * Creates a new instance of Notification Mode.
   */
  Notification(String type, Character flag) {
    this._type = type;
    this._flag = flag;
  }

  /**
   * @return the _type
   */
  public String type() {
    return this._type;
  }

  /**
   * @return the flag
   */
  public Character flag() {
    return this._flag;
  }

  /**
   * Returns the Notification for the specified type, or <code>null</code> if not found.
   *
   * @param type the notification type.
   *
   * @return the notification, or <code>null</code> if not found.
   */
  public static Notification forType(String type) {
    for (Notification n : values()) {
      // Matches the display type ignoring case, so "daily" and "Daily" both give DAILY. A null
      // type matches nothing and returns null.
      if (n.type().equalsIgnoreCase(type)) return n;
    }
    return null;
  }

  /**
   * Returns the Notification for the specified flags.
   *
   * @param flags the flags for a member.
   *
   * @return the corresponding notification or <code>IMMEDIATE</code> if not found.
   */
  public static Notification forFlags(String flags) {
    if (flags == null) return Notification.IMMEDIATE;
    for (Notification n : values()) {
      // The first constant in declaration order whose letter occurs wins, e.g. flags "wn" give
      // WEEKLY. IMMEDIATE has no letter and is only the fallback.
      if (n.flag() != null && flags.indexOf(n.flag().charValue()) != -1) return n;
    }
    return Notification.IMMEDIATE;
  }

  @Override
  public String toString() {
    // The lower-cased constant name, which forType still accepts because it ignores case.
    return name().toLowerCase();
  }

}
