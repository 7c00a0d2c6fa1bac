package com.obvavik.base.document;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.Locations;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

/**
 * A class that hold constant related to PSML Files.
 *
 */
public final class PSMLFiles {

  /**
   * The PSML folder name.
   */
  public static final String PSML_FOLDER = "psml";

  /**
   * The document folder name.
   */
  public static final String DOCUMENT_FOLDER = "document";

  /**
   * The publication folder name.
   */
  public static final String PUBLICATION_FOLDER = "publication";

  /**
   * The default folder name.
   */
  public static final String DEFAULT_FOLDER = "default";

  /**
   * The default document type.
   */
  public static final String DEFAULT_DOCTYPE = "default";

  /**
   * The media template file name.
   */
  public static final String MEDIA_TEMPLATE = "media-template.psml";

  /**
   * The document template file name.
   */
  public static final String DOCUMENT_TEMPLATE = "document-template.psml";

  /**
   * The document configuration file name.
   */
  public static final String DOCUMENT_CONFIG = "document-config.xml";

  /**
   * The publication configuration file name.
   */
  public static final String PUBLICATION_CONFIG = "publication-config.xml";

  /**
   * The xref configuration file name.
   */
  public static final String XREF_CONFIG = "xref-config.xml";

  /**
   * The editor configuration file name.
   */
  public static final String EDITOR_CONFIG = "editor-config.xml";

/**
   * Returns the list of available types for a given group.
   *
   * <p>This methods lists the directories under WEB-INF/template/[owner]/[folder], then under
   * the custom folder and the default folder.
   *
   * @param ownerdir    The owner directory.
   * @param folder      psml or document
   *
   * @return the types
   */
  public static Set<String> listAvailableTypes(final String ownerdir, final String folder) {
    // A set, so a type found in several folders appears once; the order is not defined.
    Set<String> types = new HashSet<>();
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    TypeCollector collector = new TypeCollector(types);
    // Get the owner type
    if (!Strings.isEmpty(ownerdir)) {
      // Owner types are checked only when an owner directory is given.
      File dir = new File(template, ownerdir + File.separator + folder);
      if (dir.exists()) {
        // The array listFiles returns is unused; the filter adds each directory name to the set as
        // it goes.
        dir.listFiles(collector);
      }
    }

    // Get the custom type
    String custom = TemplateConstants.get("customFolder");
    if (!Strings.isEmpty(custom)) {
      // A missing or empty custom folder setting skips this step.
      File dir = new File(template, custom + File.separator + folder);
      if (dir.exists()) {
        dir.listFiles(collector);
      }
    }

    // And get the default ones
    File dir = new File(template, DEFAULT_FOLDER + File.separator + folder);
    // The default folder is always searched.
    if (dir.exists()) {
      dir.listFiles(collector);
    }
    return types;
  }

  /**
   * Finds the appropriate icon for the document type.
   *
   * @param ownerdir  The owner directory; may be null
   * @param type      The document type; may be null
   *
   * @return the location.
   */
  public static String findIcon(final String ownerdir, final String type) {
    File webapp = new File(Settings.getContextPath());
    // Find the icon in the appropriate kit
    Kit kit = KitFactory.getKit(ownerdir);
    File icon = KitResources.find(kit, KitResources.Zone.WEB, webapp, PSML_FOLDER + File.separator + type);
    // Falls back to the default kit when the owner's kit lacks the type folder.
    if (icon == null) {
      icon = KitResources.get(Kit.DEFAULT, KitResources.Zone.WEB, webapp, PSML_FOLDER + File.separator + type);
    }
    if (icon != null) {
      icon = new File(icon, "template-icon.png");
    }
    // If no type folder has template-icon.png, the default fallback icon is used.
    if (icon == null || !icon.exists()) {
      icon = KitResources.get(Kit.DEFAULT, KitResources.Zone.WEB, webapp,
          PSML_FOLDER + File.separator + DEFAULT_FOLDER + File.separator + "fallback-icon.png");
    }
    return Locations.toLocation(webapp, icon);
  }

