/*
 * Loads an XML identity configuration into providers, domain rules, a default authentication and
 * provider, and an optional portal, then answers which credentials and providers an email domain
 * or a JWT authority URL and client ID may use. load(File) opens the file and delegates to
 * load(InputSource), which runs a SAX Handler that collects state across element callbacks and
 * then builds the config from the handler's fields. Any failure while loading returns the shared
 * default config. Domain lookups try the exact name first and then a one-level "*." wildcard,
 * falling back to the default authentication when neither matches. Providers are identified by
 * authority URL and client ID together.
 */
package com.obvavik.base.security;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Data class reading and storing the contents of the identity-config.xml file.
 *
 * <p>This config file defines the following:
 *
 * <ul>
 *   <li>External identity providers
 *   <li>Default authentication mechanism
 *   <li>Email address domains linked to specific authentication mechanisms (and identity providers)
 *   <li>Portal description and link
 * </ul>
 */
public final class IdentityConfig {

  /**
   * Enumeration indicating whether the portal link should be presented in specific circumstances.
   */
  public enum PortalDisplay {
    /**
     * Display the portal on error (default)
     */
    ON_ERROR,

    /**
     * Display the portal for every failed authentication
     */
    ALWAYS,

    /**
     * Display only the portal
     */
    ONLY;

    /**
     * @param display the display attribute
     * @return the enum value
     * @throws IllegalArgumentException if the value does not match any display
     */
    static PortalDisplay fromAttribute(String display) {
      // The lowercased constant name must equal the attribute exactly, so "always" matches but
      // "Always" does not; a null value matches nothing and reaches the throw.
      for (PortalDisplay p : PortalDisplay.values()) {
        if (p.name().toLowerCase().equals(display))
          return p;
      }
      // In the handler this becomes a SAXParseException, so an unknown display value stops loading
      // and the default config is returned.
      throw new IllegalArgumentException("Invalid display value");
    }
  }

  /**
   * Declaration order matters: getEmailVerification treats a lower ordinal as stricter, so
   * REQUIRED beats LOG, which beats TRUSTED.
   */
  public enum EmailVerification {
    /** Email must be verified */
    REQUIRED,

    /** Email must be verified, but we log unverified emails */
    LOG,

    /** Email is verified and trusted **/
    TRUSTED;

    /**
     * Applied when a provider element has no email-verification attribute, and by the
     * five-argument IdentityProvider constructor.
     */
    public static final EmailVerification DEFAULT = LOG;

    /**
     * A missing attribute gives DEFAULT; otherwise only an exact lowercase name such as "required"
     * matches, and any other value throws, which aborts the load.
     */
    static EmailVerification fromAttribute(@Nullable String value) {
      if (value == null) return DEFAULT;
      for (EmailVerification v : EmailVerification.values()) {
        if (v.name().toLowerCase().equals(value)) return v;
      }
      throw new IllegalArgumentException("Invalid email-verification value: " + value);
    }
  }

  /**
   * Each constant fixes the pair (password allowed, ID token allowed) that a domain or the default
   * authentication accepts.
   */
  public enum AuthenticationOptions {
    /** Accepts only passwords for given domain (default) */
    INTERNAL(true, false),

    /** Accepts only ID tokens for given domain */
    EXTERNAL(false, true),

    /** Accepts both password and ID tokens for given domain */
    ANY(true, true),

    /** Prevents both password and ID tokens for given domain */
    NONE(false, false);

    private final boolean allowsPassword;

    private final boolean allowsIDToken;

    @SuppressWarnings("SameParameterValue")
    AuthenticationOptions(boolean allowsPassword, boolean allowsIDToken) {
      this.allowsIDToken = allowsIDToken;
      this.allowsPassword = allowsPassword;
    }

    public boolean allowsIDToken() {
      return allowsIDToken;
    }

    public boolean allowsPassword() {
      return allowsPassword;
    }

