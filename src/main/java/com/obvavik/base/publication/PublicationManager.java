package com.obvavik.base.publication;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.DocumentTreeHandler;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Stores commonly-used publication objects.
 */
public class PublicationManager {

/**
 * Logger.
 */
private static final Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

/**
 * The singleton instance of this class.
 */
private static final PublicationManager SINGLETON = new PublicationManager();

/**
 * TOC-related caches.
 */
private Cache _publicationTOCCache;

/**
 * Used to store updates to publication trees before the actual tree generation progresses.
 */
private Cache _publicationUpdateCache;

/**
 * Used to store publication configurations that are already loaded.
 */
private Map<String, PublicationConfig> _publicationConfigs;

/**
 * Private default constructor.
 */
private PublicationManager() {
  CacheManager manager = CacheManager.getInstance();
  
  this._publicationTOCCache = manager.getCache("publication-tocs");
  this._publicationUpdateCache = manager.getCache("publication-updates");
  
  this._publicationConfigs = new ConcurrentHashMap<String, PublicationConfig>();
}

/**
 * @return The singleton instance of this class.
 */
public static PublicationManager singleton() {
  return SINGLETON;
}

/**
 * Clears the publication TOC cache entry for the given publication.
 * 
 * @param pub   The publication whose TOC cache is to be removed.
 */
public final void clearCachedTOC(Publication pub) {
  String key = getCacheKey(pub);
  LOGGER.debug("Clear publication TOC with key={}", key);
  this._publicationTOCCache.remove(key);
}

/**
 * Clears the publication update cache entry for the given publication.
 * 
 * @param pub   The publication whose update cache is to be removed.
 */
public final void clearCachedUpdate(Publication pub) {
  String key = getCacheKey(pub);
  LOGGER.debug("Clear publication update with key={}", key);
  this._publicationUpdateCache.remove(key);
}

/**
 * Gets a NumberedTOC object, either from the cache or by creating it. This is done by parsing
 * the publication's uriids to create DocumentTree, then assembling this into a PublicationTree
 * and generating the FragmentNumbering.
 * @param db       The database.
 * @param pub      The publication whose TOC is to be retrieved.
 * @param update   Whether this method is being called from an update request.
 * @return The publication TOC
 */
public final NumberedTOC getNumberedTOC(Database db, Publication pub, boolean update) throws QueryFailedException {
  String key = getCacheKey(pub);
  // Serializes builds and queued updates for the same publication; the lock is released in finally
  // on every path.
  this._publicationTOCCache.acquireWriteLockOnKey(key);
  NumberedTOC toc;
  try {
    // Retrieve the TOC from cache->update tree as needed
    toc = getCachedTOC(key);
    if (toc == null) {
      // Placeholder with null numbering, which forces the full build below.
      toc = new NumberedTOC(new PublicationTree(), null, null, 
        pub.getDefaultGroupId(), pub.getType(), true, new Date());
    }
    
    // Rebuild only when an update is pending and the caller is an update request, or when
    // numbering was never built.
    if ((toc.updateRequired() && update) || toc.getFragmentNumbering() == null) {
      Group pubgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (pubgroup == null)
        throw new QueryFailedException("Group not found for ID: " + pub.getDefaultGroupId());
      
      PublicationConfig pubconfig = getPublicationConfig(pubgroup, pub.getType());
      
      List<Long> unusedIds;
      Map<Long, DocumentTree> newTrees;
      
      TreeUpdate treeupdate = getCachedUpdate(key);
      // Full parse from the root when numbering is missing or nothing is queued; otherwise only
      // the queued removals and new trees are applied.
      if (toc.getFragmentNumbering() == null || treeupdate == null) {
        LOGGER.debug("TOC cache new key: {}", key);
        unusedIds = new ArrayList<Long>();
        newTrees =  new HashMap<Long, DocumentTree>();
        
        DocumentTree tree = parseDocument(db, pub.getRootURIId(), pubgroup);
        addDescendantTrees(db, tree, "default", -1, pubgroup, pubconfig, toc, 
          newTrees, new ArrayList<Long>());
        
      } else {
        LOGGER.debug("TOC cache update key: {}", key);
        unusedIds = treeupdate.getUnusedIDs();
        newTrees = treeupdate.getNewTrees();
      }
      
      PublicationTree pubtree = toc.getPublicationTree().modify(unusedIds, newTrees, pub.getRootURIId());
      // A fresh list is handed to FragmentNumbering; its contents are logged and queued as the
      // next pending update.
      unusedIds = new ArrayList<Long>();
      HashMap<Long, List<Long>> transclusions = new HashMap<Long, List<Long>>();
      FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconfig, unusedIds, transclusions);
      
      toc = new NumberedTOC(pubtree, numbering, transclusions, 
        pub.getDefaultGroupId(), pub.getType(), false, new Date());
      
      putCachedTOC(key, toc);
      LOGGER.debug("TOC cache unused trees {} key: {}", unusedIds, key);
          
      // Resets the pending update to these IDs and no new trees, so later queued changes start
      // from this state.
      putCachedUpdate(key, new TreeUpdate(unusedIds, new HashMap<Long, DocumentTree>()));
    }
    
  } finally {
    this._publicationTOCCache.releaseWriteLockOnKey(key);
  }
  
