package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A special token that can be created on demand to allow users
 * unsubscribing from emails.
 *
 * <p/>Tokens are generated on demand and will only expire after one year.
 *
 */
public final class UnsubscribeToken {

  /**
   * The alias of the encryption key
   */
  private static final String KEY_ALIAS = "unsubscribe";

  /**
   * Indicate that there is no associated XLINK in the token.
   */
  private static final Long NULL_XLINK = Long.valueOf(-1);

  /**
   * The group that XLINK refers to.
   */
  private final Long _group;

  /**
   * The email address of the user
   */
  private final String _email;

  /**
   * The XLINK value (optional)
   */
  private final @Nullable Long _xlink;

  /**
   * The date this token expires
   */
  private final LocalDate _expires;

  /**
   * Creates a new token object.
   *
   * @param group   The ID of the group that the XLINK refers to.
   * @param email   The email address to unsubscribe.
   * @param xlink   The optional XLINK ID.
   * @param expires The date this token expires.
   */
  private UnsubscribeToken(Long group, String email, @Nullable Long xlink, LocalDate expires) {
    this._group = group;
    this._email = email;
    this._xlink = xlink == null || NULL_XLINK.equals(xlink)? null : xlink;
    this._expires = expires;
  }

  /**
   * @return The email address to unsubscribe.
   */
  public String email() {
    return this._email;
  }

  /**
   * @return The ID of the group that the XLINK refers to.
   */
  public Long group() {
    return this._group;
  }

  /**
   * @return The optional XLINK ID.
   */
  public @Nullable Long xlink() {
    return this._xlink;
  }

  /**
   * @return The date this token expires
   */
  public LocalDate expires() {
    return this._expires;
  }

  /**
   * @return <code>true</code> if this token expired.
   */
  public boolean hasExpired() {
    return this._expires.isBefore(LocalDate.now());
  }

  /**
   * Generates a new unsubscribe token from this token.
   *
   * @return a new, encrypted unsubscribe token.
   */
  public String generateToken() {
    String xlink = this._xlink != null ? this._xlink.toString() : NULL_XLINK.toString();
    String message = String.join("\n", this._email, xlink, this._expires.format(DateTimeFormatter.ISO_LOCAL_DATE));
    String authenticated = this._group.toString();
    return GCM.encrypt(KEY_ALIAS, message, authenticated, BinaryFormat.base64url);
  }

  /**
   * Generates a new unsubscribe token.
   *
   * @param group   The ID of the group that the XLINK refers to.
   * @param email   The email address to unsubscribe.
   * @param xlink   The optional XLINK ID.
   *
   * @return a new, encrypted unsubscribe token.
   */
  public static String generateToken(Long group, String email, @Nullable Long xlink) {
    LocalDate expires = LocalDate.now().plusYears(1);
    UnsubscribeToken token = new UnsubscribeToken(group, email, xlink, expires);
    return token.generateToken();
  }

  /**
   * Parses and returns the specified token.
   *
   * @param token The token to parse.
   * @param group The ID of the group that the XLINK refers to.
   *
   * @return the token object; or <code>null</code> if the token could not be parsed.
   */
  public static @Nullable UnsubscribeToken parse(String token, Long group) {
    String message = GCM.decrypt(KEY_ALIAS, token, group.toString(), BinaryFormat.base64url);

    if (message != null) {
      String[] components = message.split("\\n");
      if (components.length == 3) {
        String email = components[0];
        String xlink = components[1];
        String expires = components[2];

        if (email != null && xlink != null && expires != null) {
          try {
            Long xl = Long.valueOf(xlink);
            LocalDate date = LocalDate.parse(expires);
            return new UnsubscribeToken(group, email, xl, date);
          } catch (IllegalArgumentException ex) {
            return null;
          }
        }
      }
    }
    return null;
  }

}
