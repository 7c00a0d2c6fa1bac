package com.obvavik.base.mail;

/**
 * Who an email template is sent from by default.
 */
public enum From {

  /** The system (DO NOT REPLY). */
  obvavik,

  /** The group. */
  group,

  /** The member. */
  member

}
