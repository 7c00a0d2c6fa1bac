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

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Configuration to determine how authentication is performed.
 */
public final class IdentityConfig {

  /**
   * Matches only the lower-case constant name, e.g. "on_error" or "always"; "Always" or "on-error"
   * throws IllegalArgumentException, which the handler turns into a parse error.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IdentityConfig.class);

  // Default config: internal authentication only, no providers, domains or portal.
  private static final IdentityConfig DEFAULT = new IdentityConfig(
      Collections.emptyList(), Collections.emptyList(),
      AuthenticationOptions.INTERNAL,
      null,
      null);

  private final List<IdentityProvider> providers;
  private final List<Domain> domains;
  private final AuthenticationOptions defaultAuth;
  private final @Nullable String defaultProvider;
  private final @Nullable Portal portal;

  public enum PortalDisplay {
    ON_ERROR,
    ALWAYS,
    ONLY;

    static PortalDisplay fromAttribute(String display) {
      for (PortalDisplay p : PortalDisplay.values()) {
        if (p.name().toLowerCase().equals(display))
          return p;
      }
      throw new IllegalArgumentException("Invalid display value");
    }
  }

  /**
   * Authentication is completed either using a password, an ID Token or both.
   */
  public enum AuthenticationOptions {
    INTERNAL(true, false),
    EXTERNAL(false, true),
    ANY(true, true),
    NONE(false, false);

    private final boolean allowsPassword;
    private final boolean allowsIDToken;

    private AuthenticationOptions(boolean allowsPassword, boolean allowsIDToken) {
      this.allowsIDToken = allowsIDToken;
      this.allowsPassword = allowsPassword;
    }

    public boolean allowsIDToken() {
      return this.allowsIDToken;
    }

    public boolean allowsPassword() {
      return this.allowsPassword;
    }

    /**
     * Same rule: only the lower-case constant name such as "external" or "any" matches, and
     * anything else throws.
     */
    static AuthenticationOptions fromAttribute(String value) {
      for (AuthenticationOptions auth : AuthenticationOptions.values()) {
        if (auth.name().toLowerCase().equals(value))
          return auth;
      }
      throw new IllegalArgumentException("Invalid authentication value");
    }
  }


  private IdentityConfig(List<IdentityProvider> providers, List<Domain> domains,
      AuthenticationOptions defaultAuth,
      @Nullable String defaultProvider,
      @Nullable Portal portal) {
    this.providers = providers;
    this.domains = domains;
    this.defaultAuth = defaultAuth;
    this.defaultProvider = defaultProvider;
    this.portal = portal;
  }

  public AuthenticationOptions getDefaultAuth() {
    return defaultAuth;
  }

  public @Nullable String getDefaultProvider() {
    return defaultProvider;
  }

  public @Nullable String getPortalHref() {
    return (portal != null) ? portal.href : null;
  }

  public @Nullable String getPortalTitle() {
    return (portal != null) ? portal.title : null;
  }

  public @Nullable Portal getPortal() {
    return portal;
  }

  /**
   * Is the authority/client combination one of the external providers.
   *
   * @param authorityUrl the url of the authority
   * @param clientId the id of the client
   *
   * @return <code>true</code> if the provider matches the configured one;
   *         <code>false</code> otherwise.
   */
  public boolean isExternalProvider(String authorityUrl, String clientId) {
    for (IdentityProvider provider : providers) {
      if (provider.authorityUrl.equals(authorityUrl) && provider.clientId.equals(clientId))
        return true;
    }
    return false;
  }

  /**
   * An absent or empty domain never allows a password, whatever the default authentication says.
   */
  public boolean allowsPassword(@Nullable String domainName) {
    if (domainName == null || domainName.isEmpty())
      return false;
    return getAuthentication(domainName).allowsPassword;
  }

  public boolean allowsIDToken(@Nullable String domainName) {
    if (domainName == null || domainName.isEmpty())
      return false;
    return getAuthentication(domainName).allowsIDToken;
  }

