/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class MemberGroupDetails extends Persistent<MemberGroupDetails> {
  public static MemberGroupDetails create(Database db) { return new MemberGroupDetails(); }

  /** The value of the numbered field of the member's details form. */
  public String getField(int i) { return g("field" + i); }
  public void setField(int i, String x) { s("field" + i, x); }
}
