/*
 * Holds an immutable, serializable snapshot of when comments, URIs and cross-references under a
 * group last changed, each a Date that may be null. Instances are made only through the nested
 * Builder, whose setters fill mutable fields that build() hands to the private constructor; fields
 * never set stay null.
 */
package com.obvavik.base.state;

import java.io.Serializable;
import java.util.Date;

public final class GroupState implements Serializable {

  private static final long serialVersionUID = 20160719;

  private final Date _commentsModified;

  private final Date _urisModified;

  private final Date _xrefsModified;

  private GroupState(Date commentsModified, Date urisModified, Date xrefsModified) {
    this._commentsModified = commentsModified;
    this._urisModified = urisModified;
    this._xrefsModified = xrefsModified;
  }

  public Date getCommentsModified() {
    return this._commentsModified;
  }

  public Date getURIsModified() {
    return this._urisModified;
  }

  public Date getXRefsModified() {
    return this._xrefsModified;
  }

  public static final class Builder {

    private Date commentsModified;

    private Date urisModified;

    private Date xrefsModified;

    public void setCommentsModified(Date commentsModified) {
      this.commentsModified = commentsModified;
    }

    public void setURIsModified(Date urisModified) {
      this.urisModified = urisModified;
    }

    public void setXRefsModified(Date xrefsModified) {
      this.xrefsModified = xrefsModified;
    }

    /**
     * Each call makes a new instance from the current field values, so later setter calls on the
     * same builder do not alter states already built.
     */
    public GroupState build() {
      return new GroupState(this.commentsModified, this.urisModified, this.xrefsModified);
    }

  }
}
