package com.obvavik.base;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Tools for accessing a group's properties.
 * 
 * <p>A group's properties are only stored in one local content entity with the content role 'group-properties'.
 * 
 * <p>Default properties are loaded from the properties to which values can be set in the group properties.
 * 
 * <p>A groups configuration properties (those that affect the use of a group) may be stored in a file
 * in WEB-INF/template/{auth/global}(= owner folder)/config/project.properties. Group/project properties override settings in
 * group.properties, but are overridden by the group-properties xlink.
 */
public final class GroupProperties {

  /**
   * A 'cache' for the group propertes.
   */
  private static final Map<String,Properties> CACHE = new ConcurrentHashMap<>();

  /**
   * Static helpers only; no instances.
   */
  private GroupProperties() {}

  /**
   * Retrieve current properties for group. (Cached for speed)
   * The properties are loaded in order of precedence: group.properties, project properties, object properties.
   * Used for internal/ObvaVik view of properties.
   * 
   * @param db  the database connection
   * @param grp the current group
   * 
   * @return the group's properties
   * 
   * @throws QueryFailedException should the attempt to access the group's locator and associated XLinks fail
   * @throws IOException          should an error occur while reading the properties
   */
  public static Properties get(Database db, Group grp) throws QueryFailedException, IOException {
    // A null group gets a fresh copy of the "group" settings and is never cached.
    if (grp == null) { // return default group properties anyway
      Properties prop = new Properties();
      prop.putAll(Settings.getProperties("group"));
      return prop;
    }
    String grpName = grp.getName();
    Properties prop = tryCache(grpName);
    // Callers get a clone, so changes they make never reach the cached copy.
    if (prop != null) return (Properties) prop.clone();

    // Inherited values come first so local overrides put on top of them win for any shared key.
    prop = getInheritance(db, grp);
    prop.putAll(getOverwritten(db, grp));

    // Only the merged instance is cached; every caller gets a clone of it.
    CACHE.put(grpName, prop);
    return (Properties) prop.clone();
  }

  /**
   * Retrieve group's inherited properties. (For similar methods to exist we need to be able to ask for the
   * properties a group would inherit, so we can reset local ones to match the group)
   * The properties are loaded in order of precedence: group.properties, project properties, object properties.
   * 
   * @param db  the database connection
   * @param grp the current group
   * 
   * @return the group's inherited properties
   * 
   * @throws QueryFailedException should the attempt to access the group's locator and associated XLinks fail
   * @throws IOException          should an error occur while reading the properties
   */
  public static Properties getInheritance(Database db, Group grp) throws QueryFailedException, IOException {
    // special case for home group
    if (grp == null) {
      // return default group properties anyway
      Properties prop = new Properties();
      prop.putAll(Settings.getProperties("group"));
      return prop;
    }

    String grpName = grp.getName();
    // A name containing '-' is treated as a sub-group whose parent is everything before the last
    // '-'. For example "acme-docs-dev" takes its values from "acme-docs", which takes them from
    // "acme".
    if (grpName.indexOf('-') != -1) {
      // check the parents
      String parentName = grpName.substring(0, grpName.lastIndexOf('-'));
      Group parent = DatabaseQuery.getGroupByName(db, parentName);
      // This goes through get, so the parent's local overrides and cache apply too. If the lookup
      // yields null, get returns the plain "group" defaults.
      return get(db, parent);
    }

    Properties prop = new Properties();

    // start with default group properties
    prop.putAll(Settings.getProperties("group"));

    // check for project properties
    File propFile = getProjectPropertiesFile(grp.getOwnerDirectory());
    // Keys in the project file replace the defaults loaded above; keys it lacks keep their default
    // value.
    if (propFile != null) {
      InputStream in = new FileInputStream(propFile);
      try {
        prop.load(in);
      } finally {
        in.close();
      }
    }
    return prop;
  }

  /**
   * Retrieve project properties. (For similar methods to exist we need to be able to ask for the
   * properties a project would inherit, so we can reset local ones to match that of the project)
   * 
   * @param db      the database connection
   * @param project the current project
   * 
   * @return the project properties
   * 
   * @throws QueryFailedException should the attempt to access the group's locator and associated XLinks fail
   * @throws IOException          should an error occur while reading the properties
   */
  public static Properties getProject(Database db, Group project) throws QueryFailedException, IOException {

    Properties prop = new Properties();

    // start with default project properties
    prop.putAll(Settings.getProperties("projectDefault"));

    // special case for home group
    if (project == null) return prop;

    // check for project properties
    if (project.getName().indexOf('-') == -1) {
      File propFile = getProjectPropertiesFile(project.getOwnerDirectory());
      if (propFile != null) {
        InputStream in = new FileInputStream(propFile);
        try {
          prop.load(in);
        } finally {
          in.close();
        }
      }
    }
    return prop;
  }