    /**
     * Only exact lowercase names match here, for a domain's authentication attribute; the root
     * default-authentication attribute is parsed case-insensitively through valueOf instead.
     */
    static AuthenticationOptions fromAttribute(String value) {
      for (AuthenticationOptions auth : AuthenticationOptions.values()) {
        if (auth.name().toLowerCase().equals(value))
          return auth;
      }
      throw new IllegalArgumentException("Invalid authentication value");
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(IdentityConfig.class);
  /**
   * Shared fallback returned by defaultConfig and by both load methods on failure: passwords only,
   * with no providers, domains, default provider or portal.
   */
  private static final IdentityConfig DEFAULT = new IdentityConfig(
    Collections.emptyList(), Collections.emptyList(),
      AuthenticationOptions.INTERNAL, null, null);

  private final List<IdentityProvider> providers;
  /**
   * Searched in document order, so the first domain with a matching name decides.
   */
  private final List<Domain> domains;
  private final AuthenticationOptions defaultAuth;
  /**
   * Used only when no domain matches; when it is set, allowsProvider accepts just this provider
   * id.
   */
  private final @Nullable String defaultProvider;
  private final @Nullable Portal portal;

  private IdentityConfig(List<IdentityProvider> providers, List<Domain> domains, AuthenticationOptions defaultAuth, @Nullable String defaultProvider, @Nullable Portal portal) {
    this.providers = providers;
    this.domains = domains;
    this.defaultAuth = defaultAuth;
    this.defaultProvider = defaultProvider;
    this.portal = portal;
  }

  public AuthenticationOptions getDefaultAuth() {
    return this.defaultAuth;
  }

  public @Nullable String getDefaultProvider() {
    return this.defaultProvider;
  }

  public @Nullable String getPortalHref() {
    return this.portal != null ? portal.href : null;
  }

  public @Nullable String getPortalTitle() {
    return this.portal != null ? portal.title : null;
  }

  public @Nullable Portal getPortal() {
    return this.portal;
  }

  /**
   * Filter the provided set of audiences for external identity providers
   *
   * @param authorityUrl  Authority URL attribute from JWT token
   * @param clientIds     Set of IDs from JWT token
   *
   * @return the subset of provided audiences that are external providers
   */
  public Set<String> filterExternalProviders(String authorityUrl, Set<String> clientIds) {
    // Keeps the client IDs that, paired with the authority URL, name a configured provider; an
    // empty input gives an empty set.
    return clientIds.stream()
        .filter(aud -> isExternalProvider(authorityUrl, aud))
        .collect(Collectors.toSet());
  }

  /**
   * Test whether a specific audience denotes an external identity provider
   *
   * @param authorityUrl  Authority URL attribute from JWT token
   * @param clientId      ID from JWT token
   *
   * @return true if id is external
   */
  public boolean isExternalProvider(String authorityUrl, String clientId) {
    // Both the authority URL and the client ID must equal one provider's values; a matching URL
    // with another client ID is not enough.
    for (IdentityProvider provider : providers) {
      if (provider.authorityUrl.equals(authorityUrl) && provider.clientId.equals(clientId)) return true;
    }
    return false;
  }

  /**
   * @param authorityUrl  Authority URL attribute from JWT token
   * @param clientIds     Set of IDs from JWT token
   *
   * @return  strength of required email verification (the stricter requirement of the applicable IdentityProviders)
   */
  public EmailVerification getEmailVerification(String authorityUrl, Set<String> clientIds) {
    // Null means no configured provider has matched yet.
    EmailVerification strictest = null;
    for (String clientId : clientIds) {
      IdentityProvider p = findProvider(authorityUrl, clientId);
      // A lower ordinal is stricter: providers marked LOG and TRUSTED give LOG, and any REQUIRED
      // provider makes the result REQUIRED.
      if (p != null && (strictest == null || p.emailVerification.compareTo(strictest) < 0))
        strictest = p.emailVerification;
    }
    // When no client ID matches a provider, including when the set is empty, the strictest value
    // REQUIRED is returned.
    return strictest != null ? strictest : EmailVerification.REQUIRED;
  }

  /**
   * @param domainName A domain name; if null or empty, this method returns <code>false</code>.
   * @return <code>true</code> if this config allows password for the given domain.
   */
  public boolean allowsPassword(@Nullable String domainName) {
    if (domainName == null || domainName.isEmpty())
      return false;
    // A domain with no rule of its own gets the config's default authentication.
    return  getAuthentication(domainName).allowsPassword;
  }

  /**
   * @param domainName A domain name; if null or empty, this method returns <code>false</code>.
   * @return <code>true</code> if this config allows ID token for the given domain.
   */
  public boolean allowsIDToken(@Nullable String domainName) {
    if (domainName == null || domainName.isEmpty())
      return false;
    return getAuthentication(domainName).allowsIDToken;
  }

  /**
   * @param domainName A domain name; if null or empty, this method returns <code>false</code>.
   * @param providerId ID of an identity provider.
   * @return <code>true</code> if this config allows ID token from the given identity provider for the given domain.
   */
  public boolean allowsProvider(@Nullable String domainName, @Nullable String providerId) {
    if (domainName == null || domainName.isEmpty())
      return false;
    // A matching domain decides by its own rule; otherwise the config-wide default authentication
    // and default provider apply.
    Domain domain = findDomain(domainName);
    if (domain != null) {
      // A domain that forbids ID tokens rejects every provider; one whose provider list is empty
      // accepts any provider id, including null.
      if (!domain.auth.allowsIDToken()) return false;
      else if (domain.providers.isEmpty()) return true;
      // Domains without a providers attribute inherit the default provider during parsing, so this
      // list is empty only when neither was given.
      return domain.providers.contains(providerId);
    } else {
      // With no matching domain, e.g. default-provider "corp", the provider id "corp" passes but
      // "other" or null fails; with no default provider every id passes.
      if (!this.defaultAuth.allowsIDToken()) return false;
      Object defProvider = this.defaultProvider;
      if (defProvider != null)
        return defProvider.equals(providerId);
      return true;
    }
  }

  public boolean allowsPasswordForEmail(@Nullable String email) {
    // Null, empty, the literal "No Email" or any value without '@' allows a password before any
    // domain lookup, so these never reach the domain rules.
    if (email == null || email.isEmpty() || "No Email".equals(email) || email.indexOf('@') == -1) return true;
    // An address starting with '@', such as "@example.com", gives a null domain here and so
    // returns false.
    return allowsPassword(toDomain(email));
  }

  public boolean allowsIDTokenForEmail(@Nullable String email) {
    // Unlike the password check, an email with no usable domain yields null, and therefore false.
    return allowsIDToken(toDomain(email));
  }

  public boolean allowsProviderForEmail(@Nullable String email, String authorityUrl, Set<String> clientIds) {
    // True as soon as one client ID passes; an empty set gives false.
    for (String clientId : clientIds) {
      if (allowsProviderForEmail(email, authorityUrl, clientId)) return true;
    }
    return false;
  }

  /**
   * @param email         Email address whose domain is checked
   * @param authorityUrl  Authority URL attribute from JWT token
   * @param clientId      Audience attribute from JWT token
   *
   * @return true if provided <tt>clientId</tt> is allowed for provided <tt>email</tt>
   */
  public boolean allowsProviderForEmail(@Nullable String email, String authorityUrl, String clientId) {
    // The client ID must belong to a configured provider for this authority URL; that provider's
    // id, an empty string when none was configured, is then checked against the email's domain.
    IdentityProvider p = findProvider(authorityUrl, clientId);
    return p != null && allowsProvider(toDomain(email), p.id);
  }

  private @Nullable String toDomain(@Nullable String email) {
    if (email == null) return null;
    int at = email.indexOf('@');
    // No '@', or '@' as the first character, gives no domain.
    if (at <= 0) return null;
    return email.substring(at+1);
  }

  /**
   * The domain name must not be null, because findDomain calls replaceFirst on it.
   */
  public AuthenticationOptions getAuthentication(String domainName) {
    Domain domain = findDomain(domainName);
    return domain != null ? domain.auth : this.defaultAuth;
  }

  private @Nullable Domain findDomain(String domainName) {
    for (Domain domain : domains) {
      if (domain.name.equals(domainName)) {
        return domain;
      }
    }
    // Replaces only the first label, so "mail.example.com" becomes "*.example.com", but
    // "a.mail.example.com" becomes "*.mail.example.com" and will not match "*.example.com"; a name
    // without a dot, or with a first label longer than 256 characters, is unchanged.
    String wildcard = domainName.replaceFirst("^[^.]{1,256}\\.", "*.");
    for (Domain domain : domains) {
      if (domain.name.equals(wildcard)) {
        return domain;
      }
    }
    return null;
  }

  private @Nullable IdentityProvider findProvider(String authorityUrl, String clientId) {
    for (IdentityProvider provider : providers) {
      if (provider.authorityUrl.equals(authorityUrl) && provider.clientId.equals(clientId)) return provider;
    }
    return null;
  }

  public static IdentityConfig defaultConfig() {
    return DEFAULT;
  }

  /**
   * Loads the identity config from file, provides empty config in case of error (does not throw exception).
   *
   * @param file the local XML file to load
   * @return a valid config, or default config if unable to load `file`
   */
  public static IdentityConfig load(File file) {
    // Starting from the default means any exception below leaves the default in place.
    IdentityConfig config = defaultConfig();
    LOGGER.info("Loading external identity config from {}", file.getName());
    // The stream is closed by try-with-resources; a missing or unreadable file is caught below and
    // logged.
    try (FileInputStream in = new FileInputStream(file)) {
      InputSource source = new InputSource(in);
      config = load(source);
      // Logs the providers' toString (authority URL and title) and the domain names.
      LOGGER.info("Loaded external ID providers: {}", config.providers);
      LOGGER.info("Loaded external domains: {}", config.domains);
    } catch (Exception ex) {
      LOGGER.error("Unable to read identity config: {}", ex.getMessage(), ex);
    }
    return config;
  }

  /**
   * Loads an identity config from an input source, provides empty config in case of error (does not throw exception).
   *
   * @param source the source of the XML
   * @return a valid config, or default config if unable to parse XML
   */
  public static IdentityConfig load(InputSource source) {
    IdentityConfig config;
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      SAXParser parser = factory.newSAXParser();
      Handler handler = new Handler();
      // The handler's fields are complete only after parse returns; an invalid attribute surfaces
      // as a SAXParseException that carries the locator's position.
      parser.parse(source, handler);
      config = new IdentityConfig(handler.providers, handler.domains, handler.defaultAuth, handler.defaultProvider, handler.portal);
      return config;
    } catch (SAXParseException ex) {
      // Parse errors are logged with their position but without a stack trace; both catch branches
      // fall through to the default config.
      LOGGER.error("Unable to parse identity config: {}, line {}, column {}",
          ex.getMessage(), ex.getLineNumber(), ex.getColumnNumber());
    } catch (Exception ex) {
      LOGGER.error("Unable to load identity config: {}", ex.getMessage(), ex);
    }
    return defaultConfig();
  }

