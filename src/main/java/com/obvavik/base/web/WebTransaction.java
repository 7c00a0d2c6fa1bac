package com.obvavik.base.web;

import com.obvavik.base.WebSettings;
import com.obvavik.base.util.Cookies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A temporary HTTP session object.
 *
 */
public final class WebTransaction {

  /**
   * The session prefix.
   */
  private final String sessionPrefix;

  /**
   * The session associated with this transaction.
   */
  private final HttpSession _session;

  /**
   * The name of the transaction.
   */
  private final String _name;

  /**
   * Date where the contents expires.
   */
  private Date expires;

  /**
   * Contents for the transaction.
   */
  private Map<String, Object> objects;

  /**
   * Request from the specified session the transaction with the given name.
   *
   * <p>If the transaction has expired, it is re-created with no objects.
   *
   * @param session The HTTP session.
   * @param name    The (non-<code>null</code>) name of the transaction.
   * @param create  Whether the object is created with no objects regardless of the transaction
   *                in the session.
   */
  public WebTransaction(HttpSession session, String name, boolean create) {
    this._session = session;
    this._name = name;
    // The contents are stored under "prefix.name" and the expiry under "prefix.name.expires". For
    // example, prefix "ps" and name "search" give "ps.search" and "ps.search.expires".
    this.sessionPrefix = WebSettings.get("SessionPrefix");
    this.objects = null;
    this.expires = null;
    // Take the session object
    if (!create) {
      // The stored attribute must be a Hashtable, or this cast throws ClassCastException.
      // Hashtable rejects null keys and values.
      this.objects = (Hashtable<String, Object>)session.getAttribute(this.sessionPrefix + '.' + name);
      this.expires = (Date)session.getAttribute(this.sessionPrefix + '.' + name + ".expires");
    }
    // Create a new object
    if (this.objects == null || (this.expires != null && this.expires.before(new Date()))) {
      this.objects = new Hashtable<>();
      this.expires = null;
      session.setAttribute(this.sessionPrefix + '.' + this._name, this.objects);
      session.removeAttribute(this.sessionPrefix + '.' + this._name + ".expires");
    }
  }

  /**
   * Request from the specified session the transaction with the given name.
   *
   * <p>An expiration date is set to <code>seconds</code> seconds from now if none is defined.
   * If the transaction has expired, it is re-created with no objects.
   *
   * @param session The HTTP session.
   * @param name    The (non-<code>null</code>) name of the transaction.
   * @param create  Whether the object is created with no objects regardless of the transaction
   *                in the session.
   * @param seconds Timeout in seconds.
   */
  public WebTransaction(HttpSession session, String name, boolean create, int seconds) {
    this(session, name, create);
    // Only sets an expiry when none exists, so reloading an unexpired transaction does not extend
    // it.
    if (this.expires == null) {
      int ms = 1000;
      // The cast to long prevents int overflow: 3,000,000 seconds would be 3e9 ms, above
      // Integer.MAX_VALUE. For example, 300 seconds is now plus 300,000 ms.
      this.expires = new Date(new Date().getTime() + seconds * (long) ms);
      session.setAttribute(this.sessionPrefix + '.' + this._name + ".expires", this.expires);
    }
  }

  // interface
  // ----------------------------------------------------------------------------------------------

  /**
   * Adds the object with the given name to this transaction
   *
   * <p>If the object is <code>null</code>, it is not added
   *
   * @param name The name to associate with this object
   * @param o    The object to add
   */
  public void add(String name, Object o) {
    // Null values are skipped because Hashtable would throw on them. A null name still throws.
    if (o != null) this.objects.put(name, o);
  }

  /**
   * Closes this transaction by removing it the HTTP session.
   */
  public void close() {
    // Both keys are removed. This object keeps its map, but the map is no longer in the session.
    this._session.removeAttribute(this.sessionPrefix + '.' + this._name);
    this._session.removeAttribute(this.sessionPrefix + '.' + this._name + ".expires");
  }

  /**
   * Closes all transactions for apps by removing them 'en masse' the HTTP session.
   *
   * @param session The HTTP session.
   * @param res     The HTTP response.
   *
   * @deprecated No longer used.
   */
  @Deprecated
  public static void closeAll(HttpSession session,
                              HttpServletResponse res) {
    // prefix
    String prefix = WebSettings.get("SessionPrefix");
    // Loop through all attributes
    Enumeration<String> e = session.getAttributeNames();
    // Names are collected first and removed afterwards, so the session is not changed while its
    // attribute names are enumerated.
    Collection<String> wtrs = new ArrayList<String>();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      // The prefix match also catches the ".expires" entries, so both parts are removed.
      if (name.startsWith(prefix + '.'))
        wtrs.add(name);
    }
    // Removed collected one
    for (String name : wtrs) {
      session.removeAttribute(name);
    }
    // Remove cookies as well.
    Cookies.removeCookie(res, "ckcommentExplorerTree");
    Cookies.removeCookie(res, "ckgroupExplorerTree");
    Cookies.removeCookie(res, "ckmoveExplorerTree");
    Cookies.removeCookie(res, "cknewReviewExplorerTree");
    Cookies.removeCookie(res, "ckreviewExplorerTree");
    Cookies.removeCookie(res, "ckreviewDetail");
    Cookies.removeCookie(res, "ckrefExplorerTree");
  }

  /**
   * Returns a collection of all transactions for apps.
   *
   * @param session The HTTP session.
   * @return a collection of transactions for the specified session.
   *
   * @deprecated No longer used.
   */
  @Deprecated
  public static Collection<WebTransaction> listAll(HttpSession session) {
    // prefix
    String prefix = WebSettings.get("SessionPrefix");
    // Loop through all attributes
    Enumeration<String> e = session.getAttributeNames();
    Collection<WebTransaction> wtrs = new ArrayList<WebTransaction>();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      // Expiry entries are skipped. The name after "prefix." is reloaded with create false, so
      // expired transactions come back empty.
      if (name.startsWith(prefix + '.') && !name.endsWith(".expires")) {
        wtrs.add(new WebTransaction(session, name.substring(prefix.length() + 1), false));
      }
    }
    return wtrs;
  }

  // attributes
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the object with the given name or <code>null</code> if no such object is associated
   * with this transaction.
   *
   * @param name The name associated with this object.
   * @return the object associated with this name or <code>null</code>
   */
  public Object get(String name) {
    return this.objects.get(name);
  }

  /**
   * Returns the name of this transaction.
   *
   * @return the name of this transaction.
   */
  public String getName() {
    return this._name;
  }

  /**
   * @return The contents of this transaction.
   */
  public Map<String, Object> getObjects() {
    // Returns the live map, so changes go straight into the session attribute.
    return this.objects;
  }

  /**
   * Removes the object from the given name in this transaction.
   *
   * @param name The name associated with the object to remove.
   */
  public void remove(String name) {
    this.objects.remove(name);
  }

}
