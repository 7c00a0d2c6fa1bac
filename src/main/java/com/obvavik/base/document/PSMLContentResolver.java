package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve the PSML Content of a URI.
 *
 */
public final class PSMLContentResolver {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentResolver.class);

  /**
   * The uri fetcher.
   */
  private URIFetcher uriFetch;

  /**
   * The database to use.
   */
  private final Database db;

  /**
   * The document resource.
   */
  private final URI uri;

  /**
   * The group name.
   */
  private final String groupName;

  /**
   * Option can be ORIGINAL or a release ID or null indicating the active release
   */
  private Long releaseId;

  /**
   * Flag to indicate which fragment to output.
   */
  private String fragment = null;

  /**
   * Flag to indicate whether the fragmentinfo should be outputed.
   */
  private boolean fragmentinfo = false;

  /**
   * The member associated with the current editing session.
   */
  private Long draftMemberId = null;

  /**
   *
   * @param d     The database to get the edits from.
   * @param u     The document to output.
   * @param gn    The group name.
   */
  public PSMLContentResolver(final Database d, final URI u, final String gn) {
    this.db = d;
    this.uri = u;
    this.groupName = gn;
  }

  /**
   *
   * @param d     The database to get the edits from.
   * @param u     The document to output.
   * @param uf    The uri fetcher to use.
   *
   * @param gn    The group name.
   */
  PSMLContentResolver(final Database d, final URI u, final URIFetcher uf, final String gn) {
    this.db = d;
    this.uri = u;
    // With a fetcher supplied here, getContent does not fetch; the caller must already have
    // fetched the document.
    this.uriFetch = uf;
    this.groupName = gn;
  }

  public void setReleaseId(final Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * Sets which fragment to output.
   *
   * @param frag      The fragment ID (or null if all fragments are to be used).
   * @param memberid  The member associated with the current editing session.
   * @param fraginfo  Whether we should output the fragmentinfo information
   */
  public void setFragment(final String frag, final Long memberid, boolean fraginfo) {
    this.fragment = frag;
    this.draftMemberId = memberid;
    this.fragmentinfo = fraginfo;
  }

  /**
   * Resolve.
   *
   * @return an input stream.
   *
   * @throws URIException If a database access exception or virtually any other error occurs
   */
  public InputStream getContent() throws URIException {
    try {

      // Only when no fetcher was supplied is one created and the document fetched. External and
      // internal URIs need different fetchers.
      if (this.uriFetch == null) {
        // Create the appropriate UriFetcher
        // Expand the internal uri, source database must know about this uri
        if (URIs.isExternal(this.uri)) {
          this.uriFetch = new ExternalURIFetcher(URIRule.getURIString(this.uri), null);
        } else {
          this.uriFetch = new InternalURIFetcher(URIRule.getURIString(this.uri), null);
        }
        // Fetch the original document
        this.uriFetch.getDocument();
        // Any status other than SUCCESS aborts, reporting the status and its message.
        if (this.uriFetch.getStatus() != URIFetcherStatus.SUCCESS) {
          String message = "URIFetcher Status: " + this.uriFetch.getStatus() + " Message: "
              + this.uriFetch.getStatusMessage();
          this.uriFetch.close();
          throw new URIException(message);
        }
      }

      Group mgrp = DatabaseQuery.getGroupByName(this.db, this.groupName);
      if (mgrp == null) {
        // A missing group surfaces to the caller as a URIException, through the catch at the end.
        this.uriFetch.close();
        throw new DatabaseException("Group name=" + this.groupName + " does not exist");
      }
      PSMLContentBuilder builder = new PSMLContentBuilder(this.uri, mgrp, this.db);

      /*
      * Select which release to use. ORIGINAL means latest source changes
      * null means active release likely with drafts applied.
      * Otherwise it is a release id
      */
      XLink release = null;
      // A release ID of 0 selects the original version. Null leaves the builder's default. Any
      // other value is looked up as a release XLink.
      if (this.releaseId != null && this.releaseId.longValue() == 0) {
        builder.setOriginalVersion();
      } else if (this.releaseId != null) {
        release = DatabaseQuery.getXLinkById(this.db, this.releaseId);
        builder.setVersion(release);
      }

      // Set the draft member
      if (this.draftMemberId != null) {
        builder.setDraftMemberId(this.draftMemberId);
      }

      // Use an xml writer to output the result
      XMLWriter psml = new XMLStringWriter(XML.NamespaceAware.Yes);

      try {
        // The "default" fragment only has metadata, so it uses the metadata loader.
        if ("default".equals(this.fragment)) {
          // Get the information of the default fragment including metadata
          MetadataFragmentLoader loader = new MetadataFragmentLoader();
          if (this.fragmentinfo) {
            builder.metadata(psml, loader);
          } else {
            // We just want to have some basic information, use table position of the fragment
            builder.fragment(this.fragment, loader, true, false, psml);
          }
        } else if (this.fragment != null) {

          // check if the document being processed is an actual PSML document
          // since only PSML documents can have fragments
          PSMLContentBuilder.FragmentDetailsLoader loader = null;
          // Only PSML documents are parsed for fragment content; other types are read through
          // metadata alone.
          if ("application/vnd.obvavik.psml+xml".equals(this.uri.getType())) {
            // Only load a fragment
            loader = new FragmentLoader(this.uriFetch);
          } else {
            loader = new MetadataFragmentLoader();
          }

          if (this.fragmentinfo) {
            // Open the fragment details
            psml.openElement("document-fragment");
            // Uses the first locator matching the fragment, or null if there is none.
            Iterator<Locator> locs = this.uri.getLocators(Predicates.predicateLocatorFragment(this.db, this.fragment));
            builder.locator(locs.hasNext() ? locs.next() : null, this.fragment, loader, psml);
          }

          // Only create only this fragment
          builder.fragment(this.fragment, loader, true, false, psml);
          // Closes the document-fragment element, which was opened only when fragmentinfo is set.
          if (this.fragmentinfo) {
            psml.closeElement();
          }

        } else if (!"application/vnd.obvavik.psml+xml".equals(this.uri.getType())) {
          // We just want to have the original uri content of fragment default
          MetadataFragmentLoader loader = new MetadataFragmentLoader();
          // A non-PSML document is assembled entirely by the builder; the document element opened
          // here is closed after the fragments.
          builder.document(null, psml);
          builder.documentInfo(psml);
          builder.fragmentInfo(psml, loader);
          builder.metadata(psml, loader);

          // Output the fragments
          Collection<Locator> locs = this.uri.getLocatorsCol();
          if (!locs.isEmpty()) {
            // The fragments element is left out only when the single locator is "default". For
            // example, locators {default} give none, and {default, a} give fragments containing a
            // alone.
            if (locs.size() != 1 || !"default".equals(locs.iterator().next().getFragment())) {
              psml.openElement("fragments");
              for (Locator loc : locs) {
                // We need to exclude the default fragment
                if (!"default".equals(loc.getFragment())) {
                  builder.fragment(loc.getFragment(), loader, true, true, psml);
                }
              }
              psml.closeElement();
            }
          }

          // Close the document
          psml.closeElement();
        } else {

          // We then check if we have some edited structure
          Date revision = release == null ? this.releaseId != null ? this.uri.getDateCreated() : null
              : release.getDate();
          // The revision date is the release date if a release was found. Otherwise it is the URI
          // creation date when a release ID was set (including 0), or null for the active release.
          XLink structure = DatabaseQuery.getXLinkURIStructure(db, this.uri, mgrp, revision);

          if (structure == null) {
            // Just use the original content to get all details
            parsePSML(builder, psml);
          } else {
            // Create content from the structure, targets and orignal content
            parseStructure(builder, psml, structure.getContents().next().getData());
          }
        }
      } finally {
        // Closes the fetcher even on failure, including a fetcher supplied to the constructor.
        this.uriFetch.close();
      }

      // And convert to input stream
      return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
    } catch (DatabaseException | IOException ex) {
      // Database and I/O failures reach the caller as URIException.
      throw new URIException(ex);
    }
  }

  /**
   * Parse the original PSML document and output the PSML content.
   *
   * @param builder The builder to use to create the PSML content.
   * @param psml    The writer to which to output.
   *
   * @throws URIException       If failing to open
   * @throws IOException        If reading the contents.
   */
  private void parsePSML(final PSMLContentBuilder builder, final XMLWriter psml) throws IOException, URIException {
    try {
      XMLHelpers.parse(this.uriFetch.getContent(), new PSMLContentHandler(builder, psml));
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  /**
   * Parse the original PSML structure and output the PSML content.
   *
   * @param builder   The builder to use to create the PSML content.
   * @param psml      The writer to which to output.
   * @param structure The structure XML as a String.
   *
   * @throws URIException    If failing to open
   */
  private void parseStructure(final PSMLContentBuilder builder, final XMLWriter psml, final String structure)
      throws URIException {
    PSMLStructureHandler handler = new PSMLStructureHandler(builder, psml, this.uriFetch);
    try {
      // The structure string is encoded as UTF-8 before parsing.
      XMLHelpers.parse(new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse structure XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  // Inner classes
  /**
   * A fragment loader just getting the fragment.
   *
   */
  private static class FragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

    private final PSMLFragmentLoader loader = new PSMLFragmentLoader();

    private final URIFetcher fetcher;

    private boolean loaded = false;

    FragmentLoader(URIFetcher uriFetcher) {
      this.fetcher = uriFetcher;
    }

    private void ensureLoaded() {
      if (!this.loaded) {
        try {
          // Parsing happens at most once, on first use.
          XMLHelpers.parse(this.fetcher.getContent(), this.loader);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
        } catch (IOException ex) {
          LOGGER.error("Failed to read original XML: {}", ex.getMessage(), ex);
        }
        // Set even when parsing fails, so a failure is only logged and never retried; later calls
        // return whatever was collected.
        this.loaded = true;
      }
    }

    @Override
    public String getFragmentContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getFragmentContent(fragmentID);
    }

    @Override
    public String getLocatorContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getLocatorContent(fragmentID);
    }

    @Override
    public String getLabels(String fragmentID) {
      ensureLoaded();
      return this.loader.getLabels(fragmentID);
    }

    @Override
    public Collection<String> getFragments() {
      ensureLoaded();
      return this.loader.getFragments();
    }

  }

}
