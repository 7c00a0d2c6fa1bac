/*
 * Holds the text templates for security log messages, where each {} marks one argument in order,
 * and tools that read logged messages back against them. Each template is turned into an anchored
 * regular expression in which every {} becomes a capture group. The compiled pattern is cached per
 * template string, so matches and argument share one pattern per template.
 */
package com.obvavik.base.logback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class SecurityMessages {

  private SecurityMessages() {}

  public static final String FAILED_LOGIN = "Failed login attempt for username {}";
  /**
   * This value has no placeholder and is not one of the templates returned by all().
   */
  public static final String UNKNOWN_ACCOUNT = "(unknown)";
  public static final String FAILED_API_LOGIN = "Failed login attempt for API account {}";
  public static final String LOCKED_LOGIN = "Locked login for username {}";
  public static final String LOCKED_ACCOUNT_ACCESS = "Attempt to access locked out account";
  public static final String LEGACY_LOGIN = "Legacy password login for {} using {}: {} {} from {} ({})";
  public static final String CSRF_TOKEN_MISSING = "Request missing anti-CSRF token in {} {} from {}";
  public static final String CSRF_TOKEN_INVALID = "Invalid anti-CSRF token in {} {} from {}";
  public static final String CSRF_TOKEN_MISMATCH = "Anti-CSRF token does not match session ID in {} {} from {}";
  public static final String ADMIN_CREATED = "Created new administrator member: {} ({})";
  public static final String ADMIN_ADDED = "Added member to administrators: {} ({})";
  public static final String AUTHENTICATOR_DELETED = "Deleted authenticator {}";
  public static final String PASSWORD_CHANGED = "Password changed for {}";
  public static final String PASSWORD_CHANGED_BY_ADMIN = "Password changed by admin for {}";
  public static final String EMAIL_CHANGED = "Member {} ({}) changed their email from {} to {}";
  public static final String EMAIL_CHANGED_BY_ADMIN = "Email address changed by admin from {} to {}";
  public static final String OAUTH_CLIENT_CREATED = "OAuth client {} ({}) created for owner {} ({}) with " +
      "grant-type: {}, scope: '{}', confidential: {}, redirect-uri: {}";
  public static final String OAUTH_CLIENT_MODIFIED = "OAuth client {} ({}) was modified: {}";

  /**
   * Keyed by the exact template string, so the map gains one entry per distinct template ever
   * passed in; the concurrent map lets callers on several threads share it.
   */
  private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

  /**
   * Returns {@code true} if {@code message} matches the {@code template}
   * (where {@code {}} is a wild card).
   */
  public static boolean matches(String template, String message) {
    // The whole message must match, so a message with extra text before or after the template's
    // literal parts returns false.
    return pattern(template).matcher(message).matches();
  }

  /**
   * Returns the {@code index}-th argument of {@code message} against
   * {@code template} (where {@code {}} is a wild card), or {@code null}
   * if {@code message} does not match the {@code template} or the index
   * is out of range.
   */
  public static @Nullable String argument(String template, String message, int index) {
    Matcher m = pattern(template).matcher(message);
    // groupCount is the number of placeholders and indexes are zero-based, so group index+1 is
    // read; e.g. FAILED_LOGIN with "Failed login attempt for username jdoe" gives "jdoe" for 0 and
    // null for 1.
    if (m.matches() && index < m.groupCount())
      return m.group(index + 1);
    return null;
  }

  /**
   * Returns all known message templates.
   */
  static List<String> all() {
    // An immutable list of the constants that contain placeholders or are logged as is;
    // UNKNOWN_ACCOUNT is not included.
    return List.of(
        FAILED_LOGIN, FAILED_API_LOGIN, LOCKED_LOGIN, LOCKED_ACCOUNT_ACCESS,
        LEGACY_LOGIN, CSRF_TOKEN_MISSING, CSRF_TOKEN_INVALID, CSRF_TOKEN_MISMATCH,
        ADMIN_CREATED, ADMIN_ADDED, AUTHENTICATOR_DELETED,
        PASSWORD_CHANGED, PASSWORD_CHANGED_BY_ADMIN,
        EMAIL_CHANGED, EMAIL_CHANGED_BY_ADMIN,
        OAUTH_CLIENT_CREATED, OAUTH_CLIENT_MODIFIED
    );
  }

  private static Pattern pattern(String template) {
    return PATTERNS.computeIfAbsent(template, t -> {
      // The -1 limit keeps trailing empty strings, so "Deleted authenticator {}" splits into
      // "Deleted authenticator " and "", and the trailing placeholder still gets its group.
      String[] literals = t.split("\\{}", -1);
      StringBuilder regex = new StringBuilder();
      for (int i = 0; i < literals.length; i++) {
        if (i > 0)
          regex.append("(.*?)");
        // Quoting makes characters such as parentheses, colons and quotes in the template match
        // literally.
        regex.append(Pattern.quote(literals[i]));
      }
      // DOTALL lets a placeholder match values that contain line breaks.
      return Pattern.compile(regex.toString(), Pattern.DOTALL);
    });
  }
}