  /**
   * Retrieve the properties that are overwritten by this group/project?
   * 
   * @param db  the database connection
   * @param grp the current group
   * 
   * @return the map of modifiable properties and their current values for this group
   * @throws IOException          if a read error occurs while reading the properties
   */
  public static Properties getOverwritten(Database db, Group grp) throws IOException {
    // retrieve default properties
    Properties props = new Properties();

    // local properties are only read when the group has the 'v' flag
    if (grp == null || grp.getFlags() == null || grp.getFlags().indexOf('v') == -1 || grp.getDefaultLocator() == null) return props;

    // Local values are read only when the group has the 'v' flag and a default locator; otherwise
    // the result is empty.
    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator()
        .getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    while (xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      Iterator<Content> contents = xlfl.getXLink().getContents();
      while (contents.hasNext()) {
        Content content = contents.next();
        // Later contents overwrite keys from earlier ones; content with no data is skipped.
        if (content.getData() != null)
          props.load(new ByteArrayInputStream(content.getData().getBytes(StandardCharsets.UTF_8)));
      }
    }

    // filter out properties that are no longer part of group.properties
    Properties final_props = new Properties();
    Properties conf_props = Settings.getProperties("group");
    // Keys absent from the current "group" settings are dropped, so stale stored keys never
    // surface.
    for (Map.Entry<Object, Object> prop : props.entrySet()) {
      if (conf_props.containsKey(prop.getKey())) final_props.put(prop.getKey(), prop.getValue());
    }

    return final_props;
  }

  /**
   * Set group properties
   * 
   * @param db    the database connection
   * @param grp the current group
   * @param props the properties to set
   * 
   * @throws IOException         if an I/O related error occurs while creating/setting the properties
   * @throws DatabaseException   if database persistence fails
   */
  public static void set(Database db, Group grp, Properties props) throws IOException, DatabaseException {

    // Cleared before writing so no reader keeps the old values. This also clears the group's
    // sub-groups.
    clearCache(grp);

    // Try to get the group property
    XLink xl = null;

    Locator loc = grp.getDefaultLocator();
    // A group with no default locator gets one created and attached, so the XLink below has
    // something to hang from.
    if (loc == null) {
      loc = Locator.create(db);
      loc = loc.insert(db);
      grp.setDefaultLocator(loc);
    }

    // local properties are only read when the group has the 'v' flag
    if (!grp.hasFlag('v')) grp.setFlags(grp.getFlags() == null ? "v" : grp.getFlags() + 'v');

    Iterator<LocatorForXLink> xlfls = loc.getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    // Only the first matching XLink is reused; any others are left untouched.
    while (xl == null && xlfls.hasNext()) {
      LocatorForXLink xlfl = xlfls.next();
      xl = xlfl.getXLink();
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      props.store(bos, null);
    } catch (IOException ex) {
      // Writing to an in-memory stream is not expected to fail, so the failure is rethrown
      // unchecked.
      throw new UnforeseenException(ex);
    } finally {
      bos.close();
    }
    if (xl == null) {
      // we have to add a new XLink
      xl = XLink.create(db);
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setAccepted(Boolean.FALSE);
      xl.setAuthorOnly(Boolean.FALSE);
      xl.setContentRole("group-properties");

      Content content = Content.create(db);
      content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));
      xl.addContents(content);
      xl = xl.insert(db);

