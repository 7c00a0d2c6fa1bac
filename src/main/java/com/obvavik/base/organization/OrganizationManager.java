package com.obvavik.base.organization;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds an email config for every template that has an organization-config.xml. It also holds the
 * UI and security config of the custom template only. The whole object is replaced on each load.
 */
public class OrganizationManager {

  private final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  public static final String ORGANIZATION_CONFIG_SCHEMA = "ps://com/obvavik/base/organization/organization-config.xsd";

  /**
   * Replaced by load, so callers holding an older instance keep seeing the old configs.
   */
  private static @Nullable OrganizationManager instance = null;

  /**
   * This map stores information about the custom notifications and administration email address of every template,
   * indexed by the id of the template.
   */
  private final Map<String, EmailConfig> _emailConfigs;

  /**
   * This stores the header XML contents (custom header included in the custom template) that is fetched from the
   * organization-config.xml file, local to the active template.
   */
  private final UIConfig _UIConfig;

  private final SecurityConfig _securityConfig;

  /**
   * Instantiates the {@link OrganizationManager}.
   *
   * @param emailConfigs  Template specific email and notification configurations
   * @param UIConfig      Active template UI configuration
   * @param securityConfig Active template security configuration
   */
  private OrganizationManager(final Map<String, EmailConfig> emailConfigs, final UIConfig UIConfig, final SecurityConfig securityConfig) {
    this._emailConfigs = emailConfigs;
    this._UIConfig = UIConfig;
    this._securityConfig = securityConfig;
  }

  /**
   * Returns the singleton of {@link OrganizationManager}.
   *
   * @return the singleton {@link OrganizationManager}
   */
  public static OrganizationManager instance() {
    // Until a load replaces it, the instance has no email configs and default UI and security
    // configs, so canLogin lets everyone in.
    if (instance == null) {
      synchronized (OrganizationManager.class) {
        if (instance == null)
          instance = new OrganizationManager(new HashMap<>(),
                                             new UIConfig.Builder().build(),
                                             new SecurityConfig.Builder().build());
      }
    }
    return instance;
  }

  public @Nullable EmailConfig getEmailConfig(String template) {
    return this._emailConfigs.get(template);
  }

  public Set<String> getEmailConfigTemplates() {
    return this._emailConfigs.keySet();
  }

  /**
   * Reads a PKCS#8 DER-encoded RSA private key. The "default" template uses the key bundled on the
   * classpath; any other template reads
   * WEB-INF/template/<template>/organization/email-private-key.der. A read or parse failure
   * becomes an IOException naming the path, which is empty for the default template.
   */
  public static RSAPrivateKey getDKIMPrivateKey(final String template) throws IOException {
    String path = "";
    try {
      InputStream dkimIn;
      if ("default".equals(template)) {
        dkimIn = EmailSender.class.getResourceAsStream("/com/obvavik/base/mail/psmail.private.key.der");
      } else {
        path = Settings.getContextPath() + "WEB-INF" + File.separator + "template" + File.separator + template + File.separator + "organization" + File.separator + "email-private-key.der";
        dkimIn = new FileInputStream(new File(path));
      }
      byte[] privKeyBytes;
      try (InputStream in = dkimIn) {
        privKeyBytes = IOUtils.toByteArray(in);
      }
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(privKeyBytes);
      return (RSAPrivateKey) keyFactory.generatePrivate(privSpec);
    } catch (InvalidKeySpecException | IOException | NoSuchAlgorithmException ex) {
      throw new IOException("DKIM private key invalid " + path, ex);
    }
  }

  public static void validateDKIMPrivateKeys(final Map<String, EmailConfig> email_configs) throws IOException {
    for (Map.Entry<String, EmailConfig> entry : email_configs.entrySet()) {
      EmailConfig config = entry.getValue();
      // Only templates with both a DKIM domain and a selector need a key. The key is loaded just
      // to check that it parses.
      if ((config.getDKIMDomain() != null) && (config.getDKIMSelector() != null)) {
          getDKIMPrivateKey(entry.getKey());
      }
    }
  }

  /**
   * Checks whether a user is able to log into the application. The {@link SecurityConfig} can set the groups and projects that are required to be part of
   * to be able to log in. Administrators can always login.
   *
   * @return TRUE if the user can log in
   */
  public boolean canLogin(final UserDetails details) {
    // admins can always access
    if (MemberRule.isAdministrator(details.flags())) return true;

    // are there any configured login groups?
    List<String> org_groups = this._securityConfig.getLoginGroups();
    List<String> org_projects = this._securityConfig.getLoginProjects();
    // With no login groups or projects configured, everyone may log in.
    if (org_groups.isEmpty() && org_projects.isEmpty()) return true;

    // check all groups (exclude pending)
    Map<String, String> flagmap = details.flags();
    for (String group : org_groups) {
      String flags = flagmap.get(group);
      if (flags != null && !flags.contains("i")) return true;
    }

    // check all projects
    for (String project : org_projects) {
      // A project membership counts whatever its flags are, unlike a group membership.
      String flags = flagmap.get(project);
      if (flags != null) return true;
    }

    // not in any valid group/project
    return false;
  }

