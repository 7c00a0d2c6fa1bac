/*
 * Writes a stored document as PSML through an XMLWriter, building the document element, document
 * info, the URI record, fragment content, locators, notes and versions from database records.
 * Every database lookup is limited to a point in time: a chosen release's date, the URI's creation
 * date for the original, or no limit for the current state. The last edit of each fragment,
 * outgoing XRefs and reverse XRefs are each loaded once per builder and cached, so one instance
 * serves one URI, group and version setting. Configure it with setVersion, setOriginalVersion or
 * setDraftMemberId before any output call, because those settings are read when the caches are
 * first filled. PSML fragment content passes through a SAX handler that copies elements as they
 * are and rewrites xref, blockxref and image elements using the XRefs loaded for that fragment.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes it easier to write the content of a PSML document back to the client.
 * 
 * <p>XRefs in the content are resolved against the XRefs loaded from the database, and reverse XRefs
 * can be output for the document and for each fragment.
 * 
 * <p>The class can be used to create the whole document, or only parts of it:
 * <ul>
 *   <li>documentInfo() will output the document info with the URI, versions and reverse XRefs</li>
 *   <li>uri() / metadata() / fragment() / locator() can be used to do fragment specific output.</li>
 * </ul>
 */
@SuppressWarnings("javadoc")
public final class PSMLContentBuilder {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentBuilder.class);

  private static final String LABELS_ELEMENT = "labels";

  private static final String SCHEMA_VERSION_ATTRIBUTE = "schemaversion";
  /**
   * Written as the schemaversion attribute of the document element.
   */
  private static final String SCHEMA_VERSION_VALUE = "0.12";
  
  private static final String TYPE_ATTRIBUTE = "type";

  private static final String ID_ATTRIBUTE = "id";

  private static final String LEVEL_ATTRIBUTE = "level";

  private static final String VERSION_ELEMENT = "version";

  private final URI uri;
  private final Group group;
  private final Database database;
  /**
   * Passed to the last-edit query together with the include-drafts flag; null leaves it unset in
   * that query.
   */
  private Long draftMemberId = null;
  /**
   * When set, output is limited to this release: its date bounds every query and its title becomes
   * the version attribute.
   */
  private XLink version = null;
  /**
   * Has effect only while version is null; the URI creation date then bounds every query and the
   * version attribute is "original".
   */
  private boolean originalVersion = false;
  /**
   * Filled on first use with the reverse XRefs of every fragment and reused by documentInfo and
   * locator.
   */
  private ReverseXRefs loadedReverseXRefs = null;
  /**
   * Maps each fragment name to the ids of its outgoing XRef XLinks; filled once, on the first
   * resolveXRefs call.
   */
  private Map<String, Collection<Long>> loadedOutgoingXRefs = null;
  /**
   * Keyed by fragment name plus "-true" or "-false" for the include-drafts flag; each value holds
   * the last edit found, or null when none was found.
   */
  private Map<String, LoadedXLink> fragmentsInTheDB = new HashMap<>();

  /**
   * Stores the references only; no query runs until an output method is called.
   */
  public PSMLContentBuilder(URI u, Group grp, Database db) {
    this.uri = u;
    this.group = grp;
    this.database = db;
  }
  
  /**
   * Must be called before any output, as the caches already filled keep the earlier date limit.
   */
  public void setVersion(XLink release) {
    this.version = release;
  }

  /**
   * Ignored by every date choice while a version is set, since each of them checks version first.
   */
  void setOriginalVersion() {
    this.originalVersion = true;
  }
  
  void setDraftMemberId(Long id) {
    this.draftMemberId = id;
  }

  /**
   * Returns the ids of XLinks that point at the given fragment; null or empty means there are
   * none.
   */
  private Collection<Long> getReverseXRefs(String fragment) throws QueryFailedException {
    // get the reverse XRefs for a fragment from the database
    if (this.loadedReverseXRefs == null) {
      final Date limitDate;
      // Same date rule as getOutgoingXRefs and loadLastEditFragmentFromDB, so all three queries
      // see the document at one point in time.
      if (this.version != null) {
        limitDate = this.version.getDate();
      } else if (this.originalVersion) {
        limitDate = this.uri.getDateCreated();
      } else {
        limitDate = null;
      }
      // The same date is used for both date arguments; the maximum passed is the maxReverseXRefs
      // setting plus one, so 1001 with the default of 1000, and documentInfo later reads
      // isLimitReached from this result.
      this.loadedReverseXRefs = DatabaseQuery.getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, 
         limitDate, limitDate, 1,
         GlobalSettings.get("maxReverseXRefs", 1000) + 1
      );
    }
    // A single query covers all fragments; later calls for other fragments only read the cached
    // result.
    return this.loadedReverseXRefs.getReverseXRefs(fragment);
  }

  /**
   * Returns null for a fragment with no outgoing XRefs, and resolveXRefs then matches nothing.
   */
  private Collection<Long> getOutgoingXRefs(String fragment) throws QueryFailedException {
    // get the outgoing XRefs for a fragment from the database
    if (this.loadedOutgoingXRefs == null) {
      final Date limitDate;
      if (this.version != null) {
        limitDate = this.version.getDate();
      } else if (this.originalVersion) {
        limitDate = this.uri.getDateCreated();
      } else {
        limitDate = null;
      }
      this.loadedOutgoingXRefs = DatabaseQuery.getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, 
         limitDate, limitDate);
    }
    // Looks up the fragment in the cached map, so each fragment costs no further query.
    return this.loadedOutgoingXRefs.get(fragment);
  }

  /**
   * Opens the document element and writes only its attributes; the element is left open for the
   * caller to add children and close.
   */
  public void document(Attributes attributes, XMLWriter output) throws IOException {
    // generate the document element for PSML
    output.openElement("document");
    output.attribute(ID_ATTRIBUTE, String.valueOf(this.uri.getId()));
    output.attribute(SCHEMA_VERSION_ATTRIBUTE, SCHEMA_VERSION_VALUE);
    String type = URIRule.getStyleConfig(this.uri);
    if (type != null) {
      output.attribute(TYPE_ATTRIBUTE, type);
    }
    // Starts from the last modified date, or the creation date when none is recorded; the two
    // cases below replace it.
    Date date = uri.getLastModified() != null ? uri.getLastModified() : uri.getDateCreated();
    // Original takes priority over a version here, which is the reverse of the order used by the
    // queries.
    if (this.originalVersion) {
      date = this.uri.getDateCreated();
    } else if (this.version != null) {
      date = this.version.getDate();
    }
    if (date != null) {
      output.attribute("date", ISO8601.format(date.getTime(), ISO8601.DATETIME));
    }
    // work out status at this time
    if (!this.originalVersion) {
      try {
        List<XLink> workflows = URIRule.getWorkflowsForURI(database, uri, group.getName());
        // Walks the workflows from the end of the list; with a version set, those with a larger id
        // are skipped. With workflows 10, 20 and 30 and version 25, 30 is skipped and the status
        // of 20 is written.
        for (ListIterator<XLink> workflowi = workflows.listIterator(workflows.size()); workflowi.hasPrevious();) {
          XLink workflow = workflowi.previous();
          // With no version every workflow qualifies, so the last one in the list gives the
          // status.
          if (version != null && workflow.getId() > version.getId())
            continue;
          output.attribute("status", workflow.getStatus());
          break;
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load status", ex);
      }
    }
    if (this.version != null) {
      output.attribute(VERSION_ELEMENT, version.getContentTitle());
    } else if (this.originalVersion) {
      output.attribute(VERSION_ELEMENT, "original");
    } else {
      output.attribute(VERSION_ELEMENT, "current");
    }
    // Caller attributes are copied except names this method writes itself, so none of them can be
    // written twice or overridden.
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        String name = attributes.getLocalName(i);
        if (!ID_ATTRIBUTE.equals(name) && !SCHEMA_VERSION_ATTRIBUTE.equals(name) && !VERSION_ELEMENT.equals(name) && !TYPE_ATTRIBUTE.equals(name)
            && !LEVEL_ATTRIBUTE.equals(name) && !"status".equals(name) && !"date".equals(name))
          output.attribute(name, attributes.getValue(i));
      }
      // Level is "portable" whenever attributes are passed, even an empty set, and "metadata" only
      // for null.
      output.attribute(LEVEL_ATTRIBUTE, "portable");
    } else {
      output.attribute(LEVEL_ATTRIBUTE, "metadata");
    }
  }
  
  /**
   * Writes one fragment, taking the last non-draft edit from the database first and otherwise the
   * loader's content, with a draft as the final fallback when includeDraft is set.
   */
  public void fragment(String fragment, FragmentDetailsLoader loader, boolean resolveXRefs, boolean includeDraft, XMLWriter output) throws IOException {
    XLink lastedit = loadLastEditFragmentFromDB(fragment, false);
    // No edit in the database: the loader supplies the content, and a draft is tried only when the
    // loader has none.
    if (lastedit == null) {
      String content = loader.getFragmentContent(fragment);
      // The default fragment never takes labels from the loader.
      String labels = "default".equalsIgnoreCase(fragment) ? null : loader.getLabels(fragment);
      if (content != null && resolveXRefs) {
        resolveXRefs(fragment, content, labels, output);
      } else if (content != null) {
        output.writeXML(content);
      } else if (includeDraft) {
        // tryDraft
        draft(fragment, resolveXRefs, output);
      }
      return;
    }
    // A hidden last edit writes nothing at all for the fragment, not even an empty element.
    if ("Documentation-Hidden".equals(lastedit.getContentRole()))
      return;
    Iterator<Content> contents = lastedit.getContents();
    // Only the first content of the edit is used; an edit with no content writes nothing.
    if (contents.hasNext()) {
      Content c = contents.next();
      String mediatype = c.getType();
      String labels = Strings.join(Labels.getLabels(lastedit), ',');
      // PSML content is written as markup; any other media type is wrapped in a media-fragment
      // element with its type, labels and media type.
      if ("application/vnd.obvavik.psml+xml".equals(mediatype)) {
        // content is PSML
        if (resolveXRefs) {
          resolveXRefs(fragment, c.getData(), labels, output);
        } else {
          output.writeXML(c.getData());
        }
      } else {                
        // other media type
        output.openElement("media-fragment");
        output.attribute(ID_ATTRIBUTE, fragment);
        String type = PSMLContentUtils.getFragmentType(lastedit);
        if (type != null) {
          output.attribute("type", type);
        }
        if (labels != null && !labels.isEmpty()) {
          output.attribute("labels", labels);
        }
        if (mediatype != null) {
          output.attribute("mediatype", mediatype);
          // XML media types are inserted as markup and any other type as text; when the media type
          // is null the data is also written as text.
          if (RuleUtils.isXMLMediaType(mediatype))
            output.writeXML(c.getData());
          else
            output.writeText(c.getData());
        } else
          output.writeText(c.getData());
        
        output.closeElement();
      }
    }
  }

  /**
   * Writes the last draft of a fragment, with no status check in the query and its result cached
   * under the "-true" key.
   */
  private void draft(String fragment, boolean resolveXRefs, XMLWriter output) throws IOException {
    // generate the document element for PSML draft fragment
    XLink lastdraft = loadLastEditFragmentFromDB(fragment, true);
    if (lastdraft == null)
      return;
    // Only an edit in Documentation-Draft status is written, so a non-draft edit returned by the
    // query writes nothing here.
    if ("Documentation-Draft".equals(lastdraft.getStatus())) {
      Iterator<Content> contents = lastdraft.getContents();
      if (contents.hasNext()) {
        Content c = contents.next();
        String mediatype = c.getType();
        String labels = Strings.join(Labels.getLabels(lastdraft), ',');
        if ("application/vnd.obvavik.psml+xml".equals(mediatype)) {
          // content is PSML
          Matcher m = PSMLContentUtils.FRAGMENT_PATTERN.matcher(c.getData());
          // When the pattern finds no match, nothing is written for the draft.
          if (m.find()) {
            // Group 1 is written, and a closing tag named by group 2 is appended unless group 3
            // ends with "/"; with group 2 "fragment" and group 3 "", "</fragment>" is appended.
            String endTag = !m.group(3).endsWith("/") ? "</" + m.group(2) + '>' : "";
            if (resolveXRefs) {
              resolveXRefs(fragment, m.group(1) + endTag, labels, output);
            } else {
              output.writeXML(m.group(1) + endTag);
            }
          }
        } else {                
          // other media type
          output.openElement("media-fragment");
          // Unlike fragment, a draft media fragment gets only its attributes: no labels and no
          // content.
          output.attribute(ID_ATTRIBUTE, fragment);
          String type = PSMLContentUtils.getFragmentType(lastdraft);
          if (type != null) {
            output.attribute("type", type);
          }
          if (mediatype != null) {
            output.attribute("mediatype", mediatype);
          }
          output.closeElement();
        }
      }
    }
  }

  /**
   * Streams PSML content to the output while replacing its XRef elements with versions resolved
   * against the database.
   */
  private void resolveXRefs(String fragment, String xmlContent, String labels, XMLWriter output) throws IOException {
    // Null or empty content writes nothing and runs no query.
    if (xmlContent == null || xmlContent.isEmpty())
      return;
    // parse xml content and resolve and create xrefs...
    try {
      List<XRef> xrefs = new ArrayList<XRef>();
      // Each stored XLink id becomes an XRef the parser can match by equality; an id rejected by
      // the XRef constructor is logged and skipped.
      Collection<Long> xlids = getOutgoingXRefs(fragment);
      if (xlids != null) {
        for (Long xlid: xlids) {
          try {
            xrefs.add(new XRef(DatabaseQuery.getXLinkById(this.database, xlid)));
          } catch(IllegalArgumentException ex) {
            LOGGER.error("Found invalid XRef XLink {}: {}", xlid, ex.getMessage());
          }
        }
      }
      // The handler writes straight to output, so content already written stays written if parsing
      // fails later.
      XRefCreator xrefCreator = new XRefCreator(database, uri, fragment, group, xrefs, labels, output);
      List<String> errors = new ArrayList<String>();
      try {
        // The string is encoded as UTF-8 bytes so the XML parser reads the characters unchanged.
        XMLHelpers.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)), xrefCreator, errors, null);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to parse PSML from DB for fragment {}", fragment, ex);
        throw new IOException("Failed to parse PSML from DB", ex);
      }
      // Only the first collected parse error is reported in the exception message.
      if (!errors.isEmpty())
        throw new IOException("Failed to parse PSML from DB: " + errors.get(0));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load content from DB for fragment {}", fragment, ex);
      throw new IOException("Failed to load content from DB", ex);
    }
  }
  
  /**
   * Writes the documentinfo element: the URI record, the versions and the reverse XRefs of the
   * default fragment.
   */
  void documentInfo(XMLWriter output) throws IOException {
    output.openElement("documentinfo");
    uri(output);
    // A chosen release lists only itself, the current state lists every release, and the original
    // lists none.
    if (this.version != null) {
      // output the version
      output.openElement("versions");
      version(this.version, output);
      output.closeElement();
    } else if (!this.originalVersion) {
      try {
        Collection<XLink> versions = URIRule.getReleasesForURI(this.database, this.uri, this.group.getName());
        if (versions != null && !versions.isEmpty()) {
          output.openElement("versions");
          for (XLink vers : versions) {
            version(vers, output);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load versions", ex);
      }
    }  
    // Query failures in this block are logged and the reverse XRef section is left out; the
    // documentinfo element is still closed.
    try {
      Collection<Long> reverseXRefs = getReverseXRefs("default");
      if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
        // output the reverseXRefs
        output.openElement("reversexrefs");
        // Flags that the query hit its maximum, so the listed reverse XRefs may be incomplete.
        if (this.loadedReverseXRefs != null && this.loadedReverseXRefs.isLimitReached()) {
          output.attribute("limitreached", "true");
        }
        for (Long reverse: reverseXRefs) {
          XRef xref = new XRef(DatabaseQuery.getXLinkById(this.database, reverse));
          xref.reverseXRefToPSML(output, this.database, this.group.getId(), true);
        }
        output.closeElement();
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load main reverse XRefs", ex);
    }
    output.closeElement();
  }

  /**
   * Writes the uri element; for the original or a release its title, docid, description and labels
   * come from the URI XLink of that time, otherwise from the URI record itself.
   */
  public void uri(XMLWriter output) throws IOException {
    // generate URI element for PSML
    if (URIs.isExternal(this.uri)) {
      // If the lookup fails, null is passed on and the external URI is still written.
      GroupForURI gfu = null;
      try {
        gfu = DatabaseQuery.getGroupForURI(this.database, this.group.getId(), this.uri.getId());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load GroupForURI object for Group {} and URI {}", this.group.getId(), this.uri.getId(), ex);
      }
      URIXMLPrinter.toXMLExternal(this.uri, gfu, output);
      return;
    }
    // All attributes are written before any child element, as they belong to the start tag.
    output.openElement("uri", true);
    output.attribute(ID_ATTRIBUTE, this.uri.getId().toString());
    output.attribute("scheme", this.uri.getScheme());
    output.attribute("host", this.uri.getHost().getName());
    output.attribute("port", this.uri.getPort().toString());
    output.attribute("path", URIRule.getURIPathForOutput(this.uri));
    output.attribute("decodedpath", URIRule.getURIDecodedPathForOutput(this.uri));
    output.attribute("external", "false");
    // A behavior starting with "standard-" reports the PSML media type whatever the stored type
    // is.
    if (this.uri.getBehavior() != null && this.uri.getBehavior().startsWith("standard-"))
      output.attribute("mediatype", "application/vnd.obvavik.psml+xml");
    else
      output.attribute("mediatype", this.uri.getType());
    String doctype = URIRule.getStyleConfig(this.uri);
    if (this.uri.getSize() != null)
      output.attribute("size", String.valueOf(this.uri.getSize()));
    if (doctype != null)
      output.attribute("documenttype", doctype);
    if (this.uri.getDateCreated() != null) {
      output.attribute("created", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    // Historical output: the modified date is taken from the release, and the original has no
    // modified attribute.
    if (this.version != null || this.originalVersion) {
      if (this.version != null && this.version.getDate() != null) {
        output.attribute("modified", ISO8601.format(this.version.getDate().getTime(), ISO8601.DATETIME));
      }
      // Id 0 selects the URI XLink for the original; otherwise the release id is used.
      Long id = this.version != null ? this.version.getId().longValue() : 0L;
      XLink xl = URIRule.getURIXLink(this.uri, id, this.database);
      String userTitle = xl == null ? null : xl.getContentTitle();
      if (userTitle != null && !userTitle.isEmpty()) {
        output.attribute("title", xl.getContentTitle());
      }
      // Properties can hold several values for one name; only the first docid and the first
      // description are written.
      Map<String, List<String>> props = ObjectProperties.toMap(xl == null ? null : xl.getProperties());
      if (props.containsKey("docid")) {
        output.attribute("docid", props.get("docid").get(0));
      }
      if (userTitle != null && !userTitle.isEmpty()) {
        output.element("displaytitle", userTitle);
      } else {
        // Without a title, the display title is the last path segment; "/docs/intro.psml" gives
        // "intro.psml" and a path with no slash is used whole.
        String apath = this.uri.getDecodedPath();
        if (apath.indexOf('/') == -1)
          output.element("displaytitle", apath);
        else
          output.element("displaytitle", apath.substring(apath.lastIndexOf('/') + 1));
      }
      if (props.containsKey("description")) {
        output.element("description", props.get("description").get(0));
      }
      // Values of "label" are joined with commas, so ["a","b","c"] becomes "a,b,c".
      List<String> labels = props.get("label");
      if (labels != null) {
        StringBuilder labs = new StringBuilder();
        for (int i=0; i<labels.size(); i++) {
          labs.append(labels.get(i)).append(i<labels.size() - 1 ? "," : "");
        }
        output.element("labels", labs.toString());
      }
    } else {
    // Current output: every value is read from the URI record.
    if (this.uri.getLastModified() != null) {
      output.attribute("modified", ISO8601.format(this.uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    if (this.uri.getDocID() != null) {
      output.attribute("docid", this.uri.getDocID());
    }
    if (this.uri.getUserTitle() != null) {
      output.attribute("title", this.uri.getUserTitle());
    }
    output.element("displaytitle", this.uri.getDisplayTitle());
    // Put the description in a separate element
    if (this.uri.getDescription() != null) {
      output.element("description", this.uri.getDescription());
    }
    // tags.
    String labels = this.uri.getLabels();
    if (labels != null) {
      output.element("labels", labels);
    }
    }
    output.closeElement();
  }
  
  
  /**
   * Writes the fragmentinfo element: stored locators that have content first, then loader
   * fragments with no stored locator.
   */
  void fragmentInfo(XMLWriter output, FragmentDetailsLoader fragmentDetailsLoader) throws IOException {
    output.openElement("fragmentinfo");
    Collection<String> alreadyDone = new ArrayList<String>();
    Collection<Locator> locs = this.uri.getLocatorsCol();
    // Every locator fragment is recorded even when it is skipped for having no content, so the
    // loader pass cannot write it a second time.
    for (Locator loc: locs) {
      alreadyDone.add(loc.getFragment());
      if (fragmentHasContent(loc.getFragment(), fragmentDetailsLoader))
        locator(loc, loc.getFragment(), fragmentDetailsLoader, output);
    }
    // check no other pre-existing locator
    for (String fragment: fragmentDetailsLoader.getFragments()) {
      // Each remaining loader fragment gets a locator with only its fragment attribute and the
      // loader's raw locator markup.
      if (alreadyDone.contains(fragment)) {
        // skip already done
        continue;
      }
      String locatorContent = fragmentDetailsLoader.getLocatorContent(fragment);
      if (locatorContent != null) {
        output.openElement("locator", true);
        output.attribute("fragment", fragment);
        output.writeXML(locatorContent);
        output.closeElement();
      }
    }
    output.closeElement();
  }

  /**
   * The query includes drafts, so a fragment whose only edit is a draft counts as having content.
   */
  private boolean fragmentHasContent(String fragment, FragmentDetailsLoader loader) {
    // The default fragment is written by metadata instead, so it never gets a locator here.
    if ("default".equals(fragment))
      return false;
    // a fragment has content if it was edited (including drafts) or if the loader provides content
    XLink lastedit = loadLastEditFragmentFromDB(fragment, true);
    // When the database has no edit, the loader's content decides.
    if (lastedit != null)
      return true;
    return loader.getFragmentContent(fragment) != null;
  }
  
  /**
   * Writes the metadata element for the default fragment: edit attributes, content with XRefs
   * resolved, then notes or the loader's locator markup.
   */
  public void metadata(XMLWriter output, FragmentDetailsLoader loader) throws IOException {
    // output the document metadata
    String fragment = "default";
    Locator loc = null;
    // If several locators match, the last matching one is kept.
    for (Iterator<Locator> i = this.uri.getLocators(Predicates.predicateLocatorFragment(database, fragment)); i.hasNext();) {
      // assumes only one fragment equals fragment...
      Locator aloc = i.next();
      // Checked again because the predicate result is not relied on for an exact fragment match.
      if (aloc.getFragment().equals(fragment)) {
        loc = aloc;
      }
    }
    output.openElement("metadata", true);
    XLink lastedit = null;
    if (loc != null)
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    // Attributes are written before fragment() adds child content, as the start tag must be
    // complete first.
    if (lastedit != null) {
      output.attribute("editid", String.valueOf(lastedit.getId()));
      output.attribute("modified", ISO8601.format(lastedit.getDate().getTime(), ISO8601.DATETIME));
    }
    // Drafts are never included here, unlike the fragments written by the caller with includeDraft
    // set.
    fragment(fragment, loader, true, false, output);
    if (lastedit != null) {
      // get the replies of the last edit to output as notes
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(this.database, lastedit, this.group.getId(), new String[] { "Documentation-Note" }, null, null, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }      
    } else if (loader != null) {
      // The loader's locator markup is used only when the database has no edit for the fragment.
      String locatorContent = loader.getLocatorContent(fragment);
      if (locatorContent != null) {
        output.writeXML(locatorContent);
      }
    }
    output.closeElement();
  }
  
  /**
   * Writes one locator; loc may be null, which leaves out the id, the edit details, the notes and
   * the reverse XRefs.
   */
  public void locator(Locator loc, String fragment, FragmentDetailsLoader loader, XMLWriter output) throws IOException {
    // output the locator for a fragment
    output.openElement("locator", true);
    XLink lastedit = null;
    // The edit is looked up under loc's fragment while the fragment argument is written as the
    // attribute.
    if (loc != null) {
      output.attribute(ID_ATTRIBUTE, String.valueOf(loc.getId()));
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    }
    output.attribute("fragment", fragment);
    if (lastedit != null) {
      output.attribute("editid", String.valueOf(lastedit.getId()));
      output.attribute("modified", ISO8601.format(lastedit.getDate().getTime(), ISO8601.DATETIME));
      String labels = Strings.join(Labels.getLabels(lastedit), ',');
      if (!Strings.isEmpty(labels)) {
        output.element(LABELS_ELEMENT, labels);
      }
      // get the replies of the last edit to output as notes
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(this.database, lastedit, this.group.getId(), new String[] { "Documentation-Note" }, null, null, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }      
    } else if (loader != null) {
      String locatorContent = loader.getLocatorContent(fragment);
      if (locatorContent != null) {
        output.writeXML(locatorContent);
      }
    }
    // Reverse XRefs come from the shared cache; a query failure is logged and only this section is
    // left out.
    if (loc != null) {
      try {
        Collection<Long> reverseXRefs = getReverseXRefs(fragment);
        if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
          output.openElement("reversexrefs");
          for (Long reverse: reverseXRefs) {
            XRef xref = new XRef(DatabaseQuery.getXLinkById(this.database, reverse));
            xref.reverseXRefToPSML(output, this.database, this.group.getId(), true);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to output reverse xrefs for fragment {}", loc.getFragment(), ex);
      }
    }
    output.closeElement();
  }

  /**
   * Output a note in a standard way
   * 
   * @param note   the note XLink
   * @param output the XML writer
   * 
   * @throws IOException if writing fails
   */
  public static void note(XLink note, XMLWriter output) throws IOException {
    output.openElement("note");
    output.attribute("title", note.getContentTitle());
    output.attribute(ID_ATTRIBUTE, String.valueOf(note.getId()));
    // The modified time falls back to the creation date of the note when it has no modified date.
    output.attribute("modified", ISO8601.format((note.getModifiedDate() == null ? note.getDate() : note.getModifiedDate()).getTime(), ISO8601.DATETIME));
    for (Content content : note.getContentsCol()) {
      output.element("content", content.getData());
    }
    String labels = Strings.join(Labels.getLabels(note), ',');
    if (!Strings.isEmpty(labels)) {
      output.element(LABELS_ELEMENT, labels);
    }
    output.closeElement();
  }
  
  /**
   * Writes the same fields as the XMLWriter variant through an OutputPrinter, passing labels as an
   * array instead of a comma-joined string.
   */
  public static void note(XLink note, OutputPrinter out) {
    out.startObject("note");
    out.field("title", note.getContentTitle());
    out.field(ID_ATTRIBUTE, note.getId().longValue());
    out.field("modified", ISO8601.format((note.getModifiedDate() == null ? note.getDate() : note.getModifiedDate()).getTime(), ISO8601.DATETIME));
    for (Content content : note.getContentsCol()) {
      out.field("content", content.getData(), OutputPrinter.FieldOption.XML_ELEMENT);
    }
    // An empty label array leaves out the labels field.
    String[] labels = Labels.getLabels(note);
    if (labels.length>0) {
      out.field(LABELS_ELEMENT, labels, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    out.endObject();
  }

  /**
   * Writes one version element with its author, descriptions and labels; static, so it uses no
   * builder state.
   */
  public static void version(XLink theversion, XMLWriter output) throws IOException {
    // generate version information for PSML
    output.openElement(VERSION_ELEMENT);
    output.attribute(ID_ATTRIBUTE, String.valueOf(theversion.getId()));
    output.attribute("name", theversion.getContentTitle());
    output.attribute("created", ISO8601.format(theversion.getDate().getTime(), ISO8601.DATETIME));
    // publication id comes from an attached XLink:
    Collection<XLinkForAttachedXLink> att = theversion.getAttached();
    // Only the first attached XLink is read, and its title becomes the publication id.
    if (!att.isEmpty()) {
      // use the first one
      output.attribute("publicationid", att.iterator().next().getAttachedXLink().getContentTitle());
    }
    if (theversion.getMember() != null) {
      Member author = theversion.getMember();
      output.openElement("author");
      output.attribute(ID_ATTRIBUTE, String.valueOf(author.getId()));
      output.attribute("firstname", author.getFirstName());
      output.attribute("surname", author.getSurname());
      output.element("fullname", MemberRule.getFullName(author));
      output.closeElement();
    }
    // description
    for (Content content : theversion.getContentsCol()) {
      // Each non-empty content gives its own description element, so a version can have several.
      String data = content.getData();
      if (data != null && !data.isEmpty())
        output.element("description", content.getData());
    }
    // labels
    String labels = Strings.join(Labels.getLabels(theversion), ',');
    if (!Strings.isEmpty(labels)) {
      output.element(LABELS_ELEMENT, labels);
    }
    output.closeElement();
  }
  
  /**
   * Returns the last edit of a fragment up to the builder's date limit, querying once per fragment
   * and flag; a failed query is logged and its null result is cached, so it is not retried by this
   * builder.
   */
  private XLink loadLastEditFragmentFromDB(String fragment, boolean includeAnyDraft) {
    // The key joins the name and flag, so fragment "intro" with drafts is stored as "intro-true".
    final String key = fragment + '-' + includeAnyDraft;
    LoadedXLink loaded = this.fragmentsInTheDB.get(key);
    // The holder is stored even when it holds null, so a fragment with no edits is not queried
    // again.
    if (loaded == null) {
      loaded = new LoadedXLink();
      // Same date rule as the XRef loaders, so edits and XRefs describe the same moment.
      Date limitDate;
      if (this.version != null) {
        limitDate = this.version.getDate();
      } else if (this.originalVersion) {
        limitDate = this.uri.getDateCreated();
      } else {
        limitDate = null;
      }
      try {
        loaded.xl = DatabaseQuery.getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this.database, this.uri, this.group, fragment, true, includeAnyDraft, this.draftMemberId, 
            limitDate, limitDate);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load fragment '{}' edits", fragment, ex);
      }
      // A lookup of "intro" with drafts that finds a published edit, or nothing, is also stored as
      // "intro-false", saving the second query.
      this.fragmentsInTheDB.put(key, loaded);
      // a result that is not a draft is also the result without drafts
      if (includeAnyDraft && (loaded.xl == null || !"Documentation-Draft".equals(loaded.xl.getStatus())))
        this.fragmentsInTheDB.put(fragment + "-false", loaded);
    }
    // Null means no edit was found or the query failed.
    return loaded.xl;
  }
  
  /**
   * Holds a result that may be null, so a cached empty result differs from a missing map entry.
   */
  private static final class LoadedXLink {
    private XLink xl = null;
  }

  /**
   * SAX handler that copies parsed PSML to the writer, collecting the text of each xref, blockxref
   * or image and writing it as one XRef when the element ends.
   */
  private static final class XRefCreator extends DefaultHandler {

    private final Database database;
    private Group group;
    private final List<XRef> xrefs;
    private final String labels;
    private final URI sourceURI;
    private final String sourceFragment;
    private final XMLWriter xml;
    /**
     * Set from the start of an XRef element to its end, so its text is buffered instead of
     * written.
     */
    private boolean inXRef;
    private XRef xref;
    /**
     * Cleared after each XRef is written so the next one starts empty.
     */
    private StringBuilder text = new StringBuilder();

    XRefCreator(Database db, URI uri, String fragment, Group gp, List<XRef> xr, String labels, XMLWriter output) {
      this.database = db;
      this.group = gp;
      this.xrefs = xr;
      this.sourceURI = uri;
      this.sourceFragment = fragment;
      this.labels = labels;
      this.xml = output;
    }
    
    /**
     * Passes namespace prefixes to the writer so namespaced elements keep their prefixes; the
     * writer takes the URI first.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
      if (this.xml != null) {
        this.xml.setPrefixMapping(uri, prefix);
      }
    }
    
    @Override
    public void startElement(String uri, String lname, String qname, Attributes atts) throws SAXException {
      // XRef elements are not copied when they start; endElement writes them once their text is
      // known.
      if ("xref".equals(lname) || "blockxref".equals(lname) || "image".equals(lname)) {
        this.xref = new XRef(this.sourceURI, this.sourceFragment, atts, lname, false, false);
        this.xref.setAdd(false);
        this.inXRef = true;
      } else {
        try {
          // An empty namespace URI is passed as null to the writer, for elements and attributes
          // alike.
          this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lname, true);
          for (int i = 0; i < atts.getLength(); i++) {
            this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
          }
          // add labels to fragments unless already defined
          if (this.labels != null && !this.labels.isEmpty() && PSMLContentUtils.isFragmentElement(lname) && atts.getValue("labels") == null) {
            // Fragment elements without their own labels attribute receive the labels of the edit.
            this.xml.attribute("labels", this.labels);
          }
        } catch (IOException ex) {
          LOGGER.error("Failed to open element {}", lname, ex);
          throw new SAXException("Failed to open element " + lname, ex);
        }
      }
    }

    @Override
    public void endElement(String uri, String lname, String qname) throws SAXException {
      // The XRef is resolved by URI id, then matched against the stored XRefs; a resolution
      // failure is logged at debug level and processing goes on.
      if ("xref".equals(lname) || "blockxref".equals(lname) || "image".equals(lname)) {
        this.xref.setContent(this.text.toString());
        try {
          xref.retrieveTargetWithURIID(this.database);
        } catch (FoundationException ex) {
          LOGGER.debug("Failed to resolve XRef/image with {}", ex.getMessage());
        }
        // indexOf uses XRef equality, so a matching XRef in the stored list supplies its XLink.
        int index = this.xrefs.indexOf(this.xref);
        if (index >= 0) {
          XRef found = this.xrefs.get(index);
          this.xref.setXLink(found.getXLink());
          // mark the loaded XRef as found
          found.setAdd(true);
        } else {
          // An XRef with no stored match has its target URI cleared before it is written.
          this.xref.setTargetUri(null);
        }
        try {
          this.xref.xRefToPSML(this.xml, this.database, group.getId(), true, false);
        } catch (IOException ex) {
          LOGGER.error("Failed to output XRef", ex);
          throw new SAXException("Failed to output XRef", ex);
        }
        // Must run after output, as the buffered text has already been copied into the XRef.
        this.text.setLength(0);
        this.inXRef = false;
      } else {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          LOGGER.error("Failed to close element {}", lname, ex);
          throw new SAXException("Failed to close element " + lname, ex);
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text inside an XRef goes to the buffer; text anywhere else is written at once.
      if (this.inXRef) {
        this.text.append(ch, start, length);
      } else {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          LOGGER.error("Failed to write text", ex);
          throw new SAXException("Failed to write text", ex);
        }
      }
    }
    
  }
  
  /**
   * Supplies fragment data that has no edit in the database; each getter returns null when it has
   * nothing.
   */
  public interface FragmentDetailsLoader {
    
    /**
     * PSML markup for the fragment, used by fragment() and fragmentHasContent().
     */
    String getFragmentContent(String fragment);
    
    /**
     * Raw locator markup written inside a locator or metadata element.
     */
    String getLocatorContent(String fragment);
    
    /**
     * A comma-joined labels string, used by fragment() for every fragment except default.
     */
    String getLabels(String fragment);
    
    /**
     * Fragment names checked by fragmentInfo after the stored locators have been handled.
     */
    Collection<String> getFragments();
    
  }
  
}
