package com.obvavik.base.mfa.sms;

/**
 * The SMS providers available to send one-time codes.
 *
 * <p>The default provider is a stand-in that writes messages to a folder (see {@link FolderSMSProvider}).
 */
public final class SMSProviders {

  private static final SMSOTP DEFAULT = new FolderSMSProvider();

  private SMSProviders() {
  }

  /** @return the default SMS provider */
  public static SMSOTP getDefault() {
    return DEFAULT;
  }

}
