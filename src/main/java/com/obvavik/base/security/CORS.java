package com.obvavik.base.security;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether a CORS origin is valid or not
 */
public final class CORS {

  private final static Logger LOGGER = LoggerFactory.getLogger(CORS.class);

  /**
   * Keyed by normalised Origin and holds a Boolean acceptance result.
   */
  private static final Cache CACHE_ORIGINS = CacheManager.getInstance().getCache("client-origins");

  /**
   * Returns whether this client origin is acceptable or not.
   *
   * <p>The client origin is acceptable if it is one of the <code>clientURIs</code> associated
   * with a client.
   *
   * @param header The CORS origin header value
   * @param db     The database to check it against (if necessary)
   *
   * @return <code>true</code> if accepted; <code>false</code> otherwise.
   */
  public static boolean isAcceptableOrigin(String header, Database db) throws DatabaseException {
    Origin origin = toOrigin(header);
    boolean isAcceptable = false;
    // Check cache, otherwise check database
    if (origin != Origin.INVALID) {
      // Lookup uses the normalised origin, so header spellings with the same scheme, host and port
      // share one entry.
      Element element = CACHE_ORIGINS.get(origin);
      if (element != null && !element.isExpired()) {
        isAcceptable = (Boolean)element.getObjectValue();
      } else {
        // A miss goes to the database, and negative results are cached as well as positive ones.
        isAcceptable = lookupOrigin(origin,db);
        cache(origin, isAcceptable);
      }
    }
    LOGGER.debug("Checking CORS Origin `{}` => {}", origin, isAcceptable);
    return isAcceptable;
  }

  /**
   * Verify in the database
   *
   * @param origin The origin to look up
   * @param db     The database to query
   * @return <code>true</code> if a client URI has the same origin; <code>false</code> otherwise.
   * @throws QueryFailedException If the database query failed
   */
  private static synchronized boolean lookupOrigin(Origin origin, Database db) throws QueryFailedException {
    if (origin == Origin.INVALID) return false;
    LOGGER.debug("Looking up client origin `{}` in database", origin);
    List<Client> clients = OAuthQuery.listClientsByClientURIStartsWith(db, origin.toString());
    for (Client client: clients) {
      if (origin.equals(toOrigin(client.getClientURI()))) return true;
    }
    return false;
  }

  /**
   * Add a new origin.
   *
   * <p>This is a bit of a hack to avoid the operation that adds a new client at the database level and
   * the cached altered.
   *
   * @param clientURI The client origin URI.
   */
  public static void addOrigin(String clientURI) {
    // An invalid URI is ignored by cache().
    cache(toOrigin(clientURI), true);
  }

  /**
   * Remove an origin
   *
   * <p>This is a bit of a hack to avoid the operation that removes a new client at the database level and
   * the cached altered.
   *
   * @param clientURI The client origin URI.
   */
  public static void removeOrigin(String clientURI) {
    Origin origin = toOrigin(clientURI);
    if (origin != Origin.INVALID) {
      CACHE_ORIGINS.remove(origin);
    }
  }

  /**
   * Cache whether the origin is acceptable or not.
   */
  private static void cache(Origin origin, boolean acceptable) {
    if (origin != Origin.INVALID) {
      Element element = new Element(origin, acceptable);
      if (acceptable) {
        // Accepted origins never expire; only removeOrigin() clears them. A rejected origin is
        // checked again after one minute without lookups, or after a day at most.
        element.setEternal(true);
      } else {
        element.setTimeToIdle(60); // 1 minute
        element.setTimeToLive(24 * 60 * 60); // A day
      }
      CACHE_ORIGINS.put(element);
    }
  }

  /**
   * Returns the origin.
   *
   * @param clientURI The client URI, may be null
   *
   * @return the origin of the client defined by a combination of scheme, host and port.
   */
  private static Origin toOrigin(String clientURI) {
    // Only strings starting with "http" are parsed; everything else maps to INVALID.
    if (clientURI != null && clientURI.startsWith("http")) {
      try {
        URI uri = new URI(clientURI);
        return Origin.origin("https".equals(uri.getScheme()), uri.getHost(), uri.getPort());
      } catch (URISyntaxException ex) {
        return Origin.INVALID;
      }
    }
    return Origin.INVALID;
  }



  private static class Origin implements Serializable {

    /**
     * Compared by identity. Its text cannot come from origin(), which always starts with a scheme.
     */
    private final static Origin INVALID = new Origin("//invalid");

    private final String _origin;

    private Origin(String origin) {
      this._origin = origin;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Origin origin = (Origin) o;
      return _origin.equals(origin._origin);
    }

    @Override
    public int hashCode() {
      return _origin.hashCode();
    }

    @Override
    public String toString() {
      return _origin;
    }

    private static Origin origin(boolean secure, String host, int port) {
      boolean hasDefaultPort = port == -1 || (secure && port == 443) || (!secure && port == 80);
      if (hasDefaultPort) {
        return new Origin((secure ? "https://" : "http://") + host);
      } else {
        return new Origin((secure ? "https://" : "http://") + host + ":" + port);
      }
    }
  }

}