  /**
   * A matching domain takes precedence over the defaults. A domain that forbids ID tokens rejects
   * every provider. A domain with no provider list accepts any provider id, including null.
   */
  public boolean allowsProvider(@Nullable String domainName, @Nullable String providerId) {
    if (domainName == null || domainName.isEmpty())
      return false;

    Domain domain = findDomain(domainName);

    if (domain != null) {
      // Should equal allowsIdToken() for this domain
      // Check that this domain allows the given provider
      if (!domain.auth.allowsIDToken())
        return false;

      // No providers for this domain equates to allowing any
      if (domain.providers.isEmpty())
        return true;

      // Ids are matched exactly and case-sensitively against the entries split from the
      // space-separated "providers" attribute.
      return domain.providers.contains(providerId);
    }

    // See if the default allows the provider
    // If no default provider is set, then any provider is allowed

    if (!this.defaultAuth.allowsIDToken())
      return false;

    // With no matching domain, a configured default provider is the only one accepted.
    if (defaultProvider != null)
      return defaultProvider.equals(providerId);

    return true;
  }

  public boolean allowsPasswordForEmail(@Nullable String email) {
    return (email == null || email.isEmpty() || email.indexOf('@') == -1) || allowsPassword(toDomain(email));
  }

  /**
   * A null or domainless email gives a null domain, which never allows an ID token.
   */
  public boolean allowsIDTokenForEmail(@Nullable String email) {
    return allowsIDToken(toDomain(email));
  }

  /**
   * The provider is resolved from authority and client first, so an unknown pair is refused before
   * any domain rule is checked.
   */
  public boolean allowsProviderForEmail(@Nullable String email, String authorityUrl, String clientId) {
    IdentityProvider p = findProvider(authorityUrl, clientId);
    return p != null && allowsProvider(toDomain(email), p.id);
  }

  /**
   * Determines the domain associated with an email by looking at what follows
   * the first @ in the given email.
   *
   * @param email An email address, can be <code>null</code>
   *
   * @return The domain name or <code>null</code> if none could be obtained
   */
  private @Nullable String toDomain(@Nullable String email) {
    if (email == null)
      return null;
    int at = email.indexOf('@');
    if (at <= 0)
      return null;
    return email.substring(at + 1);
  }

  /**
   * Returns the authentication to be used for the specified domain.
   *
   * <p>This will look for a domain that matches the given domain exactly,
   * then look for a wildcard domain in the format `*.example.org` if no
   * exact match could be found.</p>
   *
   * <p>If no matching domain could be found explicitly, this will use the
   * default authentication setting.</p>
   *
   * @param domainName the full domain name `subdomain.example.org`
   *
   * @return The configured authentication, otherwise the default setting
   */
  public AuthenticationOptions getAuthentication(String domainName) {
    Domain domain = findDomain(domainName);
    return domain != null ? domain.auth : this.defaultAuth;
  }

  /**
   * Returns the domain name with the specified domain.
   *
   * <p>This will look for a domain that matches the given domain exactly,
   * then look for a wildcard domain in the format `*.example.org` if no
   * exact match could be found.</p>
   *
   * @param domainName the full domain name `subdomain.example.org`
   *
   * @return The domain if one was found, otherwise <code>null</code>
   */
  private @Nullable Domain findDomain(String domainName) {
    // Exact names are tried before wildcards, so an explicit "a.example.org" overrides
    // "*.example.org".
    for (Domain domain : domains) {
      if (domain.name.equals(domainName))
        return domain;
    }

    // Only the first label is replaced: "mail.example.org" becomes "*.example.org", but
    // "x.mail.example.org" becomes "*.mail.example.org". A name with no dot, or with a first label
    // over 256 characters, is left unchanged.
    String wildcard = domainName.replaceFirst("^[^.]{1,256}\\.", "*.");
    for (Domain domain : domains) {
      if (domain.name.equals(wildcard))
        return domain;
    }

    return null;
  }

  private @Nullable IdentityProvider findProvider(String authorityUrl, String clientId) {
    for (IdentityProvider provider : providers) {
      if (provider.authorityUrl.equals(authorityUrl) && provider.clientId.equals(clientId))
        return provider;
    }
    return null;
  }

  public static IdentityConfig defaultConfig() {
    return DEFAULT;
  }

