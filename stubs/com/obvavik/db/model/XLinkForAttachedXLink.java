/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.model;

import com.obvavik.db.*;
import java.util.*;

public class XLinkForAttachedXLink extends Persistent<XLinkForAttachedXLink> {
  public static XLinkForAttachedXLink create(Database db) { return new XLinkForAttachedXLink(); }
  public XLink getAttachedXLink() { return g("attachedXLink"); }
  public void setAttachedXLink(XLink x) { s("attachedXLink", x); }

  public XLink getXLink() { return g("xlink"); }
  public void setXLink(XLink x) { one("xlink", x, "attached"); }
}
