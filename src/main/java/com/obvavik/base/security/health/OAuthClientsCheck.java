/*
 * Reviews the OAuth clients from the account source. Each client adds a detail when its owner can
 * no longer sign in, when it gets tokens for an administrator without a user (client
 * credentials), when its redirect URI is plain HTTP to another host than this one, or when no
 * token was issued to it for UNUSED_DAYS days. No detail passes; otherwise the check warns. A
 * database failure gives an unknown result.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.security.health.SecurityAccountSource.OAuthClientInfo;
import com.obvavik.db.DatabaseException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Health check reporting the OAuth clients that give more access than they should.
 */
public final class OAuthClientsCheck implements HealthCheckAction {

  /**
   * A client that was given no token for this number of days is reported as unused.
   */
  static final int UNUSED_DAYS = 90;

  private final SecurityAccountSource source;

  private final Instant now;

  OAuthClientsCheck(SecurityAccountSource source, Instant now) {
    this.source = source;
    this.now = now;
  }

  public static OAuthClientsCheck fromSource(SecurityAccountSource source) {
    return new OAuthClientsCheck(source, Instant.now());
  }

  @Override
  public String id() {
    return "security-oauth-clients";
  }

  @Override
  public String title() {
    return "OAuth clients";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "oauth-clients";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<OAuthClientInfo> clients;
    try {
      clients = this.source.listOAuthClients();
    } catch (DatabaseException ex) {
      return unknown(HealthLevel.STANDARD, "Unable to list OAuth clients: " + ex.getMessage());
    }
    Instant unused = this.now.minus(Duration.ofDays(UNUSED_DAYS));
    List<HealthDetail> details = new ArrayList<>();
    for (OAuthClientInfo client : clients) {
      String target = client.name();
      if (!client.ownerCanSignIn())
        details.add(HealthDetail.of("Owned by " + client.owner() + " who can no longer sign in", target));
      if (client.ownerIsAdmin() && "client_credentials".equals(client.grantType()))
        details.add(HealthDetail.of("Gets administrator tokens for " + client.owner() + " without any user signing in", target));
      String redirect = client.redirectURI();
      if (redirect != null && redirect.startsWith("http:") && !redirect.matches("http://(localhost|127\\.0\\.0\\.1|\\[::1\\])([:/].*)?"))
        details.add(HealthDetail.of("Redirects over plain HTTP to " + redirect, target));
      if (client.lastToken() == null || client.lastToken().isBefore(unused))
        details.add(HealthDetail.of("No token issued in the last " + UNUSED_DAYS + " days", target));
    }
    if (details.isEmpty())
      return pass(HealthLevel.STANDARD, clients.size() + " OAuth client" + (clients.size() != 1 ? "s" : "") + " reviewed, none at risk");
    return warn(HealthLevel.STANDARD, details.size() + " issue" + (details.size() > 1 ? "s" : "")
            + " found in " + clients.size() + " OAuth client" + (clients.size() != 1 ? "s" : ""))
        .withRemediation("Delete the clients no longer used or owned by former members, and give the others"
            + " an HTTPS redirect URI and an owner who is not an administrator.")
        .withDetails(details);
  }
}
