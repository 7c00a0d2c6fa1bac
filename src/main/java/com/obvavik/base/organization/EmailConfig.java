/*
 * Holds one template's email settings, created only through its Builder, which ConfigHandler fills
 * while parsing. Values never set stay null, except the notification XML, which starts as an empty
 * string.
 */
package com.obvavik.base.organization;

import org.eclipse.jdt.annotation.Nullable;

public final class EmailConfig {

  private final String _notificationXML;
  private final String _emailDomain;

  private final String _DKIMDomain;
  private final String _DKIMSelector;
  /**
   * Three states: null when no disabled attribute was given, otherwise the parsed flag.
   */
  private final Boolean _DKIMDisabled;

  private final String _senderName;
  private final String _senderEmail;

  public String getNotificationXML() {
    return _notificationXML;
  }

  public @Nullable String getEmailDomain() {
    return _emailDomain;
  }

  public @Nullable String getDKIMDomain() {
    return _DKIMDomain;
  }

  public @Nullable String getDKIMSelector() {
    return _DKIMSelector;
  }

  public @Nullable Boolean getDKIMDisabled() {
    return _DKIMDisabled;
  }

  public @Nullable String getSenderName() {
    return _senderName;
  }

  public @Nullable String getSenderEmail() {
    return _senderEmail;
  }

  /**
   * Private so instances come only from Builder.build, which passes each builder field in this
   * order.
   */
  private EmailConfig(final String notificationXML,
                      final @Nullable String emailDomain,
                      final @Nullable String DKIMDomain, final @Nullable String DKIMSelector,
                      final @Nullable Boolean DKIMDisabled,
                      final @Nullable String senderName, final @Nullable String senderEmail) {
    _notificationXML = notificationXML;
    _emailDomain = emailDomain;
    _DKIMDomain = DKIMDomain;
    _DKIMSelector = DKIMSelector;
    _DKIMDisabled = DKIMDisabled;
    _senderName = senderName;
    _senderEmail = senderEmail;
  }

  public static final class Builder {

    /**
     * Empty rather than null so getNotificationXML returns a string when a template has no email
     * element.
     */
    private String notificationXML = "";
    private @Nullable String emailDomain = null;

    private @Nullable String DKIMDomain = null;
    private @Nullable String DKIMSelector = null;
    private @Nullable Boolean DKIMDisabled = null;

    private @Nullable String senderName = null;
    private @Nullable String senderEmail = null;

    public void setNotificationXML(String notificationXML) {
      this.notificationXML = notificationXML;
    }

    public void setEmailDomain(String emailDomain) {
      this.emailDomain = emailDomain;
    }

    public void setDKIMDomain(String DKIMDomain) {
      this.DKIMDomain = DKIMDomain;
    }

    public void setDKIMSelector(String DKIMSelector) {
      this.DKIMSelector = DKIMSelector;
    }

    /**
     * Despite the shared name, this overload takes the Boolean and sets the disabled flag, leaving
     * the selector untouched.
     */
    public void setDKIMSelector(Boolean DKIMDisabled) {
      this.DKIMDisabled = DKIMDisabled;
    }

    public void setSenderName(String senderName) {
      this.senderName = senderName;
    }

    public void setSenderEmail(String senderEmail) {
      this.senderEmail = senderEmail;
    }

    /**
     * Each call makes a new EmailConfig from the current field values; later setter calls do not
     * change configs already built, since strings and Boolean are immutable.
     */
    public EmailConfig build() {
      return new EmailConfig(notificationXML, emailDomain, DKIMDomain, DKIMSelector, DKIMDisabled, senderName, senderEmail);
    }

  }

}
