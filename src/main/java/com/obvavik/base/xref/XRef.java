package com.obvavik.base.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * Utility class to allow convenient manipulation of an XRef.
 *
 * <p>Typical use starts with a XRef backed by a link stored in the database,
 * or a new XRef extracted from a document, then:
 * <ol>
 *   <li>If it's a new/changed version of an existing or new xref
 *     <ol>
 *        <li>{@link #retrieveTarget(Database, String, String, Integer, String)} to make sure that we have an up-to-date targetUri;</li>
 *        <li>{@link #reverseXRefToPSML(XMLWriter)} and/or {@link #xRefToPSML(XMLWriter)} to output the new xrefs
 *     </ol></li>
 *   <li>If it's no longer a xref, remove it:
 *     <ol>
 *        <li>{@link #xRefToPSML(XMLWriter)} to output, in those tags, the previous id
 *     </ol></li>
 *   <li>If it's an old version or xref:
 *     <ol>
 *        <li>{@link #reverseXRefToPSML(XMLWriter)} to output, in those tags, the previous id
 *     </ol></li>
 * </ol>
 */
public class XRef {

  public enum XREF_TYPE {

    UNKNOWN, XREF, REVERSEXREF, BLOCKXREF, IMAGE;

    /**
     * Matching ignores case. Any other tag, including null, gives UNKNOWN.
     */
    public static XREF_TYPE fromString(String tag) {
      if ("xref".equalsIgnoreCase(tag))
        return XREF;
      else if ("reversexref".equalsIgnoreCase(tag))
        return REVERSEXREF;
      else if ("blockxref".equalsIgnoreCase(tag))
        return BLOCKXREF;
      else if ("image".equalsIgnoreCase(tag))
        return IMAGE;
      else
        return UNKNOWN;
    }

    /**
     * UNKNOWN is written as "xref".
     */
    public String toPSMLElement() {
      if (this == BLOCKXREF)
        return "blockxref";
      else if (this == XREF)
        return "xref";
      else if (this == REVERSEXREF)
        return "reversexref";
      else if (this == IMAGE)
        return "image";
      else
        return "xref";
    }
  }

  private static final String IMAGE = "image";

  private String id;
  //The URI of the source of the link
  private URI sourceURI;
  //The fragment in the source document
  private final String sourceFragment;
  //The title of the source document (used to create reverse cross references)
  private final String sourceUriTitle;
  //The type of xref
  private final XREF_TYPE xrefType;
  //The title of the target document or fragment
  private String targetTitle;
  //The target URI
  private URI targetUri;
  //The target URI ID
  private String targetUriid;
  //The target DocID
  private String targetDocid;
  //The target Href
  private String targetHref;
  //The fragment in the target document
  private final String targetFragment;
  //whether a reverse xref should be made
  private final boolean reverseLink;
  //The title of the source when displayed in the target
  private final String reverseTitle;
  //The config for the link
  private String config;
  //The level for the link
  private String level;
  //How to display the target document
  private final String display;
  //The link type for the forward link
  private final String type;
  //The type of the reverse link
  private final String reverseType;
  //Labels for the link (used for conditional display)
  private final String[] labels;
  private String content;
  //whether we are adding (i.e. the link doesn't have an id)
  private boolean isNew;
  //wether we are deleting (i.e. the link didn't exist when submitting the doc)
  private boolean isOld;
  //records if this xref was modified or not by retrieveTarget
  private boolean wasModified = false;
  //a warning produced when calling retrieveTarget
  private String warning = null;

  private XLink xlink;
  //optionally used for image cross refs
  private List<String> imageAttributes = null;

  /**
   * Matches "level=" only at the start or right after a '|', and takes the shortest value up to
   * the next '|'. Group 1 is the lookbehind alternative, so the value is group 2. Example:
   * "a=1|level=3|x=2|" gives "3". A final "level=3" with no trailing '|' does not match, and null
   * is returned.
   */
  private final static Pattern LEVEL_MATCHER = Pattern.compile("(?<=(^|\\|))level=(.*?)\\|");

  /**
   * Follows the same rules as LEVEL_MATCHER: "config=c1|level=2|" gives "c1".
   */
  private final static Pattern CONFIG_MATCHER = Pattern.compile("(?<=(^|\\|))config=(.*?)\\|");

  /**
   * Constructs a new cross-ref object suitable for adding to the DB, based on
   * the info extracted from content.
   *
   * @param source The full source path of the link
   * @param fragment The fragment in the source
   * @param atts The XSAX attributes
   * @param type The type as it appears in the PSML
   * @param readId Read the ID from the attributes
   * @param ignoreURIID Do not get the URIID attribute
   */
  public XRef(URI source, String fragment, Attributes atts, String type, boolean readId, boolean ignoreURIID) {
    this.sourceURI = source;
    // When readId is false the id stays null, so output falls back to the xlink id or marks the
    // link unresolved.
    this.id = readId ? getAttributeValue("id", null, atts) : null;
    this.sourceFragment = fragment;
    this.sourceUriTitle = null;
    this.xrefType = XREF_TYPE.fromString(type);
    this.targetDocid = getAttributeValue("docid", null, atts);
    // When ignoreURIID is true, only href and docid can locate the target in retrieveTarget.
    this.targetUriid = ignoreURIID ? null : getAttributeValue("uriid", null, atts);
    this.isNew = true;
    this.isOld = false;

    if (this.xrefType == XREF_TYPE.IMAGE) {
      this.targetHref = getAttributeValue("src", null, atts);
      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
      // Image links have fixed settings: type "image", reverse link on with reverse type "none",
      // and the "default" target fragment.
      this.type = IMAGE;
      this.reverseLink = true;
      this.reverseTitle = null;
      this.reverseType = "none";
      this.targetFragment = "default";
      this.imageAttributes = new ArrayList<String>();
      // Only width, height and alt are kept, stored as "name=value" strings.
      for (int i = 0; i < atts.getLength(); i++) {
        String name = atts.getLocalName(i);
        if ("width".equals(name) || "height".equals(name) || "alt".equals(name)) {
          this.imageAttributes.add(name + "=" + atts.getValue(i));
        }
      }
      this.targetTitle = null;
      this.display = null;
      this.labels = new String[] {};
      this.level = null;
      this.config = null;

    } else {
      String target_fragment = getAttributeValue("frag", null, atts);
      // "default" in any case is stored lower-case. Other fragments are kept as given, and a
      // missing fragment is null.
      if ("default".equalsIgnoreCase(target_fragment)) {
        this.targetFragment = "default";
      } else {
        this.targetFragment = target_fragment;
      }
      this.type = getAttributeValue("type", "none", atts);

      // Read raw rather than through getAttributeValue. Only the exact value "false" turns the
      // reverse link off; a missing or empty value, or "FALSE", leaves it on.
      this.reverseLink = !"false".equals(atts.getValue("reverselink"));
      this.reverseTitle = getAttributeValue("reversetitle", null, atts);
      this.reverseType = getAttributeValue("reversetype", "none", atts);

      this.targetTitle = getAttributeValue("title", null, atts);
      this.display = getAttributeValue("display", "document", atts);
      // Labels are split on commas, and equals compares them in order, so "a,b" and "b,a" differ.
      this.labels = atts.getValue("labels") == null? new String[] {} : Strings.split(atts.getValue("labels"), ',');
      this.level = getAttributeValue("level", null, atts);
      this.targetHref = getAttributeValue("href", null, atts);
      this.config = getAttributeValue("config", null, atts);

      if (this.targetHref != null)
        this.targetHref = this.targetHref.replaceAll("(^\\./)", "");
    }
  }

  /**
   * Constructs a new cross-ref object from the attributes of a reverse cross reference.
   *
   * <p>This creates an XREF_TYPE.REVERSEXREF
   *
   * @param source The source URI of the link
   * @param fragment The fragment of the target
   * @param atts The XSAX attributes
   */
  public XRef(URI source, String fragment, Attributes atts) {
    // The attributes come from a reversexref element, so the roles are swapped. "frag" is the
    // source fragment, "type" and "title" are the reverse settings, and the forward* attributes
    // hold the forward ones.
    this.sourceURI = source;
    this.id = getAttributeValue("id", null, atts);
    this.targetFragment = fragment;
    this.xrefType = XREF_TYPE.REVERSEXREF;
    this.sourceFragment = getAttributeValue("frag", null, atts);
    this.sourceUriTitle = getAttributeValue("urititle", null, atts);
    this.reverseLink = true;
    this.display = getAttributeValue("forwarddisplay", "document", atts);
    this.reverseType = getAttributeValue("type", "none", atts);
    this.reverseTitle = getAttributeValue("title", null, atts);
    this.type = getAttributeValue("forwardtype", "none", atts);
    this.targetTitle= getAttributeValue("forwardtitle", null, atts);
    this.labels = atts.getValue("labels") == null? new String[] {} : Strings.split(atts.getValue("labels"), ',');
    this.level = getAttributeValue("level", null, atts);
    this.config = getAttributeValue("config", null, atts);
    this.isNew = true;
    this.isOld = false;
  }

  /**
   * Copy the provided xref
   *
   * @param xref the xref to copy
   */
  public XRef(XRef xref) {
    // This is a shallow copy: labels, imageAttributes, the xlink and the URIs are shared with the
    // original. The id is not copied, so the copy writes an id only through its xlink.
    this.sourceURI = xref.sourceURI;
    this.sourceFragment = xref.sourceFragment;
    this.sourceUriTitle = xref.sourceUriTitle;
    this.xrefType = xref.xrefType;
    this.targetTitle= xref.targetTitle;
    this.targetFragment = xref.targetFragment;
    this.reverseLink = xref.reverseLink;
    this.display = xref.display;
    this.type = xref.type;
    this.reverseType = xref.reverseType;
    this.reverseTitle = xref.reverseTitle;
    this.labels = xref.labels;
    this.targetDocid = xref.targetDocid;
    this.targetHref = xref.targetHref;
    this.level = xref.level;

    this.targetUriid = xref.targetUriid;
    this.isNew = xref.isNew;
    this.isOld = xref.isOld;

    this.content = xref.content;
    this.targetUri = xref.targetUri;
    this.wasModified = xref.wasModified;
    this.xlink = xref.xlink;
    this.imageAttributes = xref.imageAttributes;
    this.config = xref.config;
    this.warning = xref.warning;
  }

  /**
   * Constructor that creates an Xref from one taken from the database.
   *
   * @param xl the xlink from the database
   */
  public XRef(XLink xl) {
    URI target = null;
    URI source = null;
    String sourceFrag = null;
    String targetFrag = null;
    String thetype = null;
    String title = null;
    String revTitle = null;
    Iterator<LocatorForXLink> lfxs = xl.getLocatorsForXLink();
    boolean reverseXRef = false;
    while (lfxs.hasNext()) {
      LocatorForXLink lfx = lfxs.next();
      // Locators without a role are skipped. A role starting with "xref-source" gives the source;
      // every other role is taken as the target, and the last one seen wins. A source role ending
      // in "-link" turns the reverse link on.
      if (lfx.getRole() == null) {
        continue;
      }
      Locator loc = lfx.getLocator();
      if (lfx.getRole().startsWith("xref-source")) {
        source = loc.getURI();
        sourceFrag = loc.getFragment();
        thetype = lfx.getLabel(); //the source label holds the link type
        revTitle = lfx.getTitle(); //the source title holds the reverse title
        reverseXRef = lfx.getRole().endsWith("-link");
      } else {
        target = loc.getURI();
        targetFrag = loc.getFragment();
        title = lfx.getTitle();
      }
    }

    this.sourceFragment = sourceFrag;
    this.sourceUriTitle = null;
    this.targetUri = target;
    // Empty title and fragment values from the database become null, matching getAttributeValue,
    // which treats empty attributes as missing.
    this.targetTitle = "".equals(title)? null : title;
    this.targetFragment = "".equals(targetFrag)? null : targetFrag;
    //reverselink is in the role of the source
    this.reverseLink = reverseXRef;
    // The display is the content role without its first five characters. A null role, or one of
    // five characters or fewer, gives a null display.
    this.display = xl.getContentRole() == null || xl.getContentRole().length() <= 5 ? null : xl.getContentRole().substring(5);
    this.type = thetype == null ? "none" : thetype;
    // The reverse type is not read from the xlink, so xrefs built from the database always have
    // "none".
    this.reverseType = "none";
    this.isNew = false;
    this.isOld = false;

    this.reverseTitle=revTitle;
    this.labels = Labels.getLabels(xl);

    // Only the source label marks an image; everything else becomes UNKNOWN and is written as an
    // xref element. Image attributes are not restored, so the list starts empty, which lets the
    // output loops run without a null list.
    if ("image".equals(thetype)) {
      this.xrefType = XREF_TYPE.IMAGE;
      this.imageAttributes = new ArrayList<String>();
    } else {
      this.xrefType = XREF_TYPE.UNKNOWN;
    }

    this.content = null;
    this.sourceURI = source;
    this.level = getLevelFromXlink(xl);
    this.config = getConfigFromXlink(xl);
    this.xlink = xl;
  }

  /**
   * Return the value of the named attribute or the specified default value
   * if missing.
   *
   * @param name The attribute name
   * @param def The default value if the attribute is missing
   * @param atts The attributes
   * @return The resulting value for the attribute
   */
  private static String getAttributeValue(String name, String def, Attributes atts) {
    String v = atts.getValue(name);
    // Empty counts as missing, and tabs, CR and LF become spaces, so "a\tb" is returned as "a b".
    return v == null || v.isEmpty()? def : v.replaceAll("[\t\n\r]"," ");
  }

  /**
   * Sets the content of this cross reference that contains the user-defined label.
   *
   * @param cont The label given by the user.
   */
  public void setContent (String cont) {
    this.content = cont;
  }

  /**
   * @return the targetUri
   */
  public URI getTargetURI() {
    return this.targetUri;
  }

  /**
   * @return the targetUriid
   */
  public String getTargetURIId() {
    return this.targetUriid;
  }

  /**
   * @return the sourceUri
   */
  public URI getSourceURI() {
    return this.sourceURI;
  }

  /**
   * Retrieves the target of this xref from the relevant fields in order of
   * preference.
   *
   * @param db the database
   * @param scheme the scheme of the target
   * @param host the host of the target
   * @param port the port of the target
   * @param basePath the base path used to resolve relative paths
   */
  public void retrieveTarget(Database db, String scheme, String host, Integer port, String basePath) {
    // The warning is reset on every call, so it only describes the latest attempt. searched
    // records whether any of href, docid or uriid was present.
    this.warning = null;
    boolean searched = false;
    String hrefFailed = null;
    String docidFailed = null;
    String uriidFailed = null;
    boolean hrefSuccess = false;
    boolean docidSuccess = false;
    boolean uriidSuccess = false;

    // Each strategy runs only while targetUri is still null, so the order is href, then docid,
    // then uriid. A target already set, from the database or setTargetUri, skips every lookup and
    // leaves wasModified as it was.
    if (this.targetUri == null) {
      try {
        searched = retrieveTargetWithHRef(db, scheme, host, port, basePath);
        hrefSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        hrefFailed = ex.getMessage();
        searched = true;
      }
    }

    if (this.targetUri == null) {
      try {
        // The lookup is called before "|| searched" so that it always runs. With the operands
        // swapped, a searched value of true would short-circuit and skip the docid attempt.
        searched = retrieveTargetWithDocID(db, host) || searched;
        docidSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        docidFailed = ex.getMessage();
        searched = true;
      }
    }

    if (this.targetUri == null) {
      try {
        searched = retrieveTargetWithURIID(db) || searched;
        uriidSuccess = this.targetUri != null;
      } catch (FoundationException ex) {
        uriidFailed = ex.getMessage();
        searched = true;
      }
    }

    if (!searched) {
      String pathAtt = this.xrefType == XREF_TYPE.IMAGE? "src" : "href";
      warning = "Failed to retrieve document, one of docid, " + pathAtt + " or uriid must be specified";
      if (this.sourceURI != null)
        warning += " (URIID " + this.sourceURI.getId() + ")";
    } else if (hrefFailed != null || uriidFailed != null || docidFailed != null) {
      // Failure messages are joined with ", " between href and docid and with " and " before
      // uriid. A success from a later strategy is then appended. For example, href and docid
      // failures followed by a found uriid 42 end with "but succeeded using uriid 42".
      warning = "Failed to retrieve " + (this.xrefType == XREF_TYPE.IMAGE? "image" : "document") + " with ";
      boolean comma = false;

      if (hrefFailed != null) {
        warning += hrefFailed;
        comma = true;
      }
      if (docidFailed != null) {
        if (comma) {
          warning += ", ";
        }
        warning += docidFailed;
        comma = true;
      }
      if (uriidFailed != null) {
        if (comma) {
          warning += " and ";
        }
        warning += uriidFailed;
      }
      if (hrefSuccess) {
        warning += " but succeeded using path " + this.targetHref;
      }
      if (docidSuccess) {
        warning += " but succeeded using docid " + this.targetDocid;
      }
      if (uriidSuccess) {
        warning += " but succeeded using uriid " + this.targetUriid;
      }
      if (this.sourceURI != null)
        warning += " (URIID " + this.sourceURI.getId() + ")";
    }
  }

  /**
   * Tries to retrieve the target using docid ONLY.
   *
   * @return true if the target was retrieved using docid
   *
   * @throws FoundationException if the DocId did not match a known document
   */
  private boolean retrieveTargetWithDocID(Database db, String host) throws FoundationException {
    if (this.targetDocid == null)
      return false;
    try {
      this.targetUri = DatabaseQuery.getUriByHostDocumentID(db, host, this.targetDocid);
    } catch (QueryFailedException ex) {
      throw new FoundationException("ID '" + this.targetDocid + "': " +  ex.getMessage(), null);
    }
    if (this.targetUri == null)
      throw new FoundationException("ID '" + this.targetDocid + '\'');

    checkForImage("ID '" + this.targetDocid + '\'');
    // wasModified is true when no uriid was given or when the given uriid differs from the found
    // URI. Example: uriid "12" resolving by docid to URI 15.
    this.wasModified = this.targetUriid == null || !this.targetUriid.equals(String.valueOf(this.targetUri.getId()));
    return true;
  }

  /**
   * Tries to retrieve the target using uriid ONLY.
   *
   * @return true if the target was retrieved using uriid
   *
   * @throws FoundationException if the uriid is specified, but did not match a known document
   */
  public boolean retrieveTargetWithURIID(Database db) throws FoundationException {
    // targetUriid is parsed as a decimal long. Unlike the href and docid lookups, this one leaves
    // wasModified unchanged.
    if (this.targetUriid == null)
      return false;
    try {
      this.targetUri = DatabaseQuery.getURIById(db, Long.parseLong(targetUriid));
    } catch (QueryFailedException | NumberFormatException ex) {
      throw new FoundationException("URIID '" + this.targetUriid + "': " +  ex.getMessage());
    }
    if (this.targetUri == null)
      throw new FoundationException("URIID '" + this.targetUriid + "'");

    checkForImage("URIID '" + this.targetUriid + '\'');
    return true;
  }

  /**
   * Tries to retrieve the target using href ONLY.
   *
   * @return true if the target was retrieved href
   *
   * @throws FoundationException if the href is specified, but did not match a known document
   */
  private boolean retrieveTargetWithHRef(Database db, String scheme, String host, Integer port, String basePath) throws FoundationException {
    if (this.targetHref == null)
      return false;
    String siteprefix = TemplateConstants.get("sitePrefix");
    // A bare "#" links to the source document itself. Any other href starting with '#' is rejected
    // as a relative path.
    if ("#".equals(this.targetHref)) {
      this.targetUri = this.sourceURI;
    } else if (this.targetHref.startsWith("#")) {
      throw new FoundationException("relative path '" + this.targetHref + "'");
    } else if (this.xrefType == XREF_TYPE.IMAGE && this.targetHref.startsWith(siteprefix + "/uri/")) {
      // Only image links take this branch. "/uri/" is 5 characters, so with a site prefix "/ps"
      // the href "/ps/uri/123.png" leaves "123.png", which becomes "123" after cutting at the
      // first dot. A dot at index 0 is not treated as an extension.
      String uriid = this.targetHref.substring(siteprefix.length() + 5);
      if (uriid.indexOf('.') > 0) {
        uriid = uriid.substring(0, uriid.indexOf('.')); //strip off extension if present
      }
      try {
        this.targetUri = DatabaseQuery.getURIById(db, Long.parseLong(uriid));
      } catch (QueryFailedException | NumberFormatException ex) {
        throw new FoundationException("image path '" + this.targetHref + "': " + ex.getMessage());
      }
      if (this.targetUri == null)
        throw new FoundationException("image path '" + this.targetHref + "'", null);
      checkForImage("full path '" + this.targetHref +'\'');
    } else if (this.targetHref.startsWith("/")) {
      try {
        this.targetUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, this.targetHref);
      } catch (QueryFailedException ex) {
        throw new FoundationException("full path '" + this.targetHref + "': " + ex.getMessage());
      }
      if (this.targetUri == null)
        throw new FoundationException("full path '" + this.targetHref + "'", null);
      checkForImage("full path '" + this.targetHref +'\'');
    } else if (this.targetHref.startsWith("http://") || this.targetHref.startsWith("https://")) {
      try {
        this.targetUri = URIRule.getURIByURL(db, RuleUtils.URLEncodeNormalize(this.targetHref));
      } catch (DatabaseException | MalformedURLException e) {
        throw new FoundationException("URL '" + this.targetHref + "': " + e.getMessage());
      }
      if (this.targetUri == null)
        throw new FoundationException("URL '" + this.targetHref + "'");
      checkForImage("URL '" + this.targetHref +'\'');
    } else {
      try {
        this.targetUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port,
            computeURIFullPath(basePath, this.targetHref));
      } catch (DatabaseException | StringIndexOutOfBoundsException ex) {
        throw new FoundationException("relative path '" + this.targetHref + "': " + ex.getMessage());
      }
      if (this.targetUri == null)
        throw new FoundationException("relative path '" + this.targetHref + "'");
      checkForImage("relative path '" + this.targetHref +'\'');
    }
    // Follows the same rule as the docid lookup: the result counts as a change unless it matches
    // the uriid given in the content.
    this.wasModified = ((this.targetUriid == null) || (!this.targetUriid.equals(String.valueOf(this.targetUri.getId()))));
    return true;
  }

  /**
   * Clears targetUri before throwing, so retrieveTarget still sees null and tries the next
   * identifier. An image link whose target is not an image never stays resolved.
   */
  private void checkForImage(String prefix) throws FoundationException {
    if (this.targetUri != null && this.xrefType == XREF_TYPE.IMAGE) {
      if (this.targetUri.getType() == null || !this.targetUri.getType().startsWith("image/")) {
        this.targetUri = null;
        throw new FoundationException(prefix + ": the target is not an image");
      }
    }
  }

  /**
   * @return the warning
   */
  public String getWarning() {
    return this.warning;
  }

  /**
   * @return the sourceFragment
   */
  public String getSourceFragment() {
    return sourceFragment;
  }

 /**
   * Return whether this xref has been modified by retrieveTarget
   * @return true if the document was modified
   */
  public boolean wasModified() {
    return this.wasModified;
  }

  /**
   * Define whether this link should be added to the DB
   * @param add true if the document should be added
   */
  public void setAdd(boolean add) {
    this.isNew = add;
  }

  /**
   * Whether this link should be added to the DB
   * @return true if the document should be added
   */
  public boolean getAdd() {
    return this.isNew;
  }

  /**
   * Define whether this link should be removed from the DB
   * @param del true if the document should be removed
   */
  public void setDel(boolean del) {
    this.isOld = del;
  }

  /**
   * Whether this link should be removed from the DB
   * @return true if the document should be removed
   */
  public boolean getDel() {
    return this.isOld;
  }

  /**
   * @param xl the XLink to set
   */
  public void setXLink(XLink xl) {
    this.xlink = xl;
  }

  /**
   * Sets the URI that this XREF points at
   * @param turi the target URI
   */
  public void setTargetUri(URI turi) {
    this.targetUri = turi;
  }

  /**
   * @return the xlink
   */
  public XLink getXLink() {
    return this.xlink;
  }

  /**
   * Return the forward type of the XRef
   * @return the type
   */
  public String getType() {
    return this.type;
  }

  /**
   * Return whether this xref is an image
   * @return true if this link is an image
   */
  public boolean isImage() {
    return this.xrefType == XREF_TYPE.IMAGE;
  }

  /**
   * Return whether this xref is an alternative
   * @return true if this link is an alternative format
   */
  public boolean isAlternate() { return "alternate".equals(type); }

  /**
   * Return the type of the reverse link
   * @return the reverse type
   */
  public String getReverseType() {
    return this.reverseType;
  }

  /**
   * @return the display
   */
  public String getDisplay() {
    return this.display;
  }

  /**
   * @return the reverseLink
   */
  public boolean getReverseLink() {
    return this.reverseLink;
  }

  /**
   * @return the reverseTitle
   */
  public String getReverseTitle() {
    return this.reverseTitle;
  }

  /**
   * @return the level
   */
  public String getLevel() {
    return this.level;
  }

  /**
   * @return the config
   */
  public String getConfig() {
    return this.config;
  }

  /**
   * @return the fragment
   */
  public String getTargetFragment() {
    return this.targetFragment;
  }

  /**
   * @return the title
   */
  public String getTitle() {
    return this.targetTitle;
  }

  /**
   * @param title the title to set
   * an empty string is the same as setting null
   */
  public void setTitle(String title) {
    this.targetTitle = "".equals(title)? null : title;
  }

  /**
   * @return the uriid
   */
  public Long getUriid() {
    // Comes from the resolved target, not from the uriid attribute, so it is null until
    // retrieveTarget or setTargetUri sets a target.
    return this.targetUri == null? null : this.targetUri.getId();
  }

  /**
   * @return the labels
   */
  public String[] getLabels() {
    return this.labels;
  }

  @Override
  public boolean equals(Object x) {
    // Neither the id nor the delete flag is compared. Each nullable field matches only another
    // null or an equal value. The uriid comes from the resolved target, so two unresolved xrefs
    // can still be equal.
    if (!(x instanceof XRef))
      return false;
    XRef xr = (XRef)x;
    //ID is not used in comparisons

    if (xr.getTargetFragment() != null && this.targetFragment != null) {
      if (!xr.getTargetFragment().equals(this.targetFragment))
        return false;
    } else if (xr.getTargetFragment() != null || this.targetFragment != null) {
      return false;
    }

    if (xr.getDisplay() != null && this.display != null) {
      if (!xr.getDisplay().equals(this.display))
        return false;
    } else if (xr.getDisplay() != null || this.display != null) {
      return false;
    }

    if (xr.getUriid() != null && getUriid() != null) {
      if (!xr.getUriid().equals(getUriid()))
        return false;
    } else if (xr.getUriid() != null || getUriid() != null) {
      //xref with null uriid is not equal to an xref with a uriid
      return false;
    }

    // With display "document" the link text comes from the target document, so manual titles are
    // not compared.
    if (!"document".equals(this.display)) {
      //titles are only compared when the document title is not used for display
      if (xr.getTitle() != null && this.targetTitle != null) {
        if (!xr.getTitle().equals(this.targetTitle))
          return false;
      } else if (xr.getTitle() != null || this.targetTitle != null) {
        return false;
      }
    }

    if (xr.getReverseTitle() != null && this.reverseTitle != null) {
      if (!xr.getReverseTitle().equals(this.reverseTitle))
        return false;
    } else if (xr.getReverseTitle() != null || this.reverseTitle != null) {
      return false;
    }

    // Types match ignoring case. In addition, "Include" and "Replace" match "embed" or "none", and
    // "Transclude" and "Embed" match "none", in either direction. These extra checks are
    // case-sensitive, so "include" does not match "embed".
    if (xr.getType() != null && this.type != null) {
      if (!xr.getType().equalsIgnoreCase(this.type)) {
        //take Include, Replace, Transclude and Embed into account
        if (!("Include".equals(this.type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType())))
          && !("Include".equals(xr.getType()) && ("embed".equals(this.type) || "none".equals(this.type)))
          && !("Replace".equals(this.type) && ("embed".equals(xr.getType()) || "none".equals(xr.getType())))
          && !("Replace".equals(xr.getType()) && ("embed".equals(this.type) || "none".equals(this.type)))
          && !(("Transclude".equals(this.type) || "Embed".equals(this.type)) && "none".equals(xr.getType()))
          && !(("Transclude".equals(xr.getType()) || "Embed".equals(xr.getType())) && "none".equals(this.type)))
        {
          return false;
        }
      }
    } else if (xr.getType() != null || this.type != null) {
      return false; //one of the types was null
    }

    if (xr.getReverseType() != null && this.reverseType != null) {
      if (!xr.getReverseType().equalsIgnoreCase(this.reverseType)) {
        return false;
      }
    } else if (xr.getReverseType() != null || this.reverseType != null) {
      return false;
    }

    if (xr.getLabels() != null && this.labels != null) {
      if (!Arrays.equals(xr.getLabels(), this.labels))
        return false;
    } else if (xr.getLabels() != null || this.labels != null) {
      return false;
    }

    if (xr.getLevel() != null && this.level != null) {
      if (!this.level.equals(xr.getLevel()))
        return false;
    } else if (xr.getLevel() != null || this.level != null) {
      return false; //one of the levels was null, one not
    }

    if (xr.config != null && this.config != null) {
      if (!xr.config.equals(this.config))
        return false;
    } else if (xr.config != null || this.config != null) {
      return false; //one of the configs was null, one not
    }

    if (this.reverseLink != xr.getReverseLink()) {
      return false;
    }

    //compare add ind
    return xr.getAdd() == this.isNew;
  }

  /**
   * Each non-null field adds its hash times a distinct prime, and reverseLink adds 5. The reverse
   * type is hashed lower-case, a non-null type adds only 3, and the title is left out for display
   * "document". The uriid and the add flag are left out.
   */
  @Override public int hashCode() {
    return (display != null ? (display.hashCode() * 11) : 0) +
        (targetFragment != null ? (targetFragment.hashCode() * 13) : 0) +
        (targetTitle != null && !"document".equals(display) ? (targetTitle.hashCode() * 7) : 0) +
        (reverseLink ? 5 : 0) +
        (reverseType != null ? (reverseType.toLowerCase(Locale.ROOT).hashCode() * 29) : 0) +
        (type != null ? 3 : 0) +
        (level != null ? (level.hashCode() * 17) : 0) +
        (reverseTitle != null ? (reverseTitle.hashCode() * 23) : 0) +
        (config != null ? config.hashCode() * 31 : 0)
        //labels are not counted in the hashcode
        ;
  }

  @Override
  public String toString() {
    return this.xrefType + " xref with target_title = " + this.targetTitle + " target_uriid = " +
        this.targetUriid + " target_loc_frag = " + targetFragment + " target_docid = " +
        this.targetDocid + " target_href = " + this.targetHref + " target_reverselink = " +
        this.reverseLink + " reverse_title = " + this.reverseTitle + " target_display = " +
        this.display + " target_type = " + this.type  + " level = " + this.level +
        " labels = " + Arrays.toString(this.labels) + " labels.length = " + this.labels.length +
        " reverse_target_type = " +
        this.reverseType + " target_add = " + this.isNew + " target_del = " + this.isOld;
  }

  /**
   * Generates the PSML representation of the reverse cross reference.
   *
   * @param xml the XML writer
   * @throws IOException
   */
  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    reverseXRefToPSML(xml, null, null, true);
  }

  /**
   * Generates the PSML representation of the reverse cross reference.
   *
   * @param xml the XML writer
   * @param db the database used to look up the source document title and labels (may be null)
   * @param contextGroupID the group used to look up the source document title and labels (may be null)
   * @param close whether to close the element
   * @throws IOException
   */
  public void reverseXRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close) throws IOException {
    // With the reverse link off nothing is written, not even the opening element, even when close
    // is false, so callers must not close an element in that case.
    if (!this.reverseLink)
      return;
    xml.openElement(XREF_TYPE.REVERSEXREF.toPSMLElement());
    if (this.sourceURI != null) {
      xml.attribute("uriid", String.valueOf(this.sourceURI.getId()));
      xml.attribute("href", this.sourceURI.getPath());
      xml.attribute("frag", this.sourceFragment);
      //try to get the title from the group.  If a group title is set, use that, otherwise use the display title
      String docTitle = this.sourceUriTitle;
      String docLabels = null;
      if (db != null && contextGroupID != null) {
        try {
          GroupForURI gfu = DatabaseQuery.getGroupForURI(db, contextGroupID, this.sourceURI.getId());
          if (gfu != null) {
            if (gfu.getTitle() != null)
              docTitle = gfu.getTitle();
            docLabels = gfu.getLabels();
          }
        } catch (QueryFailedException ex) {
          // A failed query falls back to the URI's own display title and labels.
          docTitle = null;
        }
        if (docTitle == null)
          docTitle = this.sourceURI.getDisplayTitle();
        if (docLabels == null)
          docLabels = this.sourceURI.getLabels();
      }
      xml.attribute("urititle", docTitle);
      if (docLabels != null)
        xml.attribute("urilabels", docLabels);
      if (this.sourceURI.getDocID() != null)
        xml.attribute("docid", this.sourceURI.getDocID());
      if (this.sourceURI.getType() != null)
        xml.attribute("mediatype", this.sourceURI.getType());
      String doctype = URIRule.getStyleConfig(this.sourceURI);
      if (doctype != null && !doctype.isEmpty())
        xml.attribute("documenttype", doctype);
    }
    // The database link id takes precedence over an id read from the content.
    if (this.xlink != null) {
      xml.attribute("id", String.valueOf(this.xlink.getId()));
    }
    else if ( this.id != null) {
      xml.attribute("id", this.id);
    }
    xml.attribute("title", this.reverseTitle);
    xml.attribute("type", normaliseTypeForPSML(this.reverseType));
    xml.attribute("forwardtype", normaliseTypeForPSML(this.type));
    if (!Strings.isEmpty(this.targetTitle))
      xml.attribute("forwardtitle", this.targetTitle);
    if (this.display != null)
      xml.attribute("forwarddisplay", this.display);
    xml.attribute("forwardfrag", this.targetFragment);
    if (this.level != null)
      xml.attribute("level", this.level);
    if (this.labels != null && this.labels.length > 0) {
      xml.attribute("labels", Strings.join(this.labels, ','));
    }
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Normalises the type for PSML: known types are lower-cased, other types become "embed".
   *
   * @param type string describing this xref
   * @return basic type string
   */
  private static String normaliseTypeForPSML(String type) {
    // For example, "Transclude" gives "transclude", "Include" gives "embed", and null or empty
    // gives "none".
    if (type == null || type.isEmpty()) {
      return "none";
    }
    String newtype = type.toLowerCase();
    if ("none".equals(newtype)
     || "image".equals(newtype)
     || "embed".equals(newtype)
     || "transclude".equals(newtype)
     || "alternate".equals(newtype)
     || "math".equals(newtype)){
      return newtype;
    } else {
      return "embed";
    }
  }

  /**
   * Generates the PSML representation of this cross reference using an <xref> element.
   *
   * @param xml the XML writer
   * @throws IOException
   */
  public void xRefToPSML(XMLWriter xml) throws IOException {
    // Always uses an xref element, even for images and block xrefs.
    xRefToPSML(xml, null, null, true);
  }

  /**
   * Generates the PSML representation of this cross reference using an <xref> element.
   *
   * @param xml the XML writer
   * @param db the database (may be null)
   * @param contextGroupID the group used to look up the target document title and labels (may be null)
   * @param close whether to write the text and close the element
   * @throws IOException
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close) throws IOException {
    xRefToPSML(xml, db, contextGroupID, close, false, true);
  }

  /**
   * Generates the PSML representation of this cross reference using the element for its type.
   *
   * @param xml the XML writer
   * @param db the database (may be null)
   * @param contextGroupID the group used to look up the target document title and labels (may be null)
   * @param close whether to write the text and close the element
   * @param dbformat whether to use the minimal format stored in the database
   * @throws IOException
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close, boolean dbformat) throws IOException {
    // Uses the element for the xref's own type, such as blockxref or image.
    xRefToPSML(xml, db, contextGroupID, close, dbformat, false);
  }

  /**
   * Generates the PSML representation of this cross reference.
   *
   * @param xml the XML writer
   * @param db the database (may be null)
   * @param contextGroupID the group used to look up the target document title and labels (may be null)
   * @param close whether to write the text and close the element
   * @param dbformat       Whether to use the format already imported into the database
   *                       (ie minimal info for cross refs stored in the database)
   * @param xrefElement whether to use <xref> rather than <blockxref> tags etc.
   * @throws IOException
   */
  public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID, boolean close, boolean dbformat, boolean xrefElement) throws IOException {
    xml.openElement(xrefElement ? "xref" : this.xrefType.toPSMLElement());

    // The image form is used only when the image element itself is written. An image forced into
    // an xref element goes through the link branch and drops its image attributes.
    if (this.xrefType == XREF_TYPE.IMAGE && !xrefElement) {
      if (this.targetUri != null) {
        xml.attribute("src", this.targetUri.getPath());
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (this.targetUri.getDocID() != null)
          xml.attribute("docid", this.targetUri.getDocID());
      } else {
        // In the database format nothing marks an unresolved target; only the stored src or docid
        // is written.
        if (!dbformat) {
          xml.attribute("unresolved", "true");
        }
        if (this.targetHref != null)
          xml.attribute("src", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
      // Each entry is "name=value" from the constructor. Splitting at the first '=' keeps any '='
      // that appears in the value.
      for (String att : imageAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else {
      // The database format leaves out the id and reversefrag. Outside it, a link with no id is
      // marked unresolved.
      if (!dbformat) {
        if (this.xlink != null) {
          xml.attribute("id", String.valueOf(this.xlink.getId()));
        } else if (this.id != null) {
          xml.attribute("id", this.id);
        } else
          xml.attribute("unresolved", "true");
      }

      if (this.targetTitle != null)
        xml.attribute("title", this.targetTitle);
      xml.attribute("frag", this.targetFragment);
      if (!dbformat && this.sourceFragment != null) {
        xml.attribute("reversefrag", this.sourceFragment);
      }
      if (this.reverseLink) {
        xml.attribute("reversetitle", this.reverseTitle);
        xml.attribute("reverselink", "true");
        if (this.reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(this.reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", this.display);
      if (this.level != null)
        xml.attribute("level", this.level);
      if (this.config != null)
        xml.attribute("config", this.config);
      if (this.type != null)
        xml.attribute("type", normaliseTypeForPSML(this.type));
      if (this.labels != null && this.labels.length > 0) {
        xml.attribute("labels", Strings.join(this.labels, ','));
      }

      String docTitle = null;
      if (this.targetUri != null) {
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (URIs.isExternal(this.targetUri)) {
          xml.attribute("external", "true");
          xml.attribute("href", URIs.getURIString(this.targetUri));
        } else {
          xml.attribute("href", this.targetUri.getPath());
        }
        if (this.targetUri.getDocID() != null)
          xml.attribute("docid", this.targetUri.getDocID());

        //for external targets, try to get the title from the group, otherwise use the display title
        String docLabels = null;
        // Only external targets look up a group title. Internal targets always use the URI display
        // title and labels.
        if (db != null && contextGroupID != null && URIs.isExternal(this.targetUri)) {
          try {
            GroupForURI gfu = DatabaseQuery.getGroupForURI(db, contextGroupID, this.targetUri.getId());
            if (gfu != null) {
              docTitle = gfu.getTitle();
              docLabels = gfu.getLabels();
            }
          } catch (QueryFailedException ex) {
            docTitle = null;
          }
        }
        if (docTitle == null)
          docTitle = this.targetUri.getDisplayTitle();
        if (docLabels == null)
          docLabels = this.targetUri.getLabels();
        if (!dbformat) {
          xml.attribute("urititle", docTitle);
          if (docLabels != null)
            xml.attribute("urilabels", docLabels);
          String uritype = this.targetUri.getType();
          if (uritype != null && !uritype.isEmpty())
            xml.attribute("mediatype", uritype);
          String doctype = URIRule.getStyleConfig(this.targetUri);
          if (doctype != null && !doctype.isEmpty())
            xml.attribute("documenttype", doctype);
        }
      } else {
        if (this.targetHref != null)
          xml.attribute("href", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }

      if (close) {
        //write the link text according to the display
        if (this.display != null && this.display.startsWith("document") && this.targetUri != null) {
          if ("document+manual".equals(this.display) && this.targetTitle != null) {
            xml.writeText(docTitle+": "+this.targetTitle);
          } else if ("document+fragment".equals(this.display)) {
            xml.writeText(docTitle+": "+this.targetFragment);
          } else {
            xml.writeText(docTitle);
          }
        } else if ("manual".equals(this.display) && this.targetTitle != null) {
          xml.writeText(this.targetTitle);
        } else if ("template".equals(this.display) && this.targetTitle != null) {
          xml.writeText(templateTitle());
        } else if (this.content != null && !this.content.isEmpty()) {
          xml.writeText(this.content);
        } else {
          xml.writeText("untitled");
        }
      }
    }
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Basic implementation of template title for editor-view only.
   * Doesn't support most special template tokens.
   *
   * @return the template title for editor-view, never null
   */
  private String templateTitle() {
    if (this.targetTitle == null) {
      return this.content == null ? "untitled" : this.content;
    }
    // quoteReplacement keeps any '$' and '\' in the values literal. {fragment} is replaced even
    // without a target. Without a target the other tokens stay as written; with one, {prefix},
    // {heading} and {parentnumber} become "x". Example: "{document} ({fragment})" with document
    // "Guide" and fragment "2" gives "Guide (2)".
    String title = this.targetTitle.replaceAll("\\{fragment}", Matcher.quoteReplacement(this.targetFragment == null ? "" : this.targetFragment));
    if (this.targetUri == null)
      return title;
    return title
        .replaceAll("\\{document}", Matcher.quoteReplacement(this.targetUri.getDisplayTitle()))
        .replaceAll("\\{filename}", Matcher.quoteReplacement(URIRule.getFilenameAsString(this.targetUri.getDecodedPath())))
        .replaceAll("\\{docid}", Matcher.quoteReplacement(this.targetUri.getDocID()==null?"":this.targetUri.getDocID()))
        .replaceAll("\\{(prefix|heading|parentnumber)}", "x");
  }

  /**
   * Generates the PSML representation of this cross reference used for comparison.
   *
   * @param xml the XML writer
   * @throws IOException
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {
    // This form leaves out the id, reversefrag and the titles and labels looked up from the
    // database. When the target is unresolved it writes the uriid given in the content, so only
    // the link settings are compared.
    xml.openElement(this.xrefType.toPSMLElement());

    if (this.xrefType == XREF_TYPE.IMAGE) {
      if (this.targetUri != null) {
        xml.attribute("src", this.targetUri.getPath());
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (this.targetUri.getDocID() != null)
          xml.attribute("docid", this.targetUri.getDocID());
      } else {
        if (this.targetHref != null)
          xml.attribute("src", this.targetHref);
        if (this.targetUriid != null)
          xml.attribute("uriid", this.targetUriid);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
      // Entries are split at the first '=' here too, as in xRefToPSML.
      for (String att : imageAttributes) {
        String name = att.substring(0, att.indexOf('='));
        String value = att.substring(1 + att.indexOf('='));
        xml.attribute(name, value);
      }
    } else {

      xml.attribute("title", this.targetTitle);
      xml.attribute("frag", this.targetFragment);
      if (this.reverseLink) {
        xml.attribute("reverselink", "true");
        xml.attribute("reversetitle", this.reverseTitle);
        if (this.reverseType != null)
          xml.attribute("reversetype", normaliseTypeForPSML(this.reverseType));
      } else {
        xml.attribute("reverselink", "false");
      }
      xml.attribute("display", this.display);
      if (this.type != null)
        xml.attribute("type", normaliseTypeForPSML(this.type));
      if (this.level != null)
        xml.attribute("level", this.level);
      if (this.config != null)
        xml.attribute("config", this.config);
      if (this.labels != null && this.labels.length > 0) {
        xml.attribute("labels", Strings.join(this.labels, ','));
      }
      if (this.targetUri != null) {
        xml.attribute("uriid", String.valueOf(this.targetUri.getId()));
        if (URIs.isExternal(this.targetUri)) {
          xml.attribute("href", URIs.getURIString(this.targetUri));
        } else {
          xml.attribute("href", this.targetUri.getPath());
        }
        if (this.targetUri.getDocID() != null)
          xml.attribute("docid", this.targetUri.getDocID());
      } else {
        if (this.targetUriid != null)
          xml.attribute("uriid", this.targetUriid);
        if (this.targetHref != null)
          xml.attribute("href", this.targetHref);
        if (this.targetDocid != null)
          xml.attribute("docid", this.targetDocid);
      }
    }
    xml.closeElement();
  }

//** static methods ***************/
  /**
   * Computes the full path for a given URI's file, given
   * the hRef of this child link
   *
   * @param basePath the full path of the document where the child link is found
   * @param hRef the href of the child link
   *
   * @return the full path of the target of the child link.
   */
  private static String computeURIFullPath(String basePath, String hRef) {
    // Joins the base and href, then removes each "/../" together with the segment before it.
    // Example: "/docs/a" and "../b/c.psml" give "/docs/a/../b/c.psml", then "/docs/b/c.psml". Each
    // ".." needs a preceding segment in the joined path. "./" segments are left as they are; only
    // a leading one is stripped from the href by the constructor.
    String fullpath = basePath + "/" + hRef;
    int doubledot = fullpath.indexOf("/../");
    while (doubledot != -1) {
      int previousSlash = fullpath.substring(0, doubledot).lastIndexOf('/');
      fullpath = fullpath.substring(0, previousSlash) + fullpath.substring(doubledot + 3);
      doubledot = fullpath.indexOf("/../");
    }
    return fullpath;
  }

  /**
   * Extracts the level= string from the xlink to which this
   * xref corresponds / is intended to correspond. May return null.
   *
   * @param xl the xlink to parse to extract a level= value, else return null
   *
   * @return the level capable of being understood by a template, or null if it wasn't specific.
   */
  public static String getLevelFromXlink(XLink xl) {
    // A null properties string, or one without a '|'-terminated "level=" entry, gives null.
    if (xl.getProperties() != null) {
      Matcher matcher = LEVEL_MATCHER.matcher(xl.getProperties());
      if (matcher.find()) {
        return matcher.group(2);
      }
    }
    return null;
  }

  /**
   * Extracts the config= string from the xlink to which this
   * xref corresponds / is intended to correspond. May return null.
   *
   * @param xl the xlink to parse to extract a config= value, else return null
   *
   * @return the config, or null if it wasn't specific.
   */
  public static String getConfigFromXlink(XLink xl) {
    if (xl.getProperties() != null) {
      Matcher matcher = CONFIG_MATCHER.matcher(xl.getProperties());
      if (matcher.find()) {
        return matcher.group(2);
      }
    }
    return null;
  }
}