  /**
   * Writes the current config to provided {@code printer}.
   *
   * @param printer the printer to write to
   */
  public void output(UniversalPrinter printer) {
    printer.startObject("identity-config");
    // Values are written as lowercase names, the spelling the parser accepts for attributes.
    printer.field("default-authentication", this.defaultAuth.name().toLowerCase());
    if (this.defaultProvider != null) {
      printer.field("default-provider", this.defaultProvider);
    }

    if (this.portal != null) {
      printer.startObject("portal");
      printer.field("title", portal.title);
      printer.field("href", portal.href);
      // ON_ERROR is omitted because it is what parsing assumes when no display attribute is
      // present.
      if (portal.display != PortalDisplay.ON_ERROR) {
        printer.field("display", portal.display.name().toLowerCase());
      }
      printer.endObject();
    }

    printer.startCollection("providers", OutputPrinter.CollectionOption.JSON_ONLY);
    for (IdentityProvider provider : providers) {
      printer.startObject("provider");
      // An empty id means the provider had no id attribute, so the field is left out.
      if (!provider.id.isEmpty())
        printer.field("id", provider.id);
      printer.field("client-id", provider.clientId);
      printer.field("authority-url", provider.authorityUrl);
      printer.field("description", provider.description);
      printer.field("title", provider.title);
      printer.field("email-verification", provider.emailVerification.name().toLowerCase());
      printer.endObject();
    }
    printer.endCollection();

    printer.startCollection("domains", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Domain domain : this.domains) {
      printer.startObject("domain");
      printer.field("name", domain.name);
      printer.field("authentication", domain.auth.name().toLowerCase());
      // EXTERNAL domains also get the legacy external-only flag, which the parser still reads when
      // no authentication attribute is present.
      if (domain.auth == AuthenticationOptions.EXTERNAL) {
        printer.field("external-only", true);
      }
      if (!domain.providers.isEmpty()) {
        // This list may hold the default provider that was inherited during parsing, rather than
        // one from the domain's own attribute.
        printer.field("providers", domain.providers.toArray(new String[0]));
      }
      printer.endObject();
    }
    printer.endCollection();
    printer.endObject();
  }