  /**
   * Reads the external identity config from the specified file.
   *
   * If the file does not exist, or if there are errors parsing the file, logs an error
   * and returns a default config with defaults set and with no externals or domains.
   *
   * @param file The file containing the config - must be valid
   *
   * @return The resulting config.
   */
  public static IdentityConfig load(File file) {
    // Starts from the default so that any failure below, including a missing file, still returns a
    // usable config.
    IdentityConfig config = defaultConfig();
    LOGGER.info("Loading external identity config from {}", file.getName());
    try (FileInputStream in = new FileInputStream(file)) {
      InputSource source = new InputSource(in);
      config = load(source);
      LOGGER.info("Loaded external ID providers: {}", config.providers);
      LOGGER.info("Loaded external domains: {}", config.domains);
    } catch (Exception ex) {
      LOGGER.error("Unable to read identity config: {}", ex.getMessage(), ex);
    }
    return config;
  }

  /**
   * Reads the identity config from the specified source.
   *
   * If errors occur while reading or parsing the file, logs an error and returns a default config
   * with no domains and no external providers set.
   *
   * @param source The source containing the config.  Must be valid.
   * @return The parsed or default config.
   */
  public static IdentityConfig load(InputSource source) {
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      SAXParser parser = factory.newSAXParser();
      Handler handler = new Handler();
      parser.parse(source, handler);
      // Only reached once the whole document has parsed. A failure part-way discards everything
      // read so far, and the default config is returned instead.
      return new IdentityConfig(handler.providers, handler.domains, handler.defaultAuth, handler.defaultProvider, handler.portal);
    } catch (SAXParseException ex) {
      // The position comes from the handler's locator, so the log points at the element with the
      // bad value.
      LOGGER.error("Unable to parse identity config: {}, line {}, column {}", ex.getMessage(), ex.getLineNumber(), ex.getColumnNumber());
    } catch (Exception ex) {
      LOGGER.error("Unable to load identity config: {}", ex.getMessage(), ex);
    }
    return defaultConfig();
  }

  public void output(UniversalPrinter printer) {

    printer.startObject("identity-config");

    printer.field("default-authentication", defaultAuth.name().toLowerCase());

    if (defaultProvider != null)
      printer.field("default-provider", defaultProvider);

    if (portal != null) {
      printer.startObject("portal");
      printer.field("title", portal.title);
      printer.field("href", portal.href);
      // ON_ERROR is assumed when the attribute is absent, so it is left out of the output.
      if (portal.display != PortalDisplay.ON_ERROR)
        printer.field("display", portal.display.name().toLowerCase());
      printer.endObject();
    }

    printer.startCollection("providers", OutputPrinter.CollectionOption.JSON_ONLY);
    for (IdentityProvider provider : providers) {
      printer.startObject("provider");
      // An empty id means none was configured, since the constructor maps null to "".
      if (!provider.id.isEmpty())
        printer.field("id", provider.id);
      printer.field("client-id", provider.clientId);
      printer.field("authority-url", provider.authorityUrl);
      printer.field("description", provider.description);
      printer.field("title", provider.title);
      printer.endObject();
    }
    printer.endCollection();

    printer.startCollection("domains", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Domain domain : domains) {
      printer.startObject("domain");
      printer.field("name", domain.name);
      printer.field("authentication", domain.auth.name().toLowerCase());
      // Legacy attribute
      if (domain.auth == AuthenticationOptions.EXTERNAL) {
        printer.field("external-only", true);
      }
      if (!domain.providers.isEmpty()) {
        printer.field("providers", domain.providers.toArray(new String[0]));
      }
      printer.endObject();
    }
    printer.endCollection();

    printer.endObject();
  }

  private static class IdentityProvider {
    private final String authorityUrl;
    private final String clientId;
    private final String description;
    private final String title;
    private final String id;

    public IdentityProvider(String authorityUrl, String clientId,
        @Nullable String description,
        @Nullable String title,
        @Nullable String id) {
      this.authorityUrl = authorityUrl;
      this.clientId = clientId;
      // Optional attributes become "" so that output and toString never see null. The authority
      // URL and client id are kept as given.
      this.description = Objects.toString(description, "");
      this.title = Objects.toString(title, "");
      this.id = Objects.toString(id, "");
    }

    @Override
    public String toString() {
      return this.authorityUrl + " (" + this.title + ")";
    }

  }

  /**
   * `<portal>` if defined, will provide configuration for
   * the portal with which a user should authenticate on errors.
   */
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
      return this.title;
    }

    public PortalDisplay getDisplay() {
      return this.display;
    }

    public String getHref() {
      return this.href;
    }

  }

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
      return name;
    }
  }

  /**
   * Collects all settings in one pass. Elements are recognised by name alone, wherever they appear
   * in the document.
   */
  private static class Handler extends DefaultHandler {

    private final List<IdentityProvider> providers = new ArrayList<>();
    private final List<Domain> domains = new ArrayList<>();
    private @Nullable Portal portal = null;
    /**
     * Used when the root element has no default-authentication attribute: password only.
     */
    private AuthenticationOptions defaultAuth = AuthenticationOptions.INTERNAL;
    private @Nullable String defaultProvider = null;
    private @Nullable Locator locator = null;

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      try {
        switch (qName) {
          case "external-identity":
            handleExternalIdentity();
            break;
        case "identity-config":
            handleIdentityConfig(atts);
          break;
        case "provider":
          handleProvider(atts);
          break;
        case "domain":
          handleDomain(atts);
          break;
        case "portal":
            handlePortal(atts);
            break;
        default:
            LOGGER.error("Found unknown element in identity-config.xml");
            break;
        }
      } catch (IllegalArgumentException ex) {
          // Turning a bad attribute value into a SAXParseException makes load() log the line and
          // column and fall back to the default config.
          throw new SAXParseException(ex.getMessage(), this.locator);
      }
    }

    private void handleExternalIdentity() {
        LOGGER.warn("Identity config uses legacy element `external-identity`, use `identity-config` instead");
    }

    private void handleIdentityConfig(Attributes atts) {
        String defaultAuthAtt = atts.getValue("default-authentication");
        if (defaultAuthAtt != null) {
            // Unlike fromAttribute, this accepts any case, e.g. "External". An unknown value still
            // throws IllegalArgumentException.
            this.defaultAuth = AuthenticationOptions.valueOf(defaultAuthAtt.toUpperCase());
        }

        // Read unconditionally, so a root element without the attribute leaves this null.
        this.defaultProvider = atts.getValue("default-provider");
    }

    private void handleProvider(Attributes atts) {
        String authorityUrl = atts.getValue("authority-url");
        String clientId = atts.getValue("client-id");
        String description = atts.getValue("description");
        String title = atts.getValue("title");
        String id = atts.getValue("id");
        providers.add(new IdentityProvider(authorityUrl, clientId, description, title, id));
    }

    private void handleDomain(Attributes atts) {
        String name = atts.getValue("name");
        AuthenticationOptions auth = getAuthenticationMechanism(atts);
        List<String> domainProviders = getDomainProviders(atts);
        domains.add(new Domain(name, auth, domainProviders));
    }

    /**
     * Relies on identity-config being read before any domain element, because the default provider
     * is copied into domains that list none. Ids are split on single spaces, so "a  b" yields an
     * empty id between them.
     */
    private List<String> getDomainProviders(Attributes atts) {
        String providerAttributes = atts.getValue("providers");
        if (providerAttributes != null) {
            return Arrays.asList(providerAttributes.split(" "));
        }
        else if (this.defaultProvider != null) {
            // Limits such a domain to the default provider, where an empty list would allow any
            // provider.
            return Collections.singletonList(this.defaultProvider);
        }
        return Collections.emptyList();
    }

    private AuthenticationOptions getAuthenticationMechanism(Attributes atts) {
        String authAtt = atts.getValue("authentication");
        if (authAtt != null) {
            return AuthenticationOptions.fromAttribute(authAtt);
        }
        // Legacy `external-only` attribute
        else if ("true".equals(atts.getValue("external-only"))) {
            LOGGER.warn("Identity config uses legacy attribute `external-only=true`, use `authentication=external` instead");
            return AuthenticationOptions.EXTERNAL;
        }
        else {
            // A domain with neither attribute allows both password and ID token.
            return AuthenticationOptions.ANY;
        }
    }

    private void handlePortal(Attributes atts) {
        String href = atts.getValue("href");
        String title = atts.getValue("title");
        String displayAttribute = atts.getValue("display");
        PortalDisplay display = displayAttribute != null
                ? PortalDisplay.fromAttribute(displayAttribute)
                : PortalDisplay.ON_ERROR;

        // A portal missing its title or href is logged and ignored. A later valid portal element
        // replaces an earlier one.
        if (title != null && href != null) {
            this.portal = new Portal(title, href, display);
        }
        else {
            LOGGER.error("Missing required attribute for portal in identity config");
        }
    }

  }

}