  return toc;
}

/**
 * Queues up updates to all cached NumberedTOCs in the TOC cache.
 * 
 * @param update   The update to be queued.
 */
public void addTreeUpdates(UpdateQueue.Update update) {
  // A key may be evicted after listing; getCachedTOC then returns null and the key is skipped.
  @SuppressWarnings("unchecked")
  List<String> keys = this._publicationTOCCache.getKeys();
  for (String key : keys) {
    
    this._publicationTOCCache.acquireWriteLockOnKey(key);
    try {
      
      NumberedTOC toc = getCachedTOC(key);
      if (toc == null)
        continue;
      
      List<Long> transclusions = toc.getTransclusions().get(update.uriid);
      // Only publications that contain the URI, or that have it as a transclusion source, are
      // touched.
      if (toc.getPublicationTree().containsTree(update.uriid) || transclusions != null) {
        
        TreeUpdate treeupdate = getCachedUpdate(key);
        List<Long> unusedIds;
        Map<Long, DocumentTree> newTrees;
        
        if (treeupdate == null) {
          unusedIds = new ArrayList<Long>();
          newTrees = new HashMap<Long, DocumentTree>();
        
        } else {
          unusedIds = treeupdate.getUnusedIDs();
          newTrees = treeupdate.getNewTrees();
        }
        
        if (update.delete) {
          if (!unusedIds.contains(update.uriid)) {
            LOGGER.debug("TOC remove URI ID {} key: {}", update.uriid, key);
            unusedIds.add(update.uriid);
          }
          
        } else if (transclusions == null || transclusions.contains(-1L)) {
          LOGGER.debug("TOC add trees key: {}", key);
          addTrees(update.uriid, toc, newTrees, -1);
        }
        
        if (transclusions != null) {
          for (Long uriid : transclusions) {
            // Each URI that transcludes the updated one is re-parsed with it passed as
            // transcluded, so addDescendantTrees does not skip it as already present.
            addTrees(uriid, toc, newTrees, update.uriid);
          }
        }
        
        // Marks the TOC as stale so the next getNumberedTOC(..., true) applies the queued update.
        if (!toc.updateRequired())
          putCachedTOC(key, toc.update(true));
        
        putCachedUpdate(key, new TreeUpdate(unusedIds, newTrees));
      }
          
    } finally {
      this._publicationTOCCache.releaseWriteLockOnKey(key);
    }
  }
}

/**
 * Generates DocumentTrees for a URI and all its descendants, and then adds them to the
 * given map of new trees.
 * 
 * @param uriid      ID of the URI to generate the trees from.
 * @param toc        NumberedTOC containing the current PublicationTree.
 * @param trees      Map to update with new DocumentTrees.
 * @param transcluded   ID of the URI transcluded by the current URI, if there is one.
 */
private void addTrees(long uriid, NumberedTOC toc, 
    Map<Long, DocumentTree> trees, long transcluded) {
  
  Database db;
  try {
    // Uses its own database connection. A failure to open or parse is logged and this URI's trees
    // are simply not added.
    db = Database.open();
  } catch (OpenDatabaseException ex) {
    LOGGER.error("Unable to open database: {}", ex.getMessage());
    return;
  }
  
  Transaction tr = null;
  try {
    tr = new Transaction(db);
    tr.begin();
    
    Group pubgroup = DatabaseQuery.getGroupById(db, toc.getDefaultGroupId());
    if (pubgroup == null)
      throw new QueryFailedException("Group not found for ID: " + toc.getDefaultGroupId());
    
    PublicationConfig pubconfig = getPublicationConfig(pubgroup, toc.getPublicationType());
    
    DocumentTree tree = parseDocument(db, uriid, pubgroup);
    addDescendantTrees(db, tree, "default", transcluded, pubgroup, pubconfig, 
      toc, trees, new ArrayList<Long>());
    
    tr.commit();
    
  } catch (DatabaseException ex) {
    LOGGER.error("Error parsing document tree for URID {}: {}", uriid, ex.getMessage());
    if (tr != null)
      tr.abort();
  
  } finally {
    db.close();
    db = null;
  }
}

