/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

/** The status of a membership. */
public enum MemberForGroupStatus { NORMAL, PENDING, DELETED }
