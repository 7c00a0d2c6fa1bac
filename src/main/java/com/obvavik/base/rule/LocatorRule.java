package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules managing the locators.
 *
 */
public final class LocatorRule {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  /**
   * As per best practices for classes that only contains static methods. 
   */
  private LocatorRule(){}
  
  /**
   * Adds the specified XLink to the locator for the specified URI and fragment.
   * 
   * <p>If the locator doesn't exist, it is created.
   * 
   * @param db   The database connection.
   * @param xl   The XLink which needs to be hooked up to the locator.
   * @param uri  The URI which contains the locator.
   * @param frag The fragment for the locator.
   * 
   * @return The new or existing locator.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag) throws DatabaseException {
    // The locator is looked up or created before the association is made, so the XLink is always
    // attached to a stored locator.
    Locator loc = getLocatorByURIFragment(db, uri, frag);
    addXLinkToLocator(db, xl, loc);
    return loc;
  }
  
  /**
   * Adds the specified XLink to the locator for the specified URI and fragment.
   * 
   * <p>If the locator doesn't exist, it is created.
   * 
   * @param db   The database connection.
   * @param xl   The XLink which needs to be hooked up to the locator.
   * @param uri  The URI which contains the locator.
   * @param frag The fragment for the locator.
   * @param role The role for the XLink
   * @param title The title for the XLink
   * @return The new or existing locator
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, String title) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag, behavior);
    // No label is given here, so the association's label is set to null.
    addXLinkToLocator(db, xl, loc, role, title, null);
    return loc;
  }
  
  /**
   * Adds the specified XLink to the locator for the specified URI and fragment.
   * 
   * <p>If the locator doesn't exist, it is created.
   * 
   * @param db    The database connection.
   * @param xl    The XLink which needs to be hooked up to the locator.
   * @param uri   The URI which contains the locator.
   * @param frag  The fragment for the locator.
   * @param role  The role for the XLink
   * @param title The title for the XLink
   * @param label The label for the XLink
   * 
   * @return The new or existing locator.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, String title, String label) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag, behavior);
    addXLinkToLocator(db, xl, loc, role, title, label);
    return loc;
  }
  
  /**
   * Adds the specified XLink to the specified locator.
   * 
   * @param db  The database connection.
   * @param xl  The XLink which needs to be hooked up to the locator.
   * @param loc The locator.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc) throws DatabaseException {
    // Only the locator's side is updated here. The XLink's own list of associations is left as it
    // is, unlike the overload that takes a role, title and label.
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setXLink(xl);
    loc.addXLinksForLocator(lxl);
  }
    
  /**
   * Adds the specified XLink to the specified locator. The role, title and label are populated
   * in the LocatorForXLink entity.
   * 
   * @param db    The database connection.
   * @param xl    The XLink which needs to be hooked up to the locator.
   * @param loc   The locator
   * @param role  The role of the LocatorForXLink entity.
   * @param title The title of the LocatorForXLink entity.
   * @param label The label of the LocatorForXLink entity.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc, String role, String title, String label) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setRole(role);
    lxl.setTitle(title);
    lxl.setXLink(xl);
    lxl.setLabel(label);
    loc.addXLinksForLocator(lxl);
    // Both sides get the same association object, so later removal has to detach it from the
    // locator and from the XLink.
    xl.addLocatorsForXLink(lxl);
  }
  
  /**
   * Remove all xlinks to locators
   */
  public static void removeAllXLinkLocators(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      // The locator is read before the association is detached, since it is needed afterwards to
      // remove the association from its side.
      Locator loc = locfxl.getLocator();
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      // The association is removed from both sides before it is deleted from the database.
      locfxl.delete(db);
      locfxl = null;
    }
  }

  /**
   * Deletes the locator and any attached XLink.
   * 
   * @param db  The database connection.
   * @param uri The URI.
   * @param loc The locator to delete.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static void deleteLocator(Database db, URI uri, Locator loc) throws DatabaseException {
    // Remove the XLinks
    for(Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(); lfxi.hasNext(); lfxi = loc.getXLinksForLocator()){
      // The iterator is fetched again on every pass instead of being advanced, because the body
      // deletes the current entry. The loop relies on each pass removing that entry from the
      // locator's list.
      LocatorForXLink lfx = lfxi.next();
      XLink xl = lfx.getXLink();
      if (xl == null) {
        // A dangling association is only logged; it is still deleted below, so the locator can be
        // removed.
        LOGGER.warn("Found a LocatorForXLink with a null XLink on URI {} and fragment {}", uri.getPath(), loc.getFragment());
      } else {
        // The association is deleted even when its XLink was deleted just before.
        XLinkRule.deleteXLink(db, xl);
      }
      xl = null;
      lfx.delete(db);
      lfx = null;
    }
    // Remove the locator
    uri.removeLocators(loc);
    // Delete the locator
    loc.delete(db);
  }
  
  /**
   * Returns the Locator for the XLink.
   * 
   * @param db The database connection.
   * @param xl The XLink
   * @return the Locator
   */
  public static Locator getLocatorByXLink(Database db, XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return (lfx != null ? lfx.getLocator() : null);
  }
  
  /**
   * Returns the Locator for the given XLink. 
   * 
   * @param xl The XLink
   * @return the Locator
   */
  public static Locator getLocatorByXLink(XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return (lfx != null ? lfx.getLocator() : null);
  }
  
  /**
   * Returns null only when the thread root has no associations. If every role contains "link" or
   * "attachment", the last association visited is returned rather than null.
   */
  public static LocatorForXLink getLocatorForXLinkByXLink(XLink xl) {
    // Use the root of the thread the XLink belongs to
    XLink thread_root = XLinks.getThreadRoot(xl);
    
    Iterator<LocatorForXLink> loci = thread_root.getLocatorsForXLink();
    
    LocatorForXLink lfx = null;
    
    // There may be multiple locators: stop at the first one whose role is
    // neither a link nor an attachment
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      // Roles are matched as substrings: "hyperlink" or "attachments" are skipped too. A null role
      // always stops the search.
      if (role == null || (role.indexOf("link") == -1 && role.indexOf("attachment") == -1)) {
        break;
      }
    }
    
    return lfx;
  }
    
  /**
   * Returns the locator associated with the fragment of the URI.
   * 
   * <p>If the locator doesn't exists, it is created, and the returned value is not null.
   * 
   * @param db   The database connection.
   * @param uri  The URI.
   * @param frag The locator fragment.
   * 
   * @return The corresponding locator.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag) throws DatabaseException {
    // With a null behavior, a newly created locator gets no behavior set.
    return getLocatorByURIFragment(db, uri, frag, null);
  }
  
  /**
   * Returns the locator associated with the fragment of the URI.
   * 
   * <p>If the locator doesn't exists, it is created, and the returned value is not null.
   * 
   * @param db   The database connection.
   * @param uri  The URI.
   * @param frag The locator fragment.
   * @param behavior The locator frag behavior
   * 
   * @return The corresponding locator.
   * 
   * @throws DatabaseException If thrown by the underlying database.
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag, String behavior) throws DatabaseException {
    // Normalise the case of the default fragment
    if("default".equalsIgnoreCase(frag)) {
      // Only the word "default" is folded to lower case; other fragments keep their case.
      // "DEFAULT" and "Default" both become "default".
      frag = "default";
    }
    
    Locator loc = null;
    // The fragment predicate matches without regard to case, so fragments that differ only by case
    // are caught below.
    Iterator<Locator> i = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
    while (i.hasNext()) {
      Locator aloc = i.next();
      
      // The criteria isn't case sensitive, so reject a fragment that only
      // differs by case
      if(!aloc.getFragment().equals(frag)) {
        // For example, asking for "Intro" when "intro" exists fails instead of creating a second
        // locator.
        throw new DatabaseException("Cannot create locator fragment "+frag+" because "+aloc.getFragment()+" already exists");
      }
      
      // If several locators match exactly, the last one returned is used.
      loc = aloc;
      
      // TODO check - adding multiple locators with an empty fragment should raise an error as url won't work
    }
    
    // Not found
    if (loc == null) {
      if (frag == null) {
        // A null fragment is rejected only when no locator matched it.
        throw new DatabaseException("Locator fragment can not be null");
      }
      
      loc = Locator.create(db);
      loc.setFragment(frag);
      if(behavior != null) {
        // Behavior is applied only to a new locator; an existing locator keeps its behavior.
        loc.setBehavior(behavior);
      }
      // The instance returned by insert is kept and linked to the URI, not the one built above.
      loc = loc.insert(db);
      uri.addLocators(loc);
    }
    return loc;
  }

}
