package com.obvavik.base.web;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenient class to manage user details and cache user details.
 *
 * <p>This class relies on <code>net.sf.ehcache.CacheManager</code>.
 *
 */
public final class UserDetailsManager {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /**
   * The name for the cache holding user details.
   */
  private static final String CACHE_NAME = "user-details";

  /**
   * The cache of user details.
   */
  private Cache detailsCache;

  /**
   * Creates a user details manager with the default setup and caching using <code>Ehcache</code>.
   */
  public UserDetailsManager() {
    // Depends on the shared CacheManager defining a cache named "user-details". Without it,
    // getCache returns null and every lookup fails.
    CacheManager manager = CacheManager.getInstance();
    this.detailsCache = manager.getCache(CACHE_NAME);
  }

  /**
   * Returns the user details for the specified member ID.
   *
   * <p>This method caches and returns the details for the member.
   * <p>If the member ID is <code>null</code>, this method returns the default
   * details <code>SecurityUtils.getDefaultUserDetails</code>.
   *
   * @param db            The database connection
   * @param memberid      The member unique ID
   * @param archivedGroup <code>true</code> to include archived groups;
   *                      <code>false</code> to exclude archived groups.
   *
   * @return The security details for the specified member.
   */
  public UserDetails get(Database db, Long memberid, boolean archivedGroup) {
    if (memberid == null) return SecurityUtils.getDefaultUserDetails();
    // get the user from the cache if possible
    String key = memberid.toString()+"-"+archivedGroup;
    Element elem = this.detailsCache.get(key);
    // On a miss the details are loaded and cached. Two concurrent misses may both load, and the
    // later put wins.
    if (elem == null) {
      LOGGER.debug("Loading user details from DB:    {}", key);
      UserDetails details = SecurityUtils.getUserDetails(db, archivedGroup, memberid);
      elem = new Element(key, details);
      this.detailsCache.put(elem);
      return details;
    } else {
      LOGGER.debug("Reading user details from cache: {}", key);
      return (UserDetails) elem.getObjectValue();
    }
  }

  /**
   * Returns the user details for the specified member ID.
   *
   * <p>Returns the cached details including archived groups if available,
   * otherwise the details excluding archived groups.
   * <p>If the member ID is <code>null</code>, this method returns the default
   * details <code>SecurityUtils.getDefaultUserDetails</code>.
   *
   * @param db       The database connection
   * @param memberid The member unique ID
   *
   * @return The security details for the specified member.
   */
  public UserDetails get(Database db, Long memberid) {
    if (memberid == null) return SecurityUtils.getDefaultUserDetails();
    // get the user from the cache if possible
    String key = memberid.toString()+"-true";
    // If the "-true" entry is missing, this falls back to loading and caching the "-false"
    // variant. It never loads archived groups itself.
    Element elem = this.detailsCache.get(key);
    if (elem == null) {
      return get(db, memberid, false);
    } else {
      LOGGER.debug("Reading user details from cache: {}", key);
      return (UserDetails) elem.getObjectValue();
    }
  }

  /**
   * Removes the groups for the specified member from the cache.
   * <p>
   * To be called when you know a user's list of groups has been changed.
   *
   * @param memberid The id of the member to remove
   */
  public void remove(Long memberid) {
    LOGGER.debug("Removing user details from cache: {}", memberid);
    // Both variants must go, or a stale one keeps being served. A null member ID throws
    // NullPointerException.
    this.detailsCache.remove(memberid.toString()+"-true");
    this.detailsCache.remove(memberid.toString()+"-false");
  }

}
