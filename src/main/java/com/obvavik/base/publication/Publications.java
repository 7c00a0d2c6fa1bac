package com.obvavik.base.publication;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.obvavik.psml.toc.DocumentTree;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for publication.
 *
 */
public final class Publications {

  /**
   * The expected order for publications
   */
  private static final Comparator<Publication> PUBLICATION_TITLE_COMPARATOR =
      Comparator.comparing(Publication::getTitle).thenComparing(Publication::getId);

  /**
   * IDs allow letters, digits, underscore and hyphen. The type pattern on the next constant omits
   * the hyphen.
   */
  private static final String VALID_PUBLICATION_ID = "[a-zA-Z0-9_-]+";

  private static final String VALID_PUBLICATION_TYPE = "[a-zA-Z0-9_]+";

  /**
   * Sorts the given list with the expected order for publications.
   *
   * @param publications The list of publications to sort
   */
  public static void sortByTitle(List<Publication> publications) {
    // A null list is ignored rather than failing.
    if (publications != null) {
      publications.sort(PUBLICATION_TITLE_COMPARATOR);
    }
  }

  /**
   * Null, empty or longer than 250 characters is invalid. matches() requires the whole string to
   * fit the pattern.
   */
  public static boolean isValidPublicationID(String id) {
    return id != null && id.matches(VALID_PUBLICATION_ID) && id.length() <= 250;
  }

  public static boolean isValidPublicationType(String type) {
    return type != null && type.matches(VALID_PUBLICATION_TYPE) && type.length() <= 250;
  }

  /**
   * Print publication.
   *
   * @param pub  The publication to print.
   * @param out  The print stream.
   */
  public static void print(Publication pub, UniversalPrinter out) {
    // This form always closes the publication object.
    print (pub, out, true);
  }

  /**
   * Print publication.
   *
   * @param pub  The publication to print.
   * @param out  The print stream.
   * @param closed  True if the start tag for publication should be closed.
   */
  public static void print(Publication pub, UniversalPrinter out, boolean closed) {
    // ID, title and type are written only when non-null; host, root URI and default group are
    // always written. With closed false the caller must add its own fields and call endObject().
    out.startObject("publication");
    if (pub.getId() != null) {
      out.field("id", pub.getId());
    }
    out.field("hostid", pub.getHostId());
    out.field("rooturiid", pub.getRootURIId());
    if (pub.getTitle() != null) {
      out.field("title", pub.getTitle());
    }
    out.field("defaultgroupid", pub.getDefaultGroupId());
    if (pub.getType() != null) {
      out.field("type", pub.getType());
    }
    if (closed) {
      out.endObject();
    }
  }

