/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.Database;
import com.obvavik.db.model.*;
import java.util.Iterator;

public final class XLinks {
  private XLinks() {}

  /** The first comment of the thread: going up the replies, the XLink just under a URI's root XLink, or the top one. */
  public static XLink getThreadRoot(XLink xl) {
    while (true) {
      Iterator<XLink> up = xl.getReplyTos();
      if (!up.hasNext()) return xl;
      XLink parent = up.next();
      if (Database.all(URI.class).anyMatch(u -> u.getXLink() == parent)) return xl;
      xl = parent;
    }
  }
  public static boolean isArchived(XLink xl) { return "Archive".equals(xl.getContentRole()); }
  public static boolean isVersion(XLink xl) { return "Documentation-Version".equals(xl.getContentRole()); }
  /** A workflow has a status. */
  public static boolean isWorkflow(XLink xl) { return xl.getStatus() != null; }
}