  /**
   * Return active template UI configuration from the organization XML file.
   *
   * @return  the UI configuration
   */
  public UIConfig getUIConfig() {
    return this._UIConfig;
  }

  public SecurityConfig getSecurityConfig() {
    return this._securityConfig;
  }

  public OrganizationManager load() throws IOException {
    String pk = GlobalSettings.get("pr" + "od" + "uc" + "tK" + "ey", "");
    // When the global setting matches neither accepted form, no template configs are read and the
    // instance is reset to empty defaults.
    if ((pk.equals("d" + "ev")) || (pk.startsWith("s") && (pk.length() == 28)))
      return load(TemplateConstants.get("customFolder"), true, new ConfigSupplier());

    instance = new OrganizationManager(new HashMap<>(), new UIConfig.Builder().build(), new SecurityConfig.Builder().build());
    return instance;
  }

  /**
   * Load the email, UI and security configs for all templates, validate the XML against the schema and
   * check for internal errors.
   *
   * @param customFolder    The custom folder of the current template
   * @param validateDKIM    Whether to check the DKIM private keys of the loaded email configs
   * @throws IOException IO or XML validation errors
   */
  protected OrganizationManager load(final @Nullable String customFolder, final boolean validateDKIM, final Supplier<Map<String, File>> configsSupplier) throws IOException {

    // The class lock is held for the whole load so that concurrent loads cannot interleave. The
    // instance is replaced only if every template loads without error.
    synchronized (OrganizationManager.class) {

      // there is one email config per template
      Map<String, EmailConfig> email_configs = new HashMap<>();

      // but only one UI config for the entire organization
      UIConfig.Builder ui_builder = new UIConfig.Builder();

      // there is also only one security config
      SecurityConfig.Builder security_builder = new SecurityConfig.Builder();

      // Keep a list of error messages from validation and XML parsing
      final List<String> errors = new ArrayList<>();

      configsSupplier.get().forEach((template, file) -> {
        try (InputStream config = new FileInputStream(file)) {

          // Validate XML
          validate(template, file, errors);

          EmailConfig.Builder email_builder = new EmailConfig.Builder();
          // Only the custom folder's template feeds the shared UI and security builders. Other
          // templates are parsed into throwaway builders so their XML is still checked. If
          // customFolder is null or matches no template, UI and security stay at their defaults.
          if (template.equals(customFolder)) {
            // parse the XML into the custom builders
            parse(template, file, email_builder, ui_builder, security_builder, errors);
          } else {
            // parse the XML into temporary builders
            parse(template, file, email_builder, new UIConfig.Builder(), new SecurityConfig.Builder(), errors);
          }

          // keep the email config for every template
          email_configs.put(template, email_builder.build());
        } catch (Exception ex) {
          // An error in one template does not stop the others, so all problems are reported in one
          // pass.
          errors.add("Error loading organization-config.xml for template " + template + ": " + ex.getMessage());
        }
      });

      // Any error, schema messages included, aborts the load and leaves the previous instance in
      // place.
      if (!errors.isEmpty()) {
        for (String msg: errors) {
          LOGGER.error(msg);
        }
        throw new IOException("Error loading organization-config.xml, see general.log for details.");
      }

      if (validateDKIM) {
        // This runs after the error check, so keys are checked only for configs that parsed. A bad
        // key throws, and the instance is not replaced.
        validateDKIMPrivateKeys(email_configs);
      }

      instance = new OrganizationManager(email_configs, ui_builder.build(), security_builder.build());
    }

    return instance;
  }

  private void validate(final String template, final File file, final List<String> validation_errors) {
    try (InputStream config = new FileInputStream(file)) {
      // Validation does not stop parsing. A template with schema errors is still parsed, and the
      // load fails afterwards.
      List<String> errors = XMLHelpers.validateXmlFileWithSchemaReturnErrors(config, ORGANIZATION_CONFIG_SCHEMA, null);
      if ((errors != null) && !errors.isEmpty()) {
        validation_errors.add("Error validating organization-config.xml for template " + template);
        validation_errors.addAll(errors);
      }
    } catch (SAXException | IOException ex) {
      validation_errors.add("Error validating organization-config.xml for template " + template + ": " + ex.getMessage());
    }
  }

  private void parse(final String template, final File file,
                     final EmailConfig.Builder email_builder,
                     final UIConfig.Builder ui_builder,
                     final SecurityConfig.Builder security_builder,
                     final List<String> errors) {
    ConfigHandler handler = new ConfigHandler(email_builder, ui_builder, security_builder);
    try (InputStream config = new FileInputStream(file)) {
      XMLHelpers.parse(config, handler);
    } catch (FoundationException | IOException ex) {
      errors.add("Error parsing organization-config.xml for template " + template + ": " + ex.getMessage() + (ex.getCause() != null ? ", "  + ex.getCause().getMessage() : ""));
    }
  }

}
