/*
 * Holds one access token whose fields never change after construction. The expiry is never stored:
 * it is computed from the issue time plus the maximum age each time it is needed. The token value
 * is the storage key, and it is left out of both the printed form and the text form.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * An OAuth access token issued to a client for a member, valid for the client's maximum age.
 *
 * @see AccessTokenManager
 */
public final class AccessToken implements Token, Serializable {

  private static final long serialVersionUID = 1L;

  private final String token;
  private final String clientId;
  private final long memberId;
  private final String scope;
  private final OffsetDateTime issued;
  private final long maxAgeSeconds;

  /**
   * Only the token and client ID are null-checked; the scope is stored as given.
   */
  AccessToken(String token, String clientId, long memberId, String scope, long maxAgeSeconds) {
    this.token = Objects.requireNonNull(token);
    this.clientId = Objects.requireNonNull(clientId);
    this.memberId = memberId;
    this.scope = scope;
    // The issue time is the moment of construction, so validity starts here rather than at
    // storage.
    this.issued = OffsetDateTime.now();
    this.maxAgeSeconds = maxAgeSeconds;
  }

  @Override
  public String token() {
    return this.token;
  }

  @Override
  public String getClientId() {
    return this.clientId;
  }

  @Override
  public long getMemberId() {
    return this.memberId;
  }

  @Override
  public String scope() {
    return this.scope;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this.issued;
  }

  @Override
  public long maxAge(TimeUnit timeUnit) {
    // Conversion truncates: 90 seconds in MINUTES gives 1.
    return timeUnit.convert(this.maxAgeSeconds, TimeUnit.SECONDS);
  }

  @Override
  public OffsetDateTime expires() {
    return this.issued.plusSeconds(this.maxAgeSeconds);
  }

  @Override
  public boolean hasExpired() {
    return hasExpiredAt(OffsetDateTime.now());
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    // Not yet expired at the exact expiry instant: with an issue time of 10:00:00 and 3600
    // seconds, it is valid at 11:00:00 and expired at 11:00:01.
    return expires().isBefore(time);
  }

  @Override
  public String toString() {
    // The token value itself is left out of this text.
    return this.clientId + "/" + this.memberId + "/" + this.issued;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("access-token");
    out.field("client-id", this.clientId);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    out.field("issued", this.issued.toString());
    out.field("expires", expires().toString());
    out.endObject();
  }

}
