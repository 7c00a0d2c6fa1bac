/*
 * Caches per-member user details in a persistent cache, loading them from the database on a miss.
 * Entries are keyed by member ID plus whether archived groups are included. The three-argument get
 * loads and stores under a per-key write lock, and the lookup-only get never loads. The
 * two-argument get prefers the entry with archived groups and otherwise falls back to the locking
 * load without them. Removal clears both key variants for a member and also clears the membership
 * cache.
 */
package com.obvavik.base.web;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.LockRegistry;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user details manager is responsible for retrieving user
 * details and caching them for subsequent calls.
 *
 * <p>A user details instance is cached by member, and one user detail instance may contain multiple
 * groups including archived if requested. A user details is NOT cached if the member's submit
 * preferences contain the 'd' flag or cannot be read.
 */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /**
   * Spec for the cache of user details and membership
   */
  public static final CacheSpec<String, UserDetails> CACHE_SPEC =
      CacheSpec.of("user-details", String.class, UserDetails.class, 10000, 1024)
      .withTimeToIdle(Duration.ofDays(1));


  /**
   * Obtained through PersistentCache.getInstance with CACHE_SPEC; keys have the form
   * memberID-archivedGroup, for example 42-true.
   */
  private final PersistentCache<String, UserDetails> cache;

  public UserDetailsManager() {
    this.cache = PersistentCache.getInstance(CACHE_SPEC);
  }

  /**
   * Returns the user details for the specified member ID.
   *
   * <p>This method will retrieve the details from the database
   * if they have expired or are absent in the cache.
   *
   * @param db            The database connection
   * @param memberID      The member ID
   * @param archivedGroup If the user details should contain the archived group
   *
   * @return The user details.
   */
  public UserDetails get(Database db, @Nullable Long memberID, boolean archivedGroup) {
    // A null member gets the default details, which are neither loaded nor cached.
    if (memberID == null) return SecurityUtils.getDefaultUserDetails();
    // For member 42 without archived groups the key is 42-false; remove builds keys in the same
    // format and depends on it matching.
    final String key = memberID + "-" + archivedGroup;
    // The write lock is held across lookup, load and put, so concurrent callers for the same key
    // do not each load from the database. The lock is released when the try block exits, including
    // on an exception.
    try (LockRegistry.AutoCloseableLock ignore = this.cache.acquireWriteLockOnKey(key)) {
      UserDetails details = this.cache.get(key);
      if (details == null) {
        LOGGER.debug("Loading user details from DB:    {}", key);
        details = SecurityUtils.getUserDetails(db, memberID, archivedGroup);
        // Cacheability is checked only after loading, and details that may not be cached are still
        // returned to this caller, so the next call loads them again.
        if (isCacheable(db, memberID)) {
          this.cache.put(key, details);
        } else {
          LOGGER.debug("Not caching user details:        {}", key);
        }
        return details;
      }
      LOGGER.debug("Reading user details from cache: {}", key);
      return details;
    }
  }

  /**
   * Returns the user details for the specified member number, if cached.
   *
   * @param memberID      The member ID
   * @param archivedGroup If the user details should contain the archived group
   *
   * @return The user details only if in cache or <code>null</code>.
   */
  public @Nullable UserDetails get(@Nullable Long memberID, boolean archivedGroup) {
    // Unlike the loading variant, a null member yields null here rather than default details.
    if (memberID == null) return null;
    final String key = memberID + "-" + archivedGroup;
    return this.cache.get(key);
  }

  /**
   * Returns the user details for the specified member ID.
   *
   * This will return the cached details including archived groups if present,
   * otherwise the details without archived groups, loaded from database if not in cache.
   *
   * @param db       The database connection
   * @param memberID The member ID
   *
   * @return The user details.
   */
  public UserDetails get(Database db, @Nullable Long memberID) {
    if (memberID == null) return SecurityUtils.getDefaultUserDetails();
    // The entry that includes archived groups is read first, without a lock. On a miss the locking
    // get is called with false, so a missing true entry is never loaded by this method.
    final String key = memberID + "-true";
    UserDetails details = this.cache.get(key);
    if (details == null)
      return get(db, memberID, false);
    LOGGER.debug("Reading user details from cache: {}", key);
    return details;
  }

  /**
   * Removes the user details from the cache.
   *
   * @param memberID The member id
   */
  public void remove(Long memberID) {
    LOGGER.debug("Removing user details from cache: {}", memberID);
    // Both variants are removed, each under its own key lock, so removal waits for any load in
    // progress for that key.
    for (String key : new String[] { memberID + "-true", memberID + "-false" }) {
      try (LockRegistry.AutoCloseableLock ignore = this.cache.acquireWriteLockOnKey(key)) {
        this.cache.remove(key);
      }
    }
    // The member's membership cache entry is cleared too, so both caches are invalidated together.
    new MembershipCache().remove(memberID);
  }

  /**
   * @return whether the user details for the member should be cached
   * @param db        The database connection
   * @param memberID  The member ID
   */
  private static boolean isCacheable(Database db, Long memberID) {
    try {
      // A null preference also counts as not cacheable, so only a non-null preference without the
      // d flag allows caching.
      String submitPref = DatabaseQuery.getMemberSubmitPref(db, memberID);
      // Members whose submit preferences contain the 'd' flag are not cached
      return submitPref != null && submitPref.indexOf('d') == -1;
    } catch (QueryFailedException ex) {
      // A failed query is treated as not cacheable: the details are still returned, but they are
      // reloaded on the next call.
      LOGGER.warn("Unable to check member state, user details for {} not cached", memberID, ex);
      return false;
    }
  }

  /**
   * Removes all the cached user details.
   */
  public void removeAll() {
    LOGGER.debug("Removing all user details from cache");
    // Drops every member's entries for both variants at once, and then the whole membership cache.
    this.cache.clear();
    new MembershipCache().removeAll();
  }
}
