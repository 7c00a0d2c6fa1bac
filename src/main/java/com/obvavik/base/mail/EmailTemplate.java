package com.obvavik.base.mail;

/**
 * List of available email templates.
 *
 */
public enum EmailTemplate {

  accept_comment(From.member),
  auto_responder(From.obvavik),
  change_email_confirm(From.obvavik),
  change_password(From.obvavik),
  comment_digest(From.group),
  external(From.obvavik),
  membership_accept(From.member),
  membership_complete(From.group),
  membership_confirm(From.group),
  membership_new_member(From.member),
  new_comment(From.member),
  new_member(From.group),
  new_uri(From.member),
  new_version(From.member),
  out_of_office_change(From.obvavik),
  out_of_office_warning(From.obvavik),
  reject_comment(From.obvavik),
  reset_password_confirm(From.obvavik);

  /**
   * The template file name, derived from the enum constant name by replacing underscores with hyphens
   */
  private final String _filename;

  /**
   * The constant (From.obvavik, From.group or From.member)
   */
  private final From _defaultFrom;

  /**
   * @param from The default "from" for this template
   */
  EmailTemplate(From from) {
    // For example, change_email_confirm gives "change-email-confirm", which toString and
    // forFilename use.
    this._filename = name().replace('_', '-');
    this._defaultFrom = from;
  }

  @Override
  public String toString() {
    return this._filename;
  }

  /**
   * @return The default "from" for the email for this template
   */
  From defaultFrom() {
    return this._defaultFrom;
  }

  public boolean hasUnsubscribeToken() {
    return this == comment_digest
        || this == external
        || this == membership_complete
        || this == new_comment
        || this == new_uri
        || this == new_version
        || this == out_of_office_change
        || this == out_of_office_warning;
  }

  /**
   * Matches the hyphenated file name, not the constant name. "new-uri" gives new_uri, while
   * "new_uri" or an unknown name gives null.
   */
  public static EmailTemplate forFilename(String template) {
    for (EmailTemplate t : values()) {
      if (t._filename.equals(template))
        return t;
    }
    return null;
  }
}