      LocatorRule.addXLinkToLocator(db, xl, loc);

      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(grp);
      xl.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    } else {
      // update the existing XLink
      Iterator<Content> contents = xl.getContents();
      // Only the first content is overwritten; a new one is added only if the XLink has none.
      if (contents.hasNext()) {
        Content content = contents.next();
        content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));
      } else {
        Content content = Content.create(db);
        content.setData(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        xl.addContents(content);
      }

      // This check stops the same group from being linked to the XLink twice.
      boolean alreadythere = xl.getGroupsForXLink(Predicates.predicateGroupsForXLinkByGroups(db, Collections.singleton(grp.getName()))).hasNext();
      if (!alreadythere) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(grp);
        xl.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }
  }

  /**
   * Remove any over-written properties for this group
   * 
   * @param db  the database connection
   * @param grp the current group
   */
  public static void remove(Database db, Group grp) {
    LocatorForXLink lxl = null;
    // A group without a default locator has no local properties to remove.
    if (grp.getDefaultLocator() == null) return;

    Iterator<LocatorForXLink> xlfls = grp.getDefaultLocator()
        .getXLinksForLocator(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"group-properties"}));
    while (lxl == null && xlfls.hasNext()) {
      lxl = xlfls.next();
    }
    if (lxl == null) return;

    // Only the first matching XLink is detached from the locator.
    grp.getDefaultLocator().removeXLinksForLocator(lxl);

    // remove flag
    grp.setFlags(Flags.remove(grp.getFlags(), 'v'));
    // Cleared last, after the flag change, so the next get rebuilds from inherited values only.
    clearCache(grp);
  }

  private static Properties tryCache(String name) {
    if (name == null) return null;
    return CACHE.get(name);
  }

  /**
   * Clear the properties 'cache'.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Clear the cache for specified group. Also clears any sub-group's
   * caches for that group.
   * 
   * @param group the group to clear from the cache
   */
  private static void clearCache(Group group) {
    // remove from the cache in case it's been added
    String name = group.getName();
    CACHE.remove(name);
    // Any name may have cached sub-groups. Clearing "acme" also drops "acme-docs" and
    // "acme-docs-dev", but not "acmex", because of the trailing '-'.
    // also remove sub-group entries for keys stating with "name-"
    String projectStart = name + "-";
    List<String> toremove = new ArrayList<>();
    for (String grpname : CACHE.keySet()) {
      if (grpname.startsWith(projectStart)) {
        toremove.add(grpname);
      }
    }
    for (String grpname : toremove) {
      CACHE.remove(grpname);
    }
  }

  /**
   * Retrieve the properties file specific to this project. (if any)
   * 
   * @param owner the name of the project owner directory
   * 
   * @return the project properties file if it exists, <code>null</code> otherwise
   */
  public static File getProjectPropertiesFile(String owner) {
    /* use the owner directory, or the custom folder if there is none */
    String ownerDir = owner == null ? TemplateConstants.get("customFolder") : owner;

    /* retrieve properties from file */
    File f = null;
    if (ownerDir != null) {
      // This resolves to WEB-INF/template/<ownerDir>/config/project.properties under the context
      // path.
      String path = "WEB-INF" + File.separator + "template" + File.separator + ownerDir + File.separator + "config" + File.separator + "project.properties";
      f = new File(Settings.getContextPath(), path);
      // A missing path or a directory yields null, so callers only ever open a real file.
      if (!f.exists() || !f.isFile()) {
        f = null;
      }
    }
    return f;
  }

  /**
   * Prints an XML summary to the specified XML writer.
   * @param group    The grouup.
   * @param db       The database to use.
   * @param xml      The XML writer to use.
   * 
   * @throws IOException if an I/O error occurs
   * @throws QueryFailedException if a database query fail occurs
   * 
   * @deprecated Use {@link #print(Group, Database, OutputPrinter)} with an XML printer
   */
  @Deprecated
  public static void toXML(Group group, Database db, XMLWriter xml) throws IOException, QueryFailedException {
    print(group, db, new XMLOutputPrinter(xml));
  }

  /**
   * Prints a summary of the group properties to the specified printer.
   * @param group    The grouup.
   * @param db       The database to use.
   * @param out      the printer to use
   * 
   * @throws IOException if an I/O error occurs
   * @throws QueryFailedException if a database query fail occurs
   */
  public static void print(Group group, Database db, OutputPrinter out) throws IOException, QueryFailedException {

    Properties localProps = getOverwritten(db, group);
    Properties propjectProps = getProject(db, group);
    Properties allProps = get(db, group);
    Properties inheritProps = getInheritance(db, group);

    // print out properties tracking source
    out.startCollection("properties");
    // Only String keys and values are listed, as stringPropertyNames returns.
    for (String pname : allProps.stringPropertyNames()) {
      out.startObject("property");
      out.field("name", pname);
      out.field("value", allProps.getProperty(pname));
      // Precedence is local, then project, then inherit. Keys present in "projectDefault" report
      // "project" even when no project file set them.
      out.field("source", localProps.containsKey(pname) ? "local" : (propjectProps.containsKey(pname) ? "project" : "inherit"));
      String inherit = inheritProps.getProperty(pname);

      // save the final inherited value in case we need it
      if (inherit != null) out.field("inherit", inherit);
      out.endObject();
    }
    out.endCollection();
  }
}
