package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

/**
 * A token issued to a client on behalf of a member for a scope, valid for a limited time.
 */
interface Token {

  /** @return the token string, the key under which it is stored */
  String token();

  /** @return the ID of the client the token was issued to */
  String getClientId();

  /** @return the ID of the member the token was issued for */
  long getMemberId();

  /** @return the space-delimited scope */
  String scope();

  /** @return when the token was issued */
  OffsetDateTime issuedAt();

  /** @return how long the token is valid from when it was issued */
  long maxAge(TimeUnit timeUnit);

  /** @return when the token expires */
  OffsetDateTime expires();

  /** @return whether the token has expired now */
  boolean hasExpired();

  /** @return whether the token has expired at the specified time */
  boolean hasExpiredAt(OffsetDateTime time);

  /** Prints this token. */
  void print(OutputPrinter out);

}
