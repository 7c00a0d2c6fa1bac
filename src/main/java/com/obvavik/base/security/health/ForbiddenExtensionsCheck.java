/*
 * Checks one of two global settings, the forbidden upload or forbidden attachment file types,
 * against a fixed list of types that can run code. The property chosen by forUploads or
 * forAttachments sets the id, the title and the wording of the messages. execute lowercases the
 * comma-separated value and splits it. An empty set fails and a set that holds every high-risk
 * type passes. Otherwise the check warns, with one detail per allowed high-risk type and one per
 * entry that can never match.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Health check on the file types forbidden for uploads and attachments in the global settings.
 */
public final class ForbiddenExtensionsCheck extends SecuritySettingCheck {

  /**
   * The key of the file types forbidden for uploads in {@code global.properties}.
   */
  static final String UPLOAD = "forbiddenUploadExtensions";

  /**
   * The key of the file types forbidden for attachments in {@code global.properties}.
   */
  static final String ATTACHMENT = "forbiddenAttachmentExtensions";

  /**
   * The file types that can run code when they are opened.
   *
   * <p>The check reports the ones that are not forbidden.</p>
   */
  static final List<String> HIGH_RISK = List.of(
      "bat", "cmd", "com", "dll", "exe", "hta", "jar", "js", "jse",
      "lnk", "msi", "ps1", "scr", "vbe", "vbs", "wsf", "wsh");

  /**
   * The global setting this check reads.
   */
  private final String property;

  /**
   * Creates the check.
   *
   * @param property The global setting to read
   * @param value The value of the global setting, never {@code null}; an empty value
   *        means that no file type is forbidden
   */
  ForbiddenExtensionsCheck(String property, String value) {
    // The property is also kept here so that id, title and execute can compare it with UPLOAD; any
    // property other than UPLOAD gets the attachment wording.
    super(property, value);
    this.property = property;
  }

  /**
   * Creates the check for the upload file types.
   *
   * @return the check reading the upload file types.
   */
  public static ForbiddenExtensionsCheck forUploads() {
    return new ForbiddenExtensionsCheck(UPLOAD, GlobalSettings.getString(UPLOAD, ""));
  }

  /**
   * Creates the check for the attachment file types.
   *
   * @return the check reading the attachment file types.
   */
  public static ForbiddenExtensionsCheck forAttachments() {
    return new ForbiddenExtensionsCheck(ATTACHMENT, GlobalSettings.getString(ATTACHMENT, ""));
  }

  @Override
  public String id() {
    return UPLOAD.equals(this.property) ? "security-forbidden-upload-extensions" : "security-forbidden-attachment-extensions";
  }

  @Override
  public String title() {
    return UPLOAD.equals(this.property) ? "Forbidden upload file types" : "Forbidden attachment file types";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    String files = UPLOAD.equals(this.property) ? "files uploaded by non-administrators" : "comment and email attachments";
    // The root locale makes EXE and exe equal, and empty pieces from doubled or trailing commas
    // are dropped. Spaces are not trimmed, so "exe, bat" gives exe and " bat".
    Set<String> forbidden = Arrays.stream(this.value.toLowerCase(Locale.ROOT).split(","))
        .filter(e -> !e.isEmpty())
        .collect(Collectors.toSet());
    if (forbidden.isEmpty()) {
      return fail(HealthLevel.BASIC, "No file type is forbidden for " + files + " (" + this.property + " is empty)")
          .withRemediation("Remove " + this.property + " from global.properties to use the default list of forbidden executables, scripts and installers.");
    }
    // Keeps the order of HIGH_RISK, which the details and the suggested list follow; for example,
    // the value exe,bat leaves 15 of the 17 high-risk types allowed.
    List<String> allowed = HIGH_RISK.stream().filter(e -> !forbidden.contains(e)).toList();
    if (allowed.isEmpty()) {
      // The count includes every distinct entry, including entries that can never match a file.
      return pass(HealthLevel.BASIC, forbidden.size() + " file types are forbidden for " + files + ", including all high-risk executables and scripts");
    }
    List<HealthDetail> details = new ArrayList<>();
    allowed.forEach(e -> details.add(HealthDetail.of("Files that can run code when opened are allowed", "." + e)));
    // Entries with anything other than lowercase letters, digits or underscores, such as ".exe" or
    // " bat", are listed after the allowed types in sorted order. They are reported only when some
    // high-risk type is allowed, because a full list returns earlier.
    forbidden.stream()
        .filter(e -> !e.matches("[a-z0-9_]+"))
        .sorted()
        .forEach(e -> details.add(HealthDetail.of("Never matches a file: extensions must have no spaces or dot", "'" + e + "'")));
    return warn(HealthLevel.BASIC, allowed.size() + " high-risk file type" + (allowed.size() > 1 ? "s are" : " is") + " allowed for " + files)
        .withRemediation("Add " + String.join(",", allowed) + " to " + this.property + " in global.properties (comma-separated, without spaces or dots), or remove the property to use the default list.")
        .withDetails(details);
  }
}