  /**
   * Finds the appropriate stylesheet for the document type.
   *
   * @param ownerdir  The owner directory; may be null
   * @param type      The document type; may be null
   *
   * @return the location.
   */
  public static String findCSS(final String ownerdir, final String type) {
    File webapp = new File(Settings.getContextPath());
    // Find the stylesheet in the appropriate kit
    Kit kit = KitFactory.getKit(ownerdir);
    // A null type uses the default folder.
    String folder = type == null ? DEFAULT_FOLDER : type;
    File css = KitResources.find(kit, KitResources.Zone.WEB, webapp, PSML_FOLDER + File.separator + folder);
    if (css == null) {
      css = KitResources.get(Kit.DEFAULT, KitResources.Zone.WEB, webapp, PSML_FOLDER + File.separator + folder);
    }
    if (css != null) {
      css = new File(css, "document.css");
    }
    // If no type folder has document.css, the generic PSML content stylesheet is used.
    if (css == null || !css.exists()) {
      css = KitResources.get(Kit.DEFAULT, KitResources.Zone.WEB, webapp, "document/css/psml-content.css");
    }
    return Locations.toLocation(webapp, css);
  }

  /**
   * Finds the appropriate media template file for the extension.
   *
   * <p>If a media-template.psml file exist under that folder return this one,
   * otherwise look for document-template.psml.
   *
   * @param ownerdir      The current owner.
   * @param extension     The extension of the resource for which we want to find the template.
   *
   * @return              the template, null if cannot be found.
   */
  public static File findExtensionMediaTemplate(final String ownerdir, final String extension) {
    // Look in the owner kit first
    File config = findExtensionMediaTemplateInParent(ownerdir, extension);
    if (config != null) {
      return config;
    }
    // Look in the custom kit
    String custom = TemplateConstants.get("customFolder");
    // The custom folder may be unset; the lookup then returns null and the default folder is
    // tried.
    config = findExtensionMediaTemplateInParent(custom, extension);
    if (config != null) {
      return config;
    }
    return findExtensionMediaTemplateInParent("default", extension);
  }

  /**
   * Find a media template in a specific parent folder.
   *
   * @param parent          The parent folder.
   * @param extension       The extension to get the template.
   *
   * @return the media file.
   */
  private static File findExtensionMediaTemplateInParent(final String parent, final String extension) {
    // A null or empty parent or extension finds nothing.
    if (parent == null || parent.isEmpty() || extension == null || extension.isEmpty()) {
      return null;
    }
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    File config = null;
    config = new File(template,
        parent + File.separator + DOCUMENT_FOLDER + File.separator + extension + File.separator + MEDIA_TEMPLATE);
    // Within the extension folder, media-template.psml is preferred over document-template.psml.
    if (config == null || !config.exists()) {
      config = new File(template, parent + File.separator + DOCUMENT_FOLDER + File.separator + extension
          + File.separator + DOCUMENT_TEMPLATE);
    }
    if (!config.exists()) {
      return null;
    }
    return config;
  }

  /**
   * Finds the appropriate document template file depending on the type and context.
   *
   * @param ownerdir      The current owner.
   * @param doctype       The document type.
   *
   * @return              the template, null if cannot be found.
   */
  public static File findDocumentTemplate(final String ownerdir, final String doctype) {
    // An empty or null type is treated as "default".
    String documenttype = Strings.isEmpty(doctype) ? DEFAULT_DOCTYPE : doctype;
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    // First check the owner folder
    File config = null;
    if (!Strings.isEmpty(ownerdir)) {
      config = new File(template, ownerdir + File.separator + PSML_FOLDER + File.separator + documenttype);
    }
    // The fallback depends on the type folder existing, not on the template inside it. If the
    // first existing type folder lacks document-template.psml, the result is null.
    if (config == null || !config.exists()) {
      String custom = TemplateConstants.get("customFolder");
      if (!Strings.isEmpty(custom)) {
        config = new File(template, custom + File.separator + PSML_FOLDER + File.separator + documenttype);
      }
    }
    // If not get the default one
    if (config == null || !config.exists()) {
      config = new File(template, DEFAULT_FOLDER + File.separator + PSML_FOLDER + File.separator + documenttype);
    }
    // Append document template
    config = new File(config, DOCUMENT_TEMPLATE);
    if (!config.exists()) {
      return null;
    }
    return config;
  }

  /**
   * A simple class to get all the directories (so all the types) in a folder.
   *
   */
  private static class TypeCollector implements FileFilter {
    private final Set<String> _types;

    public TypeCollector(final Set<String> types) {
      _types = types;
    }

    /**
     * Only accept dir.
     *
     * @param file The file to consider.
     *
     * @return true if added, false otherwise.
     */
    @Override
    public boolean accept(final File file) {
      // Only directories count as types, and names starting with "." are skipped.
      if (file.isDirectory() && !file.getName().startsWith(".")) {
        _types.add(file.getName());
        return true;
      }
      return false;
    }
  }

}
