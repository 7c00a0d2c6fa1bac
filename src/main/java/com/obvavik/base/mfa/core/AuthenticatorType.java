package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * The types of authenticators supported for multi-factor authentication.
 */
public enum AuthenticatorType {

  /** Time-based one-time password from an authenticator app (RFC 6238) */
  TOTP("totp"),

  /** One-time recovery (backup) codes */
  RECOVERY("recovery"),

  /** One-time code sent by email */
  EMAIL_OTP("email-otp"),

  /** One-time code sent by SMS */
  SMS_OTP("sms-otp"),

  /** Security key or passkey (WebAuthn) */
  WEBAUTHN("webauthn");

  private final String id;

  AuthenticatorType(String id) {
    this.id = id;
  }

  /** @return the ID of this type, as stored for an authenticator */
  public String id() {
    return this.id;
  }

  /**
   * @param id The ID of an authenticator type
   *
   * @return the type with that ID, or {@code null} if there is none
   */
  public static @Nullable AuthenticatorType fromId(@Nullable String id) {
    for (AuthenticatorType type : values()) {
      if (type.id.equals(id)) return type;
    }
    return null;
  }

}