  /**
   * Create a new publication.
   *
   * @param db      The database in which to create the publication.
   * @param author  The author of the publication.
   * @param id      The ID to assign to the publication.
   * @param uri     The URI for which to create the publication.
   * @param group   The default group to use for the publication.
   * @param type   The type of the publication
   * @return        The created publication.
   * @throws DatabaseException
   */
  public static Publication create(Database db, Member author, String id, URI uri, Group group, String type) throws DatabaseException {
    // Add URIHistoryXLink if does not exist
    XLink root = uri.getXLink();
    // Publications hang as replies under the URI's history XLink, so that XLink is created first
    // when missing.
    if (root == null) {
      URIRule.addURIHistoryXLink(uri, author, db);
      root = uri.getXLink();
    }
    // Create the new XLink
    Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, uri.getHost());
    XLink xlink;
    // When the ID is already used on this host, the existing publication XLink is moved from its
    // old root URI to this one instead of being duplicated. Its groups are replaced with the edit
    // groups.
    if (existing != null) {
      // Update existing unarchived xlink, don't add in new one
      URI other   = DatabaseQuery.getURIById(db, existing.getRootURIId());
      xlink       = DatabaseQuery.getXLinkById(db, existing.getXLinkId());
      other.getXLink().removeReplies(xlink);
      root.addReplies(xlink);
      xlink.setModifiedDate(new Date());
      xlink.setModifiedBy(author);
      XLinkRule.modifyGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));
    } else {
      // Create new xlink
      xlink = new XLink();
      xlink.setContentRole("publication");
      xlink.setContentTitle(id);
      xlink.setType(type);
      xlink.setAccepted(true);
      xlink.setMember(author);
      xlink.setDate(new Date());
      XLinkRule.addGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));
      root.addReplies(xlink);
      // Replies are attached before insert, and the inserted XLink returned by insert() is used
      // from here on.
      xlink = xlink.insert(db);
    }
    // Create publication
    Group defaultGroup = URIRule.getDefaultGroupForURI(db, uri.getId());
    // The URI's default group is used only if the publication XLink belongs to it; otherwise the
    // given group is used.
    Group pubGroup = defaultGroup != null && XLinkRule.belongsToGroup(xlink, defaultGroup) ? defaultGroup : group;
    Publication pub = new Publication(xlink, uri, pubGroup);
    // Cached TOC and update are dropped so the next read rebuilds against the new root.
    PublicationManager.singleton().clearCachedTOC(pub);
    PublicationManager.singleton().clearCachedUpdate(pub);
    return pub;
  }

  /**
   * Edit an existing publication.
   *
   * @param db      The database in which to edit the publication.
   * @param pub     The publication to edit.
   * @param id      The ID to assign to the publication.
   * @param type    The type of XLink associated to the publication.
   * @return        The updated publication.
   * @throws DatabaseException
   */
  public static Publication edit(Database db, Publication pub, String id, String type) throws DatabaseException {
    // Uniqueness on the host is checked only when the ID changes. A null or unchanged ID skips the
    // check.
    if (id != null && !id.equals(pub.getId())) {
      Host host = DatabaseQuery.getHostById(db, pub.getHostId());
      if (host == null) {
        throw new DatabaseException("Publication ID " + id + " has invalid host ID " + pub.getHostId() + ".");
      }
      Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, host);
      if (existing != null) {
        throw new DatabaseException("Publication ID " + id + " is already in use on URI ID " + existing.getRootURIId() + ".");
      }
    }
    // Caches are cleared before the XLink lookup, so they are cleared even when that lookup
    // throws.
    PublicationManager.singleton().clearCachedTOC(pub);
    PublicationManager.singleton().clearCachedUpdate(pub);
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null) {
      throw new DatabaseException("Invalid publication " + pub.getId() + " has no XLink");
    }
    xlink.setType(type);
    xlink.setContentTitle(id);
    // A new Publication is returned with the new ID and type; every other field is copied from the
    // given one.
    return new Publication(id, pub.getHostId(), pub.getRootURIId(), pub.getRootModified(), pub.getTitle(), xlink.getId().longValue(), pub.getDefaultGroupId(), type);
  }

  /**
   * Deletes a publication.
   *
   * @param db     The database in which to delete the publication.
   * @param pub    The publication to delete.
   * @throws DatabaseException
   */
  public static void delete(Database db, Publication pub) throws DatabaseException {
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null) {
      throw new DatabaseException("Invalid publication " + pub.getId() + " has no XLink");
    }
    // First, delete replies to this publication
    for (XLink version : DatabaseQuery.getXLinksByAttachedTo(db, xlink.getId())) {
      XLinkRule.archiveXLink(version);
    }
    // Second, delete the publication itself
    XLinkRule.archiveXLink(xlink);
    PublicationManager.singleton().clearCachedTOC(pub);
    PublicationManager.singleton().clearCachedUpdate(pub);
  }

  /**
   * Retrieves all publications that include this URI, along with any transclusions, all those that embed
   * this URI or this URI fragment, and all those that transclude this URI or URI fragment.
   *
   * @param db              The database in which to get the publications.
   * @param uri             The URI for which to get the publications.
   * @param userdetails     The details of the user for whom the publications are required.
   * @param includeTransclusions True if related transclusions should be included.
   * @return The list of publications.
   * @throws FoundationException
   */
  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails userdetails, boolean includeTransclusions) throws FoundationException {
    List<Publication> found = new ArrayList<Publication>();
    // The search starts at the whole URI (null fragment) with first set to true.
    loadAncestorPublications(db, new DatabaseQuery.URIFragmentPair(uri.getId(), null), userdetails, true, includeTransclusions, found, new ArrayList<DatabaseQuery.URIFragmentPair>());
    // Sorting happens once, after the whole traversal.
    found.sort(PUBLICATION_TITLE_COMPARATOR);
    return found;
  }

  /**
   * Loads all publications that include this URI, along with any transclusions
   *
   * @param db              The database in which to get the publications.
   * @param pair        The URIFragmentPair for which to get the ancestor publications.
   * @param userdetails     The details of the user for whom the publications are required.
   * @param first           True for the starting URI; transclusions are always followed below it.
   * @param includeTransclusions Whether or not to include transcude links when searching ancestors.
   * @param found           The list in which to place the publications.
   * @param alreadyDone     The pairs already visited.
   * @throws FoundationException
   */
  private static void loadAncestorPublications(Database db, DatabaseQuery.URIFragmentPair pair, UserDetails userdetails, boolean first, boolean includeTransclusions, List<Publication> found, List<DatabaseQuery.URIFragmentPair> alreadyDone) throws FoundationException {
    // Avoid recursive calls
    if (alreadyDone.contains(pair)) return;
    // The pair is marked before recursing, so each pair is visited once and cycles of embedding
    // documents cannot loop.
    alreadyDone.add(pair);
    // Get all publications based on this URI and the specified ID
    try {
      // Only publications in the groups keyed in the user's flags are returned.
      found.addAll(DatabaseQuery.getPublicationsByRootURIGroups(db, pair.getUri(), new ArrayList<String>(userdetails.flags().keySet())));
    } catch (QueryFailedException ex) {
      throw new FoundationException("Failed to load publications for URI " + pair.getUri(), ex);
    }
    try {
      // Then find all publications which embed, and optionally transclude, this URI or one of its fragments
      List<String> types = new ArrayList<String>();
      types.add("embed");
      if (includeTransclusions) {
        types.add("transclude");
      }
      for (DatabaseQuery.URIFragmentPair reverseXRef: DatabaseQuery.getXLinksByReverseXRefsURITypeAllGroups(db, pair.getUri(), pair.getFragment(), types)) {
        // Children of the start get includeTransclusions unchanged; deeper levels always get true.
        // For example, with false, the start and its direct referrers follow embeds only, and
        // transclusions are followed from the next level on.
        loadAncestorPublications(db, reverseXRef, userdetails, false, !first || includeTransclusions, found, alreadyDone);
      }
    } catch (QueryFailedException ex) {
      throw new FoundationException("Failed to load reverse XRefs for URI " + pair.getUri(), ex);
    }
  }


  /**
   * Finds whether publication exists and that the indicated URI is valid within the publication.
   *
   * @param db           The database to search.
   * @param publicationid  The publication ID to search for.
   * @param reload       True if the tree update cache should be reloaded.
   * @param uri          The URI to search for within the publication.
   * @return            A publication or null if it could not be found or if the URI was not valid within the publication.
   */
  public static Publication findValidURIPublication(Database db, String publicationid, boolean reload, URI uri) {
    try {
      // Returns null when no publication with this ID exists on the URI's host, or when the URI
      // has no tree in it. A DatabaseException is logged and also gives null.
      Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
      if (publication == null) return null;
      DocumentTree dtree = PublicationManager.singleton().getNumberedTOC(db, publication, reload).getPublicationTree().tree(uri.getId());
      if (dtree == null) return null;
      return publication;
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(Publications.class).error("Failed to load publication " + publicationid, ex);
    }
    return null;
  }

  /**
   * Finds the numbered TOC to number the xrefs to a document outside the current publication: the
   * TOC of the first publication (by title) that includes it.
   *
   * @return the TOC, or null if the URI is in no publication the user can see
   */
  public static NumberedTOC getDefaultNumberedToc(Database db, long uriid, UserDetails userdetails) throws FoundationException, DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) return null;
    List<Publication> pubs = getAncestorPublications(db, uri, userdetails, false);
    return pubs.isEmpty() ? null : PublicationManager.singleton().getNumberedTOC(db, pubs.get(0), false);
  }

}
