/*
 * Holds a publication's table-of-contents state: its PublicationTree, the FragmentNumbering
 * computed from it, a map of transclusions by URI id, and the group id and type used to load its
 * config. Every field is final. Changing the update-required flag goes through update(), which
 * builds a new instance.
 */
package com.obvavik.base.publication;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * App-specific wrapper around PublicationTree and FragmentNumbering.   
 */
public class NumberedTOC implements Serializable {

private static final long serialVersionUID = 20180424L;

private final PublicationTree _publicationTree;

private final FragmentNumbering _fragmentNumbering;

/**
 * Keyed by URI id; a value list may contain -1.
 */
private final HashMap<Long, List<Long>> _transclusions;

private final long _defaultGroupId;

private final String _publicationType;

/**
 * Set when pending tree changes have not been applied yet; read through updateRequired.
 */
private final boolean _update;

/**
 * Time this instance was built.
 */
private final Date _lastUpdated;

public NumberedTOC(PublicationTree tree, FragmentNumbering numbering,
    HashMap<Long, List<Long>> transclusions, long defaultGroupId, 
    String publicationType, boolean update, Date lastUpdated) {
  this._publicationTree = tree;
  this._fragmentNumbering = numbering;
  this._transclusions = transclusions;
  this._defaultGroupId = defaultGroupId;
  this._publicationType = publicationType;
  this._update = update;
  this._lastUpdated = lastUpdated;
}

/**
 * The copy shares the same tree, numbering and map instances; only the flag differs.
 */
public NumberedTOC update(boolean update) {
  return new NumberedTOC(
      this._publicationTree, this._fragmentNumbering, this._transclusions, 
      this._defaultGroupId, this._publicationType, update, this._lastUpdated);
}

public PublicationTree getPublicationTree() {
  return this._publicationTree;
}

public FragmentNumbering getFragmentNumbering() {
  return this._fragmentNumbering;
}

public HashMap<Long, List<Long>> getTransclusions() {
  return this._transclusions;
}

public long getDefaultGroupId() {
  return this._defaultGroupId;
}

public String getPublicationType() {
  return this._publicationType;
}

public boolean updateRequired() {
  return this._update;
}

public Date getLastUpdated() {
  return this._lastUpdated;
}

}
