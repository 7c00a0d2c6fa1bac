package com.obvavik.base.state;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Date;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton class that manages the groups' state.
 *
 * <p>The group state contains information that indicates when the content under a group 
 * has last been changed.
 *
 * <p>Each type of repository object (comments, uris, xrefs) has its own specific marker.
 *
 */
public class GroupStateManager {

  /**
   * Logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupStateManager.class);

  /**
   * The singleton instance of this class.
   */
  private static final GroupStateManager SINGLETON = new GroupStateManager();

  /**
   * The cache.
   */
  private final Cache groupStateCache;

  /**
   * Private constructor to prevent creating instances.
   */
  private GroupStateManager() {
    // The cache must be configured under the name "group-state"; every lookup and put goes through
    // it.
    CacheManager manager = CacheManager.getInstance();
    this.groupStateCache = manager.getCache("group-state");
  }

  /**
   * Retrieves the singleton instance.
   *
   * @return The singleton instance.
   */
  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  /**
   * Returns the timestamp of the last modification of an entry.
   *
   * @param db    The database to use
   * @param group The group
   *
   * @return The timestamp - <code>null</code> if never modified
   *
   * @throws QueryFailedException If there is a problem running the query to get the data.
   */
  public Date getCommentsModified(Database db, Group group) throws QueryFailedException {
    // A null group and the default groups both return null, the same value as a group that was
    // never modified.
    if (group == null) return null;
    // Default groups are not tracked
    if ("admin".equals(group.getName()) || "public".equals(group.getName())) {
      return null;
    }
    // On a cache miss this runs a database query, so the QueryFailedException can come from here.
    GroupState gs = get(db, group.getId());
    Date modified = gs.getCommentsModified();
    LOGGER.debug("Returned group {}:{} comments modified date: {}",
        new Object[]{group.getId(), group.getName(), modified});
    return modified;
  }

  /**
   * Sets the timestamp of the last modification of an entry.
   *
   * @param group    the group
   * @param modified the timestamp
   *
   * @throws QueryFailedException If there is a problem running the query to get the data.
   */
  public void setCommentsModified(Group group, Date modified) throws QueryFailedException {
    if (group == null) return;
    // Default groups are not tracked
    if ("admin".equals(group.getName()) || "public".equals(group.getName())) {
      return;
    }
    GroupState.Builder builder = new GroupState.Builder();
    builder.setCommentsModified(modified);
    // Uses getFromCache rather than get, so setting a date never queries the database. On a miss
    // the new entry holds only the comments date, with URIs and xrefs null.
    GroupState gs = getFromCache(group.getId());
    if (gs != null) {
      // When a cached entry exists, modified must not be null. An equal date returns early,
      // leaving the entry as it is.
      if (modified.equals(gs.getCommentsModified())) {
        // Nothing to do, we have the latest modified date
        return;
      }
      // Carries over the other two markers so that updating comments does not clear them.
      builder.setURIsModified(gs.getURIsModified());
      builder.setXRefsModified(gs.getXRefsModified());
    }
    // Add the cache element
    Element elem = new Element(group.getId(), builder.build());
    this.groupStateCache.put(elem);
    LOGGER.debug("Setting group {}:{} comments modified date:  {}",
         new Object[]{group.getId(), group.getName(), modified});
  }

  /**
   * Get a group state entry from the cache, loading it from the database if missing.
   * 
   * @param db      The database to use
   * @param groupid The group
   *          
   * @return The group state
   * 
   * @throws QueryFailedException If there is a problem running the query to get the data.
   */
  private GroupState get(Database db, Long groupid) throws QueryFailedException {
    // The loaded state is cached even when its date is null, so a group with no comments is not
    // queried again while the entry stays cached.
    Element elem = this.groupStateCache.get(groupid);
    if (elem == null) {
      LOGGER.debug("Loading group {} state from DB", groupid);
      GroupState gs = getFromDB(db, groupid);
      elem = new Element(groupid, gs);
      Element existing = this.groupStateCache.putIfAbsent(elem);
      if (existing != null) return (GroupState) existing.getObjectValue();
      return gs;
    }
    LOGGER.debug("Reading group {} state from cache", groupid);
    return (GroupState) elem.getObjectValue();
  }

  /**
   * Fast retrieval of the group state from the cache.
   * If the group does not appear in the cache, do not attempt to add it and return null.
   *
   * @param groupid the group id
   *          
   * @return the group state - null if missing
   *
   * @throws QueryFailedException Never thrown
   */
  private GroupState getFromCache(Long groupid) throws QueryFailedException {
    Element elem = this.groupStateCache.get(groupid);
    if (elem == null) return null;
    LOGGER.debug("Reading group {} state from cache", groupid);
    return (GroupState) elem.getObjectValue();
  }

  /**
   * Only the comments date is loaded here; URIs and xrefs stay null until set through the cache.
   */
  private GroupState getFromDB(Database db, Long groupid) throws QueryFailedException {
    Date commentDate = DatabaseQuery.getCommentLastmodifiedDate(db, groupid);
    GroupState.Builder builder = new GroupState.Builder();
    builder.setCommentsModified(commentDate);
    return builder.build();
  }

}
