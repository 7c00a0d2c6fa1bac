package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Rule for managing HostAlias's and Host objects.
 *
 */
public final class HostRule {

  private HostRule() {}

  /**
   * Try and resolve the user supplied host name to a real host name.
   *
   * @param db the database object
   * @param host the host name to resolve
   *
   * @return the actual host name of the hosting server.
   *
   * @throws QueryFailedException thrown if an error occurs querying the database
   */
  public static String resolveAlias(Database db, String host) throws QueryFailedException {
    String resolved = host;
    if (resolved != null) {
      resolved = resolved.toLowerCase();
      // Host names are lowercased and trailing dots removed, so "Example.COM." becomes
      // "example.com".
      while (resolved.endsWith(".")) {
        resolved = resolved.substring(0, resolved.length()-1);
      }
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, resolved);
      if (alias != null) {
        // A name that is not an alias is returned in its normalised form, even if no Host has that
        // name.
        resolved = alias.getHost().getName();
      }
    }
    return resolved;
  }

  /**
   * Try and resolve the user supplied host name to a real Host.
   *
   * <p>The host can be both a Host and a HostAlias name.
   *
   * @param db the database object
   * @param host_alias the host alias to resolve
   *
   * @return the actual Host of the hosting server.
   *
   * @throws QueryFailedException thrown if an error occurs querying the database
   */
  public static Host resolveHost(Database db, String host_alias) throws QueryFailedException {
    if (host_alias != null) {
      host_alias = host_alias.toLowerCase();
      while (host_alias.endsWith(".")) {
        host_alias = host_alias.substring(0, host_alias.length()-1);
      }
      // Aliases are tried first; otherwise the name is looked up as a Host. The result is null if
      // it is neither.
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, host_alias);
      if (alias != null) {
        return alias.getHost();
      } else {
        // This could be a host name
        return DatabaseQuery.getHostByName(db, host_alias);
      }
    }
    return null;
  }

  /**
   * Create a new {@link Host} with the given name.
   *
   * @param db       The ObvaVik database
   * @param hname    The name of the host
   * @param external Whether this host is external or not
   *
   * @return the newly created Host
   *
   * @throws DatabaseException If problem accessing the database or host already exists
   * @throws NullPointerException If name is null
   * @throws IllegalArgumentException if the name is not valid
   */
  public static Host createHost(Database db, String hname, boolean external) throws DatabaseException {
    // Test host name for validity
    if (hname == null) throw new NullPointerException("host name");
    // Only lowercasing is applied here; trailing dots are not stripped.
    String name = hname.toLowerCase();
    try {
      // The URL constructor is only used to reject host names it cannot accept.
      new URL("http", name, "/"); // host name must be valid
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException("Invalid host name "+hname);
    }
    Host h = DatabaseQuery.getHostByName(db, name);
    // The lowercased name must not already belong to a Host.
    if (h != null)
      throw new DatabaseException("Host already exists: "+name);
    Host host = Host.create(db);
    host.setExternal(external);
    host.setName(name);
    return host.insert(db);
  }
}