  /**
   * A null description, title or id becomes an empty string, while the authority URL and client ID
   * are kept exactly as parsed.
   */
  private static class IdentityProvider {
    private final String authorityUrl;
    private final String clientId;
    private final String description;
    private final String title;
    private final String id;
    private final EmailVerification emailVerification;

    public IdentityProvider(String authorityUrl, String clientId, @Nullable String description,
                            @Nullable String title, @Nullable String id) {
      this(authorityUrl, clientId, description, title, id, EmailVerification.DEFAULT);
    }

    public IdentityProvider(String authorityUrl, String clientId, @Nullable String description,
                            @Nullable String title, @Nullable String id, EmailVerification emailVerification) {
      this.emailVerification = emailVerification;
      this.authorityUrl = authorityUrl;
      this.clientId = clientId;
      this.description = Objects.toString(description, "");
      this.title = Objects.toString(title, "");
      this.id = Objects.toString(id, "");
    }

    @Override
    public String toString() {
      return authorityUrl + " (" + title + ")";
    }
  }

  public static class Portal {
    private final String title;
    private final String href;
    private final PortalDisplay display;

    public Portal(String title, String href, PortalDisplay display) {
      this.title = title;
      this.href = href;
      this.display = display;
    }

    public String getTitle() {
      return title;
    }

