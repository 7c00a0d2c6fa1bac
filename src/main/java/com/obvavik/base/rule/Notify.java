package com.obvavik.base.rule;

/**
 * How members are notified of a new or changed XLink (comment or version).
 */
public enum Notify {

  /** Nobody is notified. */
  SILENT,

  /** Only the members concerned by the change (author, assignee, status watchers) are notified. */
  MINIMAL,

  /** All members of the group who receive notifications are notified. */
  NORMAL,

  /** An announcement: every member of the group is notified. */
  ANNOUNCE
}
