package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.ContentAdjustor;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document Content resolver for retrieving content for URI Documents.
 */
public class DocumentContentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  /**
   * The PSML MIME Type
   */
  public static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";
  
  /**
   * The cached PSML is patched by plain text search for this exact attribute, quotes included, so
   * it must match the serialised output character for character.
   */
  private static final String CURRENT_VERSION = "version=\"current\"";
  
  private static final String DATE_START = "date=\"";

  private static final String MODIFIED_START = "modified=\"";
  
  private static final String DISPLAYTITLE_START = "<displaytitle>";
  
  private static final String VERSIONS_START = "<versions>";
  
  private static final String VERSIONS_END = "</versions>";

  private final Long _uriid;

  private final String _groupName;

  /**
   * The ObvaVik group id for the group requesting the resources.
   */
  private @Nullable Long groupid = null;

  /**
   * The version id to request.
   * <p>
   * If not null a specific version of the PSML is requested.
   */
  private @Nullable Long releaseId = null;

  /**
   * The version id to compare with.
   * <p>
   * If not null a specific version of the PSML will be compared to releaseid.
   */
  private @Nullable Long compareId = null;

  /**
   * Returns content with diffx markup.
   */
  private boolean runCompareDiffX = false;

  /**
   * If this is a publication.
   */
  private @Nullable Publication publication = null;

  /**
   * The position in the publication.
   * <p>
   * This is the column position for a publication.
   */
  private int position = 0;

  /**
   * If the publication should be reloaded.
   *
   * <p>This is an optimisation for cases when the caller knows that a publication has changed (eg: import)</p>
   */
  private boolean reloadPublication = false;

  /**
   * The member id of a user to retrieve a draft for.
   * <p>If not <code>null</code>, looks up if this user has an open draft and if so,
   * which content should be returned.
   */
  private @Nullable Long draftMemberId = null;

  /**
   * The fragment to get.
   * <p>If not null, the resolver will return only the content
   * specified in the fragment.
   */
  private @Nullable String fragment = null;

  /**
   * Created on first use by loadMetadata and then reused. Each getContent call overwrites its date
   * and size.
   */
  private @Nullable DocumentMetadata metadata;

  private @Nullable URIFetcher fetcher;

  /**
   * Set once getDocument has run, so the document is fetched at most once per resolver. It is set
   * before the status check, so a second loadFetcher call neither refetches nor rethrows.
   */
  private boolean fetcherPrimed = false;

  /**
   * If content requires transcluding to another group.
   * <p>If set and the PSML mime type is used, transclusions will be performed.
   * If not set, transclusions will not be performed.
   */
  private @Nullable UserDetails userDetails = null;

  /**
   * If the XML document has transclusions (only for PSML)
   */
  private @Nullable Boolean hasTransclusions = null;

  /**
   * Set to true if we want to include fragment info on the PSML content returned.
   */
  private boolean fragmentinfo = false;

  /**
   * If this is a PSML format.
   * <p>
   * Content is only cached if fragment is null.
   * </p>
   */
  private boolean psmlformat = false;

  /**
   * Shared "xml-documents" cache. Keys are "groupid-uriid-release", with an empty release part for
   * current content.
   */
  private Cache xmlCache;

  /**
   * Constructor.
   *
   * @param uid       requested uriid
   * @param groupname the name of the group for this resolver
   */
  public DocumentContentResolver(Long uid, String groupname) {
    _uriid = uid;
    _groupName = groupname;
    // Initialise our XML Document cache
    CacheManager manager = CacheManager.getInstance();
    // Every resolver takes the same named cache from the singleton manager, so entries are visible
    // across instances.
    this.xmlCache = manager.getCache("xml-documents");
  }
  
  /**
   * Constructor.
   *
   * @param uid         requested uriid
   * @param groupname   the name of the group for this resolver
   * @param groupid     the id of the group for this resolver
   */
  public DocumentContentResolver(Long uid, String groupname, Long groupid) {
    _uriid = uid;
    _groupName = groupname;
    this.groupid = groupid;
    // Initialise our XML Document cache
    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  /**
   * Clear memory cache of all documents.
   */
  public static void clearCacheAllDocuments() {
    CacheManager manager = CacheManager.getInstance();
    LOGGER.debug("Clear XMLDocument Cache ALL");
    // Removes every entry, including cached releases and copies shared with other groups.
    manager.getCache("xml-documents").removeAll();
  }

  /**
   * Clear a particular document cache (current).
   * 
   * @param db
   */
  public final void clearCacheDocument(Database db) throws URIException {
    // The group id is looked up first because every cache key starts with it. The key also uses
    // the current releaseId, so a resolver with a release set clears only that release.
    try {
      Group group = DatabaseQuery.getGroupByName(db, this._groupName);
      this.groupid = group == null ? null : group.getId();
      if (groupid == null) {
        throw new URIException("Unable to find group: " + this._groupName);
      }
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
    String key = getCacheKey();
    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.xmlCache.remove(key);
  }

  /**
   * Clear document cache for a particular version.
   * 
   * @param releaseid
   */
  public final void clearCacheDocument(@Nullable Long releaseid) {
    // The group id must come from the three-argument constructor or an earlier lookup. This also
    // replaces releaseId, so later getContent calls on this resolver use the given release; null
    // clears current content.
    if (this.groupid == null)
      throw new IllegalStateException("groupid must be set");
    this.releaseId = releaseid;
    String key = getCacheKey();
    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.xmlCache.remove(key);
  }

  /**
   * Set the document resolver to include draft of an open member ID.
   *
   * @param id The ID of the member we'll retrieve the draft content for.
   */
  public final void includeDraftContent(Long id) {
    this.draftMemberId = id;
  }
  
  /**
   * Set the publication
   * 
   * @param pub the publication
   * @param pos the position of the URI (only used for columns in a workspace
   */
  public final void setPublication(Publication pub, int pos, boolean reload) {
    publication = pub;
    position = pos;
    reloadPublication = reload;
  }

  /**
   * Set the fragment to get.
   *
   * @param frag
   */
  public final void setFragment(String frag) {
    this.fragment = frag;
  }

  /**
   * Set the version id to request.
   *
   * @param releaseid
   */
  public final void setReleaseId(Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * Set the version id to compare with.
   *
   * @param compareid - the version id to compare with
   * @param runDiffX - whether we need diffx markup
   */
  public final void setCompareId(Long compareid, boolean runDiffX) {
    this.compareId = compareid;
    this.runCompareDiffX = runDiffX;
  }

  /**
   * Set that current content is to have transclusions performed by the calling group
   *
   * @param userdetails User returning the content.
   */
  public final void setTransclude(UserDetails userdetails) {
    this.userDetails = userdetails;
  }

  /**
   * Set that this calling group needs fragment info on the resolved content.
   *
   * @param fragmentInfo
   */
  public final void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentinfo = fragmentInfo;
  }

  /**
   * Set the psmlformat
   *
   * @param psmlformat the new value for this.psmlformat
   */
  public final void setPSMLFormat(boolean psmlformat) {
    this.psmlformat = psmlformat;
  }

  public void setFetcher(URIFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /**
   * Return metadata for this document.
   *
   * @param db Database handle to use.
   *
   * @return Metadata for the document.
   *
   * @throws URIException If the metadata can't be retrieved.
   */
  public final DocumentMetadata getMetadata(Database db) throws URIException {
    // Loaded once; later calls return the same object, including any date and size written by
    // getContent.
    if (this.metadata == null) loadMetadata(db);
    return this.metadata;
  }

  /**
   * Return content for this document.
   *
   * @param db Database handle to use.
   *
   * @return InputStream for document content.
   *
   * @throws URIException If the content can't be retrieved.
   */
  public final InputStream getContent(Database db) throws URIException {
    // Reset before anything can throw, so hasTransclusions() is legal after this call and stays
    // false unless the transclusion step finds some.
    this.hasTransclusions = Boolean.FALSE;
    Group group;
    try {
      // Must run before getCacheKey, which reads groupid.
      group = DatabaseQuery.getGroupByName(db, this._groupName);
      if (group == null) throw new URIException("Unable to find group: " + this._groupName);
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    // Must run before the MIME type is read below; it also creates the metadata object.
    URI uri = loadMetadata(db);

    if (this.releaseId != null) {
      // need to verify that this is a valid version for the uri
      try {
        // A result of -1 means the release is not valid for this URI in this group or publication.
        if (XLinkRule.getValidRelease(db, uri, group, this.releaseId, null, this.publication) == -1) {
          throw new URIException("Not a valid version id " + this.releaseId);
        }
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version id " + this.releaseId, ex);
      }
    }

    String mime_type = this.metadata.getMimeType();
    // psmlformat forces PSML handling whatever the stored type is.
    boolean psml = PSML_MEDIA_TYPE.equals(mime_type) || this.psmlformat;

    if (psml) {
      InputStream is = null;
      String cache_key = getCacheKey();
      // Comparisons are never cached because they depend on two versions. Fragment requests are
      // excluded by isCacheFormat.
      boolean cache_format = isCacheFormat(mime_type) && this.compareId == null;

      // The write lock covers lookup, fetch and store, so concurrent requests for the same key
      // resolve the document once. It is released in the finally block.
      if (cache_format) this.xmlCache.acquireWriteLockOnKey(cache_key);

      try {
        XMLDocument doc = null;
        if(cache_format) doc = getCachedContent(cache_key);
        Date last_mod_date = uri.getLastModified();

        // For external URIS check if the details for uri in this group have a
        // date more recent than the uri's modified date.
        if (uri.getExternal()) {
          try {
            // For external URIs the later of the two dates is the freshness stamp. For example,
            // URI 10:00 and group entry 11:00 gives 11:00.
            GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
            if (gfu != null && gfu.getModified() != null) {
              if (last_mod_date == null || gfu.getModified().after(last_mod_date)) last_mod_date = gfu.getModified();
            }
          } catch (QueryFailedException ex) {
            throw new URIException(ex);
          }
        }


        // If the date of the cache content is the same as the date of the uri in the database (and status)
        // return the cache version of the content.
        if (doc != null && this.compareId == null &&
            (this.releaseId != null || last_mod_date == null || last_mod_date.equals(doc.lastModified))) {
          is = new ByteArrayInputStream(doc.xmlContent);
          // Reached on a cache hit for a release, for a document with no known date, or when the
          // stamp equals the cached one exactly. Size is then the length of the resolved bytes.
          this.metadata.setLastModified(last_mod_date);
          this.metadata.setSize(doc.xmlContent.length);
        } else {

          // The fetcher is only loaded on a miss or stale entry, so a cache hit costs no fetch.
          this.loadFetcher(db, uri);
          
          // If the uri.getLastModified() is null use the fetcher to obtain
          // the last modified date (eg, for files upload).
          if (last_mod_date != null) {
              this.metadata.setLastModified(last_mod_date);
          } else {
              // This fallback date is not the cache stamp: the cached document still records null,
              // and a null date makes later requests take the cached copy without a date check.
              this.metadata.setLastModified(new Date(fetcher.getLastModified()));
          }
          // On this path the size comes from the fetched source, not from the resolved PSML.
          this.metadata.setSize(this.fetcher.getContentLength());

          if (this.compareId != null) {
            is = comparePSMLContent(db, uri);
          } else {
            LOGGER.debug("Resolving PSML content for uriid={}, fragment={}, releaseId={}", this._uriid, this.fragment, this.releaseId);
            PSMLContentResolver resolver = new PSMLContentResolver(db, uri, this.fetcher, this._groupName);
            resolver.setFragment(this.fragment, this.draftMemberId, this.fragmentinfo);
            resolver.setReleaseId(this.releaseId);
            is = resolver.getContent();
          }

          // Second time we need the intermediate content as a byte array (if caching)
          if (cache_format) {
            try {
              // The stream is fully read into bytes and closed here, which is why a new stream is
              // built from doc after the store.
              try {
                // This should get a PSML version
                doc = new XMLDocument(last_mod_date, IOUtils.toByteArray(is));
              } finally {
                is.close();
              }
              // Cache the object explicitly
              this.putCachedContent(getCacheKey(), doc);
              // If PSML and current also cache the versions.
              if (psml && this.releaseId == null && last_mod_date != null) {
                // Each release XLink returned for this date is cached as a copy of the current
                // content with its version markup rewritten. This holds only for current content
                // with a known date.
                Iterator<XLink> xli = DatabaseQuery.getReleaseXLinksByDateAllGroups(db, uri, last_mod_date).iterator();
                while (xli.hasNext()) {
                  XLink xl = xli.next();
                  // Only cache versions released in this group
                  if (!Groups.getGroupNames(XLinkRule.getGroups(xl)).contains(this._groupName)) {
                    continue;
                  }
                  // Every copy starts from the same content, so if the markers are missing once,
                  // no later release can succeed either; hence the loop stops on null.
                  String content = modifyVersion(doc.xmlContent, xl);
                  // No version markup found in the content - so break
                  if (content == null)
                    break;
                  this.putCachedContent(getCacheKey(xl.getId()), new XMLDocument(last_mod_date, content.getBytes(StandardCharsets.UTF_8)));
                }
              }

              // Determine if we can share the document with this group and other groups it is linked to
              Collection<Group> uri_groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
              // If PSML and document is used in multiple groups - share cached documents if
              // the current group and those groups have shareDocumentEdits and shareXrefsWithTarget setup
              if (psml && uri_groups.size() > 1 && this.releaseId == null) {
                // When the URI has a default group, that group's properties decide sharing instead
                // of the requesting group's.
                Group pgroup = group;
                // Support for a default group for the URI
                Group def = URIRule.getDefaultGroupForURI(uri);
                if (def != null)
                  pgroup = def;
                Properties props = GroupProperties.get(db, pgroup);
                if ("true".equals(props.getProperty("shareDocumentEdits", "false")) &&
                    "true".equals(props.getProperty("shareXrefsWithTarget", "false"))) {
                  // This group allows other groups of that document to share this updated document.
                  for(Group share_group: uri_groups) {
                    if (share_group == group) continue;
                    // With a default group, every other group receives the copy regardless of its
                    // own settings. Otherwise both flags must also be "true" for that group.
                    Properties share_props = GroupProperties.get(db, share_group);
                    // check if share with other groups is setup.
                    if (def != null ||
                        ("true".equals(share_props.getProperty("shareDocumentEdits", "false")) &&
                        "true".equals(share_props.getProperty("shareXrefsWithTarget", "false")))) {
                      // The key uses the other group's id with this resolver's releaseId, which is
                      // null here, so the current entry is shared.
                      putCachedContent(getCacheKeyForGroup(share_group.getId()), doc);
                    }
                  }
                }
              }
            } catch (DatabaseException | IOException ex) {
              throw new URIException(ex);
            }
            // Create a new BAIS as the one above would have been consumed and closed.
            is = new ByteArrayInputStream(doc.xmlContent);
          }
        }
      } finally {
        // Released even when resolution throws, so a failed fetch does not block the key.
        if (cache_format) this.xmlCache.releaseWriteLockOnKey(cache_key);
      }

      // This should get a PSML version
      if (psml && this.userDetails != null) {
        // Perform transclusion inline
        TransclusionResolver tresolver = TransclusionManager.getInstance().getHandler(mime_type);
        // With no handler for the MIME type, content passes through unchanged and hasTransclusions
        // stays false.
        if (tresolver != null) {
          String outs;
          try {
            // Must turn the input stream into a string for the time being
            outs = IOUtils.toString(is, StandardCharsets.UTF_8);
          } catch (IOException ex) {
            throw new URIException("Failed to read content when loading transclusions for " + uri.getPath(), ex);
          }
          hasTransclusions = tresolver.hasTransclusions(outs);
          // The original stream has been drained into outs, so it is rebuilt from outs in both
          // branches.
          if (hasTransclusions.booleanValue()) {
            try {
              StringWriter tout = new StringWriter();
              tresolver.resolveTransclusions(new StringReader(outs), tout, db, this.userDetails);
              is = new ByteArrayInputStream(tout.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
              throw new URIException("Failed to load transclusions for " + uri.getPath(), ex);
            }
          } else {
            is = new ByteArrayInputStream(outs.getBytes(StandardCharsets.UTF_8));
          }
        }
        
        // If we are from a publication we may need to adjust content
        if (this.publication != null) {
          // Publication adjustment runs only when transclusion was requested, and after the lock
          // is released, so adjusted content never enters the cache.
          PublicationManager manager = PublicationManager.singleton();
          try {
            // Get the numbered table of content for the publication
            NumberedTOC toc = manager.getNumberedTOC(db, this.publication, this.reloadPublication);
            // Configuration comes from the publication's default group, not the requesting group.
            PublicationConfig pubconf = manager.getPublicationConfig(DatabaseQuery.getGroupById(db, this.publication.getDefaultGroupId()), this.publication.getType());
            ContentAdjustor adjuster = new ContentAdjustor(toc, pubconf, this._uriid, this.publication.getId(), this.position);
            XMLHelpers.parse(is, adjuster);
            is = new ByteArrayInputStream(adjuster.getAdjustedContent().getBytes(StandardCharsets.UTF_8));
          } catch (FoundationException | DatabaseException ex) {
            throw new URIException("Failed to adjust content for publication "+this.publication.getId(), ex);
          }
        }
      }
      return is;
    } else {
      // Non-PSML content is never cached; its date and size always come from the fetcher.
      loadFetcher(db, uri);
      this.metadata.setLastModified(new Date(fetcher.getLastModified()));
      this.metadata.setSize(this.fetcher.getContentLength());
      try {
        return this.fetcher.getContent();
      } catch (IOException ex) {
        throw new URIException(ex);
      }
    }
  }

  /**
   * Returns the PSML with the inner content of the first versions element replaced by the given
   * release. The first version="current" becomes its content title, e.g. "2.1" gives
   * version="2.1". Returns null if any marker is missing. The attribute offset is taken before the
   * versions block is replaced, so it stays accurate only when that attribute precedes the
   * versions element.
   */
  private static String modifyVersion(byte[] psml, XLink version) throws IOException {
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));
    int curversion = content.indexOf(CURRENT_VERSION);
    if (curversion == -1)
      return null;
    int verstart = content.indexOf(VERSIONS_START);
    if (verstart == -1)
      return null;
    int verend = content.indexOf(VERSIONS_END);
    if (verend == -1)
      return null;

    XMLWriter verelement = new XMLStringWriter(XML.NamespaceAware.No);
    PSMLContentBuilder.version(version, verelement);
    content.replace(verstart + VERSIONS_START.length(), verend, verelement.toString());

    String verattrs = "version=\"" + XML.escapeAttr(version.getContentTitle()) + "\"";
    content.replace(curversion, curversion + CURRENT_VERSION.length(), verattrs);

    return content.toString();
  }

  /**
   * Modify the date and status of the current version for a URI to test changes
   *
   * @param status - the status to set
   * @param modified - check the cache content is the one you want to change
   * @param lastmodified - the time the new status was set
   * 
   *
   */
  public void modifyStatusInCache(String status, Date modified, Date lastmodified) throws URIException {
    // Patches only the current cache entry, and only when its stamp equals modified. The new entry
    // is stamped with lastmodified, so a later getContent whose database date is lastmodified hits
    // the cache.
    if (this.groupid == null)
      throw new URIException("Group ID is not set");
    // only for current version
    if (this.releaseId != null)
      return;

    String cache_key = getCacheKey();
    this.xmlCache.acquireWriteLockOnKey(cache_key);
    try {
      XMLDocument doc = getCachedContent(cache_key);
      // return if the cached version is not set or the modified dates are not the same
      if (doc == null || modified == null ||
          !modified.equals(doc.lastModified)) {
        return;
      }

      String content = modifyStatus(doc.xmlContent, status, lastmodified);
      // the cached content could not be modified
      if (content == null)
        return;

      doc = new XMLDocument(lastmodified, content.getBytes(StandardCharsets.UTF_8));
      putCachedContent(getCacheKey(), doc);
      LOGGER.debug("Modfied status of document with key={}", cache_key);
    } finally {
      this.xmlCache.releaseWriteLockOnKey(cache_key);
    }
  }

  /**
   * Expects date=" before version="current", then modified=", then displaytitle, and returns null
   * otherwise. For example, date="X" status="draft" version="current" modified="Y" with "approved"
   * and T becomes date="T" status="approved" version="current" modified="T".
   */
  protected static String modifyStatus(byte[] psml, String status, Date lastmodified) {
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));
    int datestart = content.indexOf(DATE_START);
    if (datestart == -1)
      return null;
    int curversion = content.indexOf(CURRENT_VERSION);
    if (curversion == -1 || datestart > curversion)
      return null;
    int modstart = content.indexOf(MODIFIED_START, curversion);
    if (modstart == -1)
      return null;
    // The search starts one character into the value, so it assumes a non-empty modified value.
    int modend = content.indexOf("\"", modstart + MODIFIED_START.length() + 1);
    if (modend == -1)
      return null;
    int dispstart = content.indexOf(DISPLAYTITLE_START);
    if (dispstart == -1 || modstart > dispstart || modend > dispstart)
      return null;
    // display title must come after the current version/modified attributes
    String lastmod = ISO8601.format(lastmodified.getTime(), ISO8601.DATETIME);
    String modifiedattr = MODIFIED_START + lastmod;
    // The later span is replaced first; replacing the earlier date span first would shift modstart
    // and modend.
    content.replace(modstart, modend, modifiedattr);

    // The replaced span runs up to version="current", so any attributes between them, including an
    // old status, are dropped. The trailing space keeps version separated.
    String statusattrs = DATE_START + lastmod + "\" ";
    if (status != null)
      statusattrs += "status=\"" + XML.escapeAttr(status) + "\" ";
    content.replace(datestart, curversion, statusattrs);
    return content.toString();
  }

  /**
   * A compareId of -1 compares against current content. Both inner resolvers look up their own
   * group and use no fragment, draft or transclusion, so they compare full PSML.
   */
  private InputStream comparePSMLContent(Database db, URI uri) throws URIException {
    DocumentContentResolver oldResolver = new DocumentContentResolver(uri.getId(), this._groupName);
    oldResolver.setReleaseId(this.compareId == -1 ? null : this.compareId);
    oldResolver.setPSMLFormat(true);

    InputStream oldContent = oldResolver.getContent(db);
    if (oldContent == null)
      return null;

    PSMLCompareHandler handler = new PSMLCompareHandler(uri, this.groupid, this.runCompareDiffX, db);
    handler.parseOldContent(oldContent, this.compareId);

    DocumentContentResolver newResolver = new DocumentContentResolver(uri.getId(), this._groupName);
    newResolver.setReleaseId(this.releaseId);
    newResolver.setPSMLFormat(true);

    InputStream newContent = newResolver.getContent(db);

    XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
    handler.parseNewContent(newContent, this.releaseId, psml);

    return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * If the current XML document has transclusions.
   *
   * @return true if transclusions - false for no transclusions or the Transclusion Manager is not set up for this mime type
   */
  public boolean hasTransclusions() {
    // Only meaningful after getContent, which sets the flag on every call.
    if (hasTransclusions == null)
      throw new IllegalStateException("getContent() must be called first");
    return hasTransclusions.booleanValue();
  }

  /**
   * Fragment results are never cached because the key has no fragment part and would collide with
   * the full document.
   */
  private boolean isCacheFormat(String mimetype) {
    return (this.fragment == null) && (
            PSML_MEDIA_TYPE.equals(mimetype) || this.psmlformat
    );
  }

  private void putCachedContent(String key, XMLDocument doc) {
    LOGGER.debug("Put XMLDocument cache with key={}", key);
    this.xmlCache.put(new Element(key, doc));
  }

  private XMLDocument getCachedContent(String key) {
    LOGGER.debug("Get XMLDocument cache with key={}", key);
    // Null on a miss, so callers treat a missing entry like a stale one.
    Element el = this.xmlCache.get(key);
    if (el == null)
      return null;
    return (XMLDocument)el.getObjectValue();
  }

  /**
   * For example, group 12 and URI 345 give "12-345-" for current content and "12-345-7" for
   * release 7. If groupid is unset, the key starts with "null".
   */
  private String getCacheKey() {
    String key = this.groupid + "-" + this._uriid + "-";
    if (this.releaseId != null) key += this.releaseId;
    return key;
  }
  
  /**
   * Obtain a cache key for a particular group - used to share documents 
   */
  private String getCacheKeyForGroup(Long grpid) {
    // Same format for another group, keeping this resolver's releaseId.
    String key = grpid + "-" + this._uriid + "-";
    if (this.releaseId != null) key += this.releaseId;
    return key;
  }

  /**
   * Same format with an explicit release; null gives the current key.
   */
  private String getCacheKey(Long releaseid) {
    String key = this.groupid + "-" + this._uriid + "-";
    if (releaseid != null) key += releaseid;
    return key;
  }

  private URI loadMetadata(Database db) throws URIException {
    LOGGER.debug("Loading MIME type for uriid={}", this._uriid);
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this._uriid);
    } catch (QueryFailedException ex) {
      throw new URIException("Unable to load URI " + this._uriid, ex);
    }
    if (uri == null) throw new URIException("URI not found for uriid=" + this._uriid);

    // We may have already loaded fetcher.
    if (metadata == null) metadata = new DocumentMetadata();

    // The stored type wins unless it is null or "unverified"; in that case the fetcher's content
    // type replaces it.
    metadata.setMimeType(uri.getType());

    // If the MIME type is unknown, load it from the fetcher.
    if (this.metadata.getMimeType() == null || "unverified".equals(this.metadata.getMimeType())) {
      loadFetcher(db, uri);
    }

    return uri;
  }

  /**
   * The fetcher type depends on whether the URI is external. A fetcher set through setFetcher is
   * used as is.
   */
  private void loadFetcher(Database db, URI uri) throws URIException {
    if (fetcher == null) {
      LOGGER.debug("Loading fetcher for uriid={}", uri.getId());
      if (URIs.isExternal(uri)) {
        fetcher = new ExternalURIFetcher(URIRule.getURIString(uri), null);
      } else {
        fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null);
      }
    }
    if (fetcherPrimed) return;

    // By initializing the fetcher we load the MIME type without doing a separate request.
    fetcher.getDocument();
    fetcherPrimed = true;
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
      throw new URIException("URIFetcher Status: " + fetcher.getStatus() + " Message: " + fetcher.getStatusMessage());
    }

    // Once primed, the fetched content type overrides the stored one, even if the stored one was
    // known.
    this.metadata.setMimeType(fetcher.getContentType());
    this.metadata.setDescription(uri.getDescription());

    // ensure uri type is correct (if it was unknown earlier) - not for external urls
    if (!URIs.isExternal(uri) && this.metadata.getMimeType() != null && !this.metadata.getMimeType().equals(uri.getType())) {
      uri.setType(this.metadata.getMimeType());
    }
  }

  /**
   * Value stored in the xml-documents cache: the content bytes plus the modification stamp they
   * were built from. That stamp is compared with the database date to decide whether the copy is
   * fresh.
   */
  private final static class XMLDocument implements Serializable {

    /**
     * As per requirements of Serializable.
     */
    private static final long serialVersionUID = 8704232243442685176L;
    
    private final @Nullable Date lastModified;
    private final byte[] xmlContent;

    private XMLDocument(Date lastmodified, byte[] xml) {
      // The date is copied so later changes to the caller's Date cannot alter the stamp. The byte
      // array is kept as given and must not be changed afterwards.
      this.lastModified = lastmodified == null ? null : new Date(lastmodified.getTime());
      this.xmlContent = xml;
    }
  }
}