/**
 * Generates DocumentTrees for a URI and all its descendants, and then adds them to the
 * given map of new trees.
 * @param db            The database.
 * @param tree          The tree to add descendants for.
 * @param fragment      The fragment currently transcluded.
 * @param transcluded   ID of the URI transcluded by the current URI, if there is one.
 * @param pubgroup      The publication group.
 * @param config        The publication config.
 * @param toc           The original unmodified NumberedTOC.
 * @param trees         The updated trees.
 * @param addedtrees    All the trees so far added in parsing with this transclusion.
 */
private void addDescendantTrees(Database db, DocumentTree tree, String fragment, long transcluded, 
    Group pubgroup, PublicationConfig config, NumberedTOC toc, Map<Long, DocumentTree> trees, List<Long> addedtrees) {
  
  if (tree == null)
    return;
  
  long uriid = tree.id();
  addedtrees.add(uriid);
  LOGGER.debug("TOC add new tree URI ID: {}", uriid);
  // Trees are stored normalized with the config's title collapse setting. The ID is recorded first
  // so a reference back to it stops at line 639.
  trees.put(uriid, tree.normalize(config.getTocTitleCollapse()));
  
  for (Reference ref : tree.listReferences()) {
    // "default" follows every reference; otherwise only references from the fragment being
    // transcluded are followed.
    if ("default".equals(fragment) || ref.fragment().equals(fragment)) {
      
      // Trees already in the publication are not re-parsed, except the transcluded URI, which must
      // be refreshed.
      if (toc.getPublicationTree().containsTree(ref.uri()) && ref.uri() != transcluded)
        continue;
      
      if (addedtrees.contains(ref.uri()))
        continue;
      
      // A null result from parseDocument ends this branch at the null check.
      DocumentTree referenceTree = parseDocument(db, ref.uri(), pubgroup);
      addDescendantTrees(db, referenceTree, ref.targetfragment(), transcluded, 
        pubgroup, config, toc, trees, addedtrees);
    }
  }
}

/**
 * De-serializes a PSMLDocument into a DocumentTree object.
 * 
 * @param db       The database.
 * @param uriid      The id of the URI being parsed into a tree.
 * @param pubgroup   The publication group.
 * 
 * @return  The DocumentTree representation of the URI, or null if it could not be parsed.
 */
public DocumentTree parseDocument(Database db, long uriid, Group pubgroup) {
  DocumentTree tree = null;
  
  try {
    // Retrieve URI and project group objects
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) {
      LOGGER.error("URI not found for URID {}", uriid);
      return null;
    }
      
    Group group = getDocumentGroup(db, uri, pubgroup);
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, group.getName());
    UserDetails.Builder userdetails = new UserDetails.Builder();
    userdetails.setFlags("admin", "");
    resolver.setTransclude(userdetails.build());
    resolver.setPSMLFormat(true);
    
    try {
      DocumentTreeHandler handler = new DocumentTreeHandler(uriid);
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      parser.parse(resolver.getContent(db), handler);
      tree = handler.get();
      
    } catch (ParserConfigurationException | IOException ex) {
      // Wrapped so the outer catch logs it; every failure in this method ends as a logged error
      // and a null return.
      throw new SAXException(ex);
    }
    
    if (tree == null)
      LOGGER.error("Unable to generate tree instance from parse for URID {}", uriid);
    
  } catch (Exception ex) {
    LOGGER.error("Error parsing document tree for URID {}: {}", uriid, ex.getMessage());
  }
  
  return tree;
}

/**
 * Returns the group to which a document should be associated.
 * 
 * @param db       The database.
 * @param uri      The URI of the document.
 * @param pubgroup   The group of the publication.
 * 
 * @return  The group of the document.
 * 
 * @throws DatabaseException   Should a database error occur.
 */
public static Group getDocumentGroup(Database db, URI uri, Group pubgroup) 
    throws DatabaseException {
  
  //Use the group of the publication by default.
  Group group = pubgroup;
  
  // If we are exporting the publication OUTSIDE of its group, but it is in the
  // default group, then we need to get the default group for URI to process the
  // links (xref and attachments).
  if (!URIRule.isDefaultGroup(uri, group)) {
    // The publication group is kept when the URI belongs to it or when the URI has no default
    // group.
    if (!URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
      Group defgroup = URIRule.getDefaultGroupForURI(uri);
      if (defgroup != null)
        group = defgroup;
    }
  }
  
  return group;
}

