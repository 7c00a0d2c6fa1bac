/*
 * Holds login restrictions, token lifetimes and accepted member email domains, assembled through
 * Builder while the organization XML is parsed. The getters expose read-only views.
 */
package com.obvavik.base.organization;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class SecurityConfig {

  public enum TokenType {

    ACTIVATE_MEMBER, CHANGE_EMAIL, REMEMBER_ME, RESET_PASSWORD, UNKNOWN;

    /**
     * Matching ignores case, and unrecognized or null input yields UNKNOWN, so "Remember-Me" gives
     * REMEMBER_ME.
     */
    public static TokenType fromString(String value) {
      if ("activate-member".equalsIgnoreCase(value)) return ACTIVATE_MEMBER;
      if ("change-email".equalsIgnoreCase(value)) return CHANGE_EMAIL;
      if ("remember-me".equalsIgnoreCase(value)) return REMEMBER_ME;
      if ("reset-password".equalsIgnoreCase(value)) return RESET_PASSWORD;
      return UNKNOWN;
    }

    @Override
    public String toString() {
      // Reverses fromString: RESET_PASSWORD becomes reset-password.
      return this.name().toLowerCase().replace('_', '-');
    }

  }

  private final List<String> _loginGroups;
  private final List<String> _loginProjects;
  private final Map<TokenType, Duration> _tokenExpiration;
  private final List<String> _emailDomains;

  public List<String> getLoginGroups() {
    return Collections.unmodifiableList(this._loginGroups);
  }

  public List<String> getLoginProjects() {
    return Collections.unmodifiableList(this._loginProjects);
  }

  public Map<TokenType, Duration> getTokenExpirations() {
    return Collections.unmodifiableMap(this._tokenExpiration);
  }

  /**
   * Null when the XML set no expiration for that type.
   */
  public @Nullable Duration getTokenExpiration(TokenType type) {
    return this._tokenExpiration.get(type);
  }

  public List<String> getEmailDomains() {
    return Collections.unmodifiableList(_emailDomains);
  }

  /**
   * Stores the collections as given, without copying.
   */
  private SecurityConfig(final List<String> loginGroups, final List<String> loginProjects, final Map<TokenType, Duration> tokenDurations, List<String> emailDomains) {
    this._loginGroups = loginGroups;
    this._loginProjects = loginProjects;
    this._tokenExpiration = tokenDurations;
    this._emailDomains = emailDomains;
  }

  public static final class Builder {

    private List<String> loginGroups = new ArrayList<>();
    private List<String> loginProjects = new ArrayList<>();
    private Map<TokenType, Duration> tokenExpiration = new HashMap<>();
    private List<String> emailDomains = new ArrayList<>();

    public void addLoginGroup(String groupName) {
      this.loginGroups.add(groupName);
    }

    public void addLoginProject(String projectName) {
      this.loginProjects.add(projectName);
    }

    /**
     * A second entry for the same type replaces the first.
     */
    public void putTokenExpiration(TokenType type, Duration expiration) {
      this.tokenExpiration.put(type, expiration);
    }

    public void addEmailDomain(String domain) {
      // Lowercases, so Example.ORG is stored as example.org; duplicates are kept and a null domain
      // throws NullPointerException.
      this.emailDomains.add(domain.toLowerCase());
    }

    /**
     * Passes the builder's own collections rather than copies, so adding to this builder after
     * build is visible through the built config's views.
     */
    public SecurityConfig build() {
      return new SecurityConfig(loginGroups, loginProjects, tokenExpiration, emailDomains);
    }

  }


}
