package com.obvavik.base.security;

import org.jspecify.annotations.Nullable;

/**
 * The result of a malware scan: its status, the scanner's reply and the signature found.
 */
public final class ScanResult {

  /** Whether the content is clean, infected, or could not be scanned. */
  public enum Status {
    OK, VIRUS_FOUND, ERROR
  }

  private final Status status;

  private final String result;

  private final @Nullable String signature;

  public ScanResult(Status status, String result) {
    this(status, result, null);
  }

  public ScanResult(Status status, String result, @Nullable String signature) {
    this.status = status;
    this.result = result;
    this.signature = signature;
  }

  public Status getStatus() {
    return this.status;
  }

  /**
   * @return the name of the malware found, or <code>null</code>.
   */
  public @Nullable String getSignature() {
    return this.signature;
  }

  @Override
  public String toString() {
    return this.status + ": " + this.result;
  }
}