    public PortalDisplay getDisplay() {
      return display;
    }

    public String getHref() {
      return href;
    }
  }

  /**
   * The name is compared literally and may begin with "*." to cover one extra leading label;
   * providers holds provider ids, not client IDs.
   */
  private static class Domain {
    private final String name;
    private final AuthenticationOptions auth;
    private final List<String> providers;

    public Domain(String name, AuthenticationOptions auth, List<String> providers) {
      this.name = name;
      this.auth = auth;
      this.providers = providers;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  /**
   * Element handlers run in document order and share the fields below, so a value set by an
   * earlier element, such as the default provider, affects later domain elements.
   */
  private static class Handler extends DefaultHandler {
    private final List<IdentityProvider> providers = new ArrayList<>();
    private final List<Domain> domains = new ArrayList<>();
    private  @Nullable Portal portal = null;
    private AuthenticationOptions defaultAuth = AuthenticationOptions.INTERNAL;
    private @Nullable String defaultProvider = null;
    /**
     * Supplied by the parser before any element callback and used to give error positions.
     */
    private @Nullable Locator locator = null;

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      try {
        // Elements are dispatched by qualified name whatever their nesting; an unknown element is
        // only logged, and parsing goes on.
        switch (qName) {
          case "external-identity" -> handleExternalIdentity();
          case "identity-config" -> handleIdentityConfig(atts);
          case "provider" -> handleProvider(atts);
          case "domain" -> handleDomain(atts);
          case "portal" -> handlePortal(atts);
          default -> LOGGER.error("Found unknown element in identity-config.xml");
        }
      } catch (IllegalArgumentException ex) {
        // Turns any invalid attribute value into a parse error at the current position, which
        // stops the whole load.
        throw new SAXParseException(ex.getMessage(), this.locator);
      }
    }

    private void handleExternalIdentity() {
      LOGGER.warn("Identity config uses legacy element `external-identity`, use `identity-config` instead");
    }

    private void handleIdentityConfig(Attributes atts) {
      String defaultAuthAtt = atts.getValue("default-authentication");
      if (defaultAuthAtt != null) {
        // Case-insensitive here, so "External" or "EXTERNAL" both work; an unknown name makes
        // valueOf throw, which aborts the load.
        this.defaultAuth = AuthenticationOptions.valueOf(defaultAuthAtt.toUpperCase());
      }
      // Each identity-config element replaces the default provider, and a missing attribute sets
      // it back to null.
      this.defaultProvider = atts.getValue("default-provider");
    }

    private void handleProvider(Attributes atts) {
      String authorityUrl = atts.getValue("authority-url");
      String clientId = atts.getValue("client-id");
      String description = atts.getValue("description");
      String title = atts.getValue("title");
      String id = atts.getValue("id");
      EmailVerification emailVerification = EmailVerification.fromAttribute(atts.getValue("email-verification"));
      this.providers.add(new IdentityProvider(authorityUrl, clientId, description, title, id, emailVerification));
    }

    private void handleDomain(Attributes atts) {
      String name = atts.getValue("name");
      AuthenticationOptions auth = getAuthenticationMechanism(atts);
      List<String> domainProviders = getDomainProviders(atts);
      this.domains.add(new Domain(name, auth, domainProviders));
    }

    private List<String> getDomainProviders(Attributes atts) {
      String providerAttributes = atts.getValue("providers");
      // Splits on single spaces, so "corp partner" gives two ids, while a double space gives an
      // empty entry; without the attribute, the default provider applies only if it was set by an
      // earlier element.
      if (providerAttributes != null)
        return Arrays.asList(providerAttributes.split(" "));
      else if (this.defaultProvider != null)
        return List.of(this.defaultProvider);
      return Collections.emptyList();
    }

    private AuthenticationOptions getAuthenticationMechanism(Attributes atts) {
      // Precedence is authentication, then legacy external-only="true", then ANY; a domain without
      // either does not inherit the config's default authentication.
      String authAtt = atts.getValue("authentication");
      if (authAtt != null) {
        return AuthenticationOptions.fromAttribute(authAtt);
      } else if ("true".equals(atts.getValue("external-only"))) {
        LOGGER.warn("Identity config uses legacy attribute `external-only=true`, use `authentication=external` instead");
        return AuthenticationOptions.EXTERNAL;
      }
      return AuthenticationOptions.ANY;
    }

    private void handlePortal(Attributes atts) {
      String href = atts.getValue("href");
      String title = atts.getValue("title");
      String displayAttribute = atts.getValue("display");
      // An invalid display value aborts the load, whereas a missing title or href is only logged.
      PortalDisplay display = displayAttribute != null ? PortalDisplay.fromAttribute(displayAttribute): PortalDisplay.ON_ERROR;
      // Both title and href are required; otherwise any earlier portal, or null, is kept.
      if (title != null && href != null){
        this.portal = new Portal(title, href, display);
      } else {
        LOGGER.error("Missing required attribute for portal in identity config");
      }
    }
  }
}