/**
 * Gets the PublicationConfig object for the specified project and publication type. 
 * This method will attempt to retrieve it from a cached Map before anywhere else.
 * 
 * @param group    The group whose PublicationConfig we want.
 * @param type       The publication type.
 * 
 * @return The relevant PublicationConfig.
 */
public PublicationConfig getPublicationConfig(Group group, String type) {
  // A null group maps to "default". Owner directory "acme" with type "manual" gives key
  // "acme-manual".
  String template = group == null? "default" : group.getOwnerDirectory();
  String key = template + '-' + type;
  PublicationConfig config = this._publicationConfigs.get(key);
  if (config == null) {
    try {
      File configfile = findConfigFile(template, type);
      if (configfile == null) {
        // Falls back to the default/default config. That call always gets a file path, so the
        // recursion stops there.
        config = getPublicationConfig(null, "default");
      } else {
        LOGGER.debug("Loading publication config for project {}, type {} from file system.", template, type);
        config =  PublicationConfig.loadPublicationConfigFile(configfile);
      }
      // The fallback is cached under the requested key too, so a config file added later is only
      // seen after reloadPublicationConfig.
      this._publicationConfigs.put(key, config);
    } catch (IOException ex) {
      LOGGER.error("Unable to load publication config for project {}, type {}: {}", template, type, ex.getMessage());
      // On IOException an empty config is returned uncached, so the load is tried again on the
      // next call.
      return new PublicationConfig();
    }
  }
  return config;
}

/**
 * Reload a specific publication config
 * @param group    The group
 * @param type     The publication type
 */
public void reloadPublicationConfig(Group group, String type) {
  String template = group.getOwnerDirectory();
  String key = template + '-' + type;
  // Only drops the cached entry; the next getPublicationConfig reloads it. The group must not be
  // null here.
  this._publicationConfigs.remove(key);
}

/**
 * Finds the publication config file for a specified publication type and project.
 * 
 * @param template   The template (project owner directory)
 * @param type       The publication type.
 * 
 * @return The first-found config file file, or null if not found.
 */
private File findConfigFile(String template, String type) {
  if ("default".equals(template) && "default".equals(type)) {
    return new File(Settings.getContextPath() +"/WEB-INF/template/default/publication/default/publication-config.xml");
  
  } else {
    Kit kit = KitFactory.getKit(template, "standard");
    if (kit == null)
      return null;
    
    return KitResources.findFile(kit, new File(Settings.getContextPath()), 
      "publication/" + type + "/publication-config.xml");
  }
}

/**
 * Put an entry in the cache for the NumberedTOC for a publication.
 * 
 * @param key     The cache key for the publication.
 * @param toc      The TOC to cache.
 */
private void putCachedTOC(String key, NumberedTOC toc) {
  LOGGER.debug("Put publication TOC cache with key={}", key);
  this._publicationTOCCache.put(new Element(key, toc));
}

/**
 * Gets the NumberedTOC for a publication from the cache.
 * 
 * @param key    The cache key for the publication.
 * 
 * @return  The NumberedTOC object or null if not found.
 */
private NumberedTOC getCachedTOC(String key) {
  LOGGER.debug("Get publication TOC cache with key={}", key);
  Element el = this._publicationTOCCache.get(key);
  if (el == null)
    return null;
 
  return (NumberedTOC) el.getObjectValue();
}

/**
 * Put an entry in the cache for the update trees for a publication.
 * 
 * @param key          The cache key for the publication.
 * @param treeupdate   The pending tree update for the TOC.
 */
private void putCachedUpdate(String key, TreeUpdate treeupdate) {
  LOGGER.debug("Put publication update cache with key={}", key);
  this._publicationUpdateCache.put(new Element(key, treeupdate));
}

/**
 * Gets the pending tree update for a publication from the cache.
 * 
 * @param key    The cache key for the publication.
 * 
 * @return  The TreeUpdate object or null if not found.
 */
private TreeUpdate getCachedUpdate(String key) {
  LOGGER.debug("Get publication update cache with key={}", key);
  Element el = this._publicationUpdateCache.get(key);
  if (el == null)
    return null;
  
 return (TreeUpdate) el.getObjectValue();
}

/**
 * The string key for putting and getting the publication TOC in the cache.
 * 
 * @param pub  The publication whose TOC we are generating the key for.
 * 
 * @return  The cache key.
 */
private String getCacheKey(Publication pub) {
  // Publication ID 12 on host 3 gives "12-3". The same key is used for both the TOC and update
  // caches.
  return pub.getId() + "-" + pub.getHostId();
}

}
