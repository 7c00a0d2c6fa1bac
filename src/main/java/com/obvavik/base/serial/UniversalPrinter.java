/*
 * Wraps one OutputPrinter and turns domain objects (OAuth clients, comments, discussions, URIs,
 * folders, groups, members, memberships, files, tokens, webhooks and versions) into nested
 * objects, collections and fields for the XML, JSON or CSV printer it holds. The factory methods
 * choose the concrete printer from an OutputType, and the OutputPrinter overrides simply forward
 * to it, so callers can mix raw start/field/end calls with the write methods on the same stream.
 * Each write method opens an element, adds optional fields only when their values are non-null,
 * and closes it, unless a close flag tells it to leave the element open for the caller to add
 * children and close later. Writers call each other: a comment writes its members, context URIs
 * and groups, and a sharing block writes groups. Methods given a Database look up groups, sharing
 * counts and group properties, log query failures, and leave the affected part out rather than
 * throwing.
 */
package com.obvavik.base.serial;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to standardise output in the system whether it is JSON or XML.
 *
 * <p>This class does not worry about validating the output, this is down to the printer
 * being used.
 *
 * <p>This class does however include common implementations of frequent objects used
 * in printing.
 *
 * @see UniversallyPrintable Interface for classes that can be printed easily.
 * @see OutputPrinter     Base class that can be used to print different type of data.
 */
public final class UniversalPrinter extends OutputPrinter {

  /**
   * Maximum number of fields
   */
  private static final int MAX_NB_FIELDS = 15;

  /**
   * Shared by all instances; used only to record lookup and parsing failures that are swallowed so
   * that output can continue.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UniversalPrinter.class);

  /**
   * Path segment that marks a URI as standing for a group rather than a document; the text after
   * it is read as the numeric group id.
   */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  /**
   * Every call, whether forwarded or made by a write method, goes to this printer, so its state
   * (open elements, buffered output) is the only state this class carries.
   */
  private final OutputPrinter out;

  /**
   * Any OutputPrinter can be wrapped, including another UniversalPrinter; the factories below are
   * the usual way to build one.
   */
  public UniversalPrinter(OutputPrinter out) {
    this.out = out;
  }

  /**
   * Builds a printer with no explicit Writer, so output is kept by the concrete printer and read
   * back through toString. CSV is not offered here and falls to the exception, unlike the
   * Writer-based factory below.
   */
  public static UniversalPrinter newWriter(OutputType outputType) {
    switch(outputType) {
      case XML:  return new UniversalPrinter(new XMLOutputPrinter());
      case JSON: return new UniversalPrinter(new JSONOutputPrinter());
    default:     throw new IllegalArgumentException("Unsupported output type "+outputType);
    }
  }

  /**
   * Streams to the given Writer. This factory also accepts CSV; any other type throws
   * IllegalArgumentException.
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType outputType) {
    switch(outputType) {
      case XML:  return new UniversalPrinter(new XMLOutputPrinter(writer));
      case JSON: return new UniversalPrinter(new JSONOutputPrinter(writer));
      case CSV:  return new UniversalPrinter(new CSVOutputPrinter(writer));
      default:     throw new IllegalArgumentException("Unsupported output type "+outputType);
    }
  }

  /**
   * The CSV settings methods only act when the wrapped printer is a CSVOutputPrinter and do
   * nothing for XML or JSON, so callers can set them for any output type. This one names which
   * object's fields become columns.
   */
  public void setCSVOutput(String object, List<String> columns) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setColumns(object, columns);
    }
  }

  /**
   * Columns are taken from the map's keys and headers from its values; keySet and values of the
   * same map iterate in matching order, so each header lines up with its column.
   */
  public void setCSVOutput(String object, Map<String, String> columnsToHeaders) {
    if (this.out instanceof CSVOutputPrinter) {
      CSVOutputPrinter csv = (CSVOutputPrinter) this.out;
      csv.setColumns(object, columnsToHeaders.keySet());
      csv.setHeaders(columnsToHeaders.values());
    }
  }

  /**
   * Replaces the header row only; the column selection set through setCSVOutput stays as it was.
   */
  public void setCSVHeaders(List<String> headers) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setHeaders(headers);
    }
  }

  /**
   * Names the fields that the CSV printer treats as date-times; ignored by other printers.
   */
  public void setCSVDateTimeFields(List<String> fields) {
    if (this.out instanceof CSVOutputPrinter) {
      ((CSVOutputPrinter)this.out).setDateTimeFields(fields);
    }
  }

  /**
   * The type always comes from the wrapped printer, so callers can branch on the real output
   * format even when they only hold this wrapper.
   */
  @Override
  public OutputType getType() {
    return this.out.getType();
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.out.startObject(name, option);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    this.out.field(name, values, option);
  }

  /**
   * The object prints itself against this wrapper rather than the inner printer, so its print
   * method can call the write helpers below as well as the raw field calls.
   */
  public void write(UniversallyPrintable o) {
    o.print(this);
  }

  /**
   * Closing and flushing forward to the wrapped printer, which owns the underlying Writer or
   * buffer.
   */
  @Override
  public void close() {
    this.out.close();
  }

  /**
   * Returns whatever the wrapped printer gives back, typically its buffered output when it was
   * built without a Writer.
   */
  @Override
  public String toString() {
    return this.out.toString();
  }

// Objects that can be printed
// ------------------------------------------------------------------------------------------

  public void writeClient(Client client) {
    // Writes an OAuth client: the identifier, name, consent, confidentiality and grant type are
    // always written and must be non-null, while dates and descriptive strings appear only when
    // set. Token max ages are given in seconds. When the client has a member, a nested member
    // element is written without email.
    this.out.startObject("client");
    if (client.getId() != null) {
      this.out.field("id", client.getId().longValue());
    }
    this.out.field("identifier", client.getIdentifier());
    this.out.field("requires-consent", client.getRequiresConsent().booleanValue());
    this.out.field("confidential", client.getConfidential().booleanValue());
    this.out.field("name", client.getName());
    this.out.field("grant-type", client.getGrantType().toString());
    if (client.getDateCreated() != null) {
      this.out.field("created", ISO8601.DATETIME.format(client.getDateCreated().getTime()));
    }
    if (client.getDateModified() != null) {
      this.out.field("modified", ISO8601.DATETIME.format(client.getDateModified().getTime()));
    }
    if (client.getDateLastToken() != null) {
      this.out.field("last-token", ISO8601.DATETIME.format(client.getDateLastToken().getTime()));
    }
    if (client.getAppName() != null) {
      this.out.field("app", client.getAppName());
    }
    if (client.getWebhookSecret() != null) {
      this.out.field("webhook-secret", client.getWebhookSecret());
    }
    if (client.getRedirectURI() != null) {
      this.out.field("redirect-uri", client.getRedirectURI());
    }
    if (client.getDescription() != null) {
      this.out.field("description", client.getDescription());
    }
    if (client.getClientURI() != null) {
      this.out.field("client-uri", client.getClientURI());
    }
    if (client.getScope() != null) {
      this.out.field("scope", client.getScope());
    }
    // Both ages are converted to seconds before output, so a one-hour access token appears as
    // 3600.
    this.out.field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    this.out.field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));

    if (client.getMember() != null) {
      writeMember(client.getMember());
    }
    this.out.endObject();
  }

  /**
   * Shortest form: no database, no ignored locator, no group list, no discussion id, no emails,
   * and with content and attachments included. Because db is null, no context elements are
   * written.
   */
  public void writeComment(XLink comment) {
    writeComment(comment, null, null, null, false, true, true, false);
  }

  /**
   * Same as the full form with no extra XHTML content and no user details.
   */
  public void writeComment(XLink comment, Database db, Locator ignore, Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails) {
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails, null);
  }

  /**
   * Adds an XHTML rendering as a second content entry, still without user details, so context URIs
   * get no sharing block.
   */
  public void writeComment(XLink comment, Database db, Locator ignore, Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails,
      String XHTMLContent) {
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails,
        XHTMLContent, null);
  }

  /**
   * Writes one comment element. The first reply-to link is loaded only when it is needed for the
   * discussion id, the context or workflow. For workflow comments the context URI is found early
   * so that its display title can replace the comment title. Properties without labels become both
   * a serialised field and a properties collection, and labels become their own field. Then come
   * authors, content, context, attachments and groups; each optional part depends on its flag or
   * on db being non-null.
   */
  public void writeComment(XLink comment, Database db, Locator ignore, Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails,
      String XHTMLContent, UserDetails userdetails) {
    this.out.startObject("comment");
    this.out.field("id", comment.getId().longValue());
    boolean workflow = XLinks.isWorkflow(comment);
    XLink replyto = null;
    URI contextUri = null;
    Locator contextLoc = null;
    // The reply-to link is read only when some later step uses it: the discussion id, the context
    // block (db given) or the workflow context.
    if (discussionid || db != null || workflow) {
      Iterator<XLink> replytos = comment.getReplyTos();
      if (replytos.hasNext()) {
        replyto = replytos.next();
      }
    }
    // A reply reports the id of the comment it replies to, and a root comment reports its own id.
    // For example, a reply with id 57 to comment 12 gives discussionid 12.
    if (discussionid) {
      if (replyto != null) {
        this.out.field("discussionid", replyto.getId().longValue());
      } else {
        this.out.field("discussionid", comment.getId().longValue());
      }
    }
    // Workflow comments take their location from the comment they reply to, or from themselves
    // when they are a root. The URI found here both sets the title below and is reused for the
    // context block.
    if (workflow) {
      if (replyto != null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      } else {
        contextLoc = LocatorRule.getLocatorByXLink(comment);
      }
      if (contextLoc != null) {
        contextUri = contextLoc.getURI();
      }
    }
    if (comment.getContentRole() != null) {
      // A "Documentation-Release" comment that carries a status is reported with the role
      // "Workflow"; every other role is written unchanged.
      this.out.field("contentrole",
            "Documentation-Release".equals(comment.getContentRole()) &&
            comment.getStatus() != null ? "Workflow" :
                comment.getContentRole());
    }
    if (comment.getType() != null) {
      this.out.field("type", comment.getType());
    }
    if (comment.getDate() != null) {
      this.out.field("created", ISO8601.format(comment.getDate().getTime(), ISO8601.DATETIME));
    }
    if (comment.getStatus() != null) {
      this.out.field("status", comment.getStatus());
    }
    if (comment.getPriority() != null) {
      this.out.field("priority", comment.getPriority());
    }
    if (comment.getDueDate() != null) {
      this.out.field("due", ISO8601.format(comment.getDueDate().getTime(), ISO8601.DATETIME));
    }
    // Retrieve any other property
    Map<String, List<String>> props = ObjectProperties.toMap(comment.getProperties());
    Map<String, List<String>> noLabels = null;
    // Labels are taken out of a copy, so that props keeps them for the labels field written
    // further down.
    if (!props.isEmpty()) {
      // Remove labels
      noLabels = new HashMap<>(props);
      noLabels.remove("label");

      // check if output should be printed
      String properties = ObjectProperties.toString(noLabels);
      // The serialised form is checked as well, because properties holding only empty values may
      // still serialise to nothing.
      if (properties != null && !properties.isEmpty()) {
        this.out.field("properties", properties);
      }
    }
    // Set the comment to moderated if it has not been accepted
    if (!comment.getAccepted()) {
      this.out.field("moderated", true);
    }
    // Set the comment to draft if it is not visible for others
    if (comment.getAuthorOnly()) {
      this.out.field("draft", true);
    }
    // The context URI's display title is used only when the comment has a content title of its
    // own; without one, an empty title is written so that the element is always present.
    if (comment.getContentTitle() != null) {
      String title = contextUri != null ? contextUri.getDisplayTitle() : comment.getContentTitle();
      this.out.field("title", title, FieldOption.XML_ELEMENT);
    } else {
      this.out.field("title", "", FieldOption.XML_ELEMENT);
    }

    // Labels
    List<String> labels = props.get("label");
    if (labels != null && !labels.isEmpty()) {
      this.out.field("labels", labels.toArray(new String[0]), FieldOption.XML_ELEMENT);
    }

    // A registered member is written as the author. For an anonymous author, the stored name and
    // email are used, and the "No Email" placeholder is never output as an address.
    if (comment.getMember() != null) {
      writeMember(comment.getMember(), emails, "author", null);
    } else if (comment.getAuthorName() != null || comment.getAuthorEmail() != null) {
      this.out.startObject("author");
      if (emails && comment.getAuthorEmail() != null &&
          !"No Email".equals(comment.getAuthorEmail())) {
        this.out.field("email", comment.getAuthorEmail());
      }
      if (comment.getAuthorName() != null) {
        this.out.field("fullname", comment.getAuthorName(), FieldOption.XML_ELEMENT);
      }
      this.out.endObject();
    }
    if (comment.getModifiedBy() != null) {
      writeMember(comment.getModifiedBy(), emails, "modifiedby", comment.getModifiedDate());
    }
    if (comment.getAssignedTo() != null) {
      writeMember(comment.getAssignedTo(), emails, "assignedto", comment.getAssignedDate());
    }
    // Each value becomes its own property entry, so a name with three values produces three
    // property objects sharing that name.
    if (noLabels != null && !noLabels.isEmpty()) {
      this.out.startCollection("properties");
      for (Map.Entry<String, List<String>> p : noLabels.entrySet()) {
        List<String> values = p.getValue();
        if (values != null && !values.isEmpty()) {
          for (String value : values) {
            this.out.startObject("property");
            this.out.field("name", p.getKey());
            this.out.field("value", value);
            this.out.endObject();
          }
        }
      }
      this.out.endCollection();
    }
    // Only the first Content of the comment is written. XML media types (ending in "/xml" or
    // "+xml") are copied as markup, and anything else is escaped as text.
    if (content) {
      this.out.startCollection("content", CollectionOption.JSON_ONLY);
      Iterator<Content> conti = comment.getContents();
      if (conti.hasNext()) {
        Content cont = conti.next();
        this.out.startObject("content");
        this.out.field("type", cont.getType());
        // There should be only one
        if (cont.getData() != null) {
          if (cont.getType() != null &&
              (cont.getType().endsWith("/xml") || cont.getType().endsWith("+xml"))) {
            this.out.field("value", cont.getData(), FieldOption.XML_COPY);
          } else {
            this.out.field("value", cont.getData(), FieldOption.XML_TEXT);
          }
        }
        this.out.endObject();
      }
      // The extra XHTML rendering is added after the stored content inside the same collection, so
      // in XML both appear as sibling content elements.
      if (XHTMLContent != null) {
        this.out.startObject("content");
        this.out.field("type", "application/xhtml+xml");
        this.out.field("value", XHTMLContent, FieldOption.XML_COPY);
        this.out.endObject();
      }
      this.out.endCollection();
    }
    // The reply-to context is written only when a database is available, because outputURI may
    // need it to resolve general-group paths and sharing.
    if (replyto != null && db != null) {
      this.out.startObject("context");
      if (contextLoc == null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      }
      if (contextLoc != null) {
        // A fragment ending in "//Discussion" has those twelve characters removed, so
        // "section-2//Discussion" is output as "section-2"; the fragment "default" is left out.
        String frag = contextLoc.getFragment();
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment",
                frag.endsWith("//Discussion") ? frag.substring(0, frag.length() -
                 12) : frag);
        }
        contextUri = contextLoc.getURI();
      }
      if (contextUri != null) {
        outputURI(contextUri, userdetails, db);
      }
      this.out.endObject();
    }
    // Locators with no role are treated as contexts and those with a role as attachments. Both
    // lists skip the locator whose id matches ignore, so that the location being viewed is not
    // repeated.
    Collection<LocatorForXLink> lfxs = comment.getLocatorsForXLinkCol();
    if (db != null) {
      // A context element is written for every role-less locator, in addition to the reply-to
      // context above.
      for (Locator locator : lfxs
       .stream()
       .filter(it -> it.getRole() == null)
       .map(it -> it.getLocator())
       .filter(it -> ignore == null || !ignore.getId().equals(it.getId())).collect(Collectors.toList())
      ) {
        String frag = locator.getFragment();
        URI u = locator.getURI();
        // Only add context thread if different
        this.out.startObject("context");
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment",
            frag.endsWith("//Discussion") ? frag.substring(0, frag.length() -
              12) : frag);
        }
        outputURI(u, userdetails, db);
        this.out.endObject();
      }
    }
    if (attachments) {
      List<Locator> locators = lfxs
        .stream()
        .filter(it -> it.getRole() != null)
        .map(it -> it.getLocator())
        .filter(it -> ignore == null || !ignore.getId().equals(it.getId())).collect(Collectors.toList());
      if (!locators.isEmpty()) {
        this.out.startCollection("attachments", CollectionOption.JSON_ONLY);
        for (Locator locator : locators) {
          String frag = locator.getFragment();
          URI u = locator.getURI();
          this.out.startObject("attachment");
          if (frag != null && !"default".equals(frag)) {
            this.out.field("fragment", frag.endsWith(
                "//Discussion") ? frag.substring(0, frag.length() -
                12) : frag);
          }
          // Attachments never receive user details, so no sharing block is written for them even
          // when one was asked for.
          outputURI(u, null, db);
          this.out.endObject();
        }
        this.out.endCollection();
      }
    }
    // Groups are listed only when the caller passes its own groups. Non-admin callers see only
    // public groups and groups in their list, and the internal "admin" group is never output.
    if (groups != null) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      Collection<Group> grpc = XLinkRule.getGroups(comment);
      if (!GroupRule.containsAdminGroup(groups)) {
        // Filter user allowed groups
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      for (Group group : grpc) {
        // Exclude internal group
        if (!"admin".equals(group.getName())) {
          this.out.startObject("group");
          this.out.field("id", group.getId().toString());
          this.out.field("name", group.getName());
          this.out.endObject();
        }
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  /**
   * Writes the context target of a comment. A general-group URI is written as a group, which needs
   * a database lookup; any other URI is left open so that sharing details can be nested inside it
   * before it is closed. When db is null even a general-group URI falls to the ordinary uri
   * branch.
   */
  private void outputURI(URI uri, UserDetails userdetails, Database db) {
    // Detect if the location is a general group
    int i = uri.getPath().indexOf(GENERAL_URI_PATH);
    if (i != -1 && db != null) {
      // Everything after the general segment must parse as a long. For example,
      // ".../com.obvavik.general/42" gives 42, and a non-numeric tail is logged and nothing is
      // written.
      String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
      try {
        Long grpid = Long.parseLong(groupid);
        Group group = DatabaseQuery.getGroupById(db, grpid);
        if (group != null) {
          writeGroup(group);
        } else {
          LOGGER.error("Failed to load group for group id: {}", grpid);
        }
      } catch (NumberFormatException ex) {
        LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group for group id: {}", groupid);
      }
    } else {
      this.writeURI(uri, false);
      if (userdetails != null) {
        this.writeURISharingDetails(uri.getId(), userdetails, db);
      }
      this.out.endObject(); // uri
    }
  }

  /**
   * Writes a discussion with the default element name, with content and attachments, without
   * emails and without sharing details.
   */
  public void writeDiscussion(Discussion disc, Database db, Collection<Group> groups) {
    writeDiscussion(disc, "discussion", db, groups, true, true, false, null);
  }

  /**
   * Writes a discussion or task under the given element name. Task-only fields come from the
   * latest comment. The location is written as a group for general-group URIs or as a uri element
   * otherwise, and all comments of the thread follow in one collection. Nested comments get no
   * database, so they carry no context elements of their own.
   */
  public void writeDiscussion(Discussion disc, String element, Database db,
      Collection<Group> groups, boolean content, boolean attachments, boolean emails,
      UserDetails userdetails) {
    this.out.startObject(element);
    this.out.field("id", disc.getThreadID().longValue());
    if (disc.getTitle() != null) {
      this.out.field("title", disc.getTitle());
    }
    // A reply count of -1 is treated as unknown and omitted, while 0 is still written.
    if (disc.getReplyCount() != null && disc.getReplyCount() != -1) {
      this.out.field("replycount", disc.getReplyCount());
    }
    if (disc.getLastCommentID() != null) {
      this.out.field("lastcommentid", disc.getLastCommentID().toString());
    }
    if (disc.getLastCommentDate() != null) {
      this.out.field("lastcommentdate",
          ISO8601.DATETIME.format(disc.getLastCommentDate().getTime()));
    }
    // The last reply is preferred. If there is none but the last comment id equals the thread id,
    // the thread has only its root comment, and that root is used instead; otherwise there is
    // nothing to take task fields from.
    XLink last = disc.getLastReply() != null ? disc.getLastReply() :
        disc.getThreadID().equals(disc.getLastCommentID()) ? disc.getRootComment() : null;
    if ("task".equals(element) && last != null) {
      if (last.getStatus() != null) {
        this.out.field("status", last.getStatus());
      }
      if (last.getPriority() != null) {
        this.out.field("priority", last.getPriority());
      }
      if (last.getDueDate() != null) {
        this.out.field("due", ISO8601.format(last.getDueDate().getTime(), ISO8601.DATETIME));
      }
    }
    URI uri = disc.getUri();
    if (uri != null) {
      // Detect if the location is a general group
      int i = uri.getPath().indexOf(GENERAL_URI_PATH);
      // Unlike outputURI, a general-group URI with no database writes nothing here instead of
      // falling back to a uri element.
      if (i != -1) {
        if (db != null) {
          String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
          try {
            Long grpid = Long.parseLong(groupid);
            Group group = DatabaseQuery.getGroupById(db, grpid);
            if (group != null) {
              writeGroup(group);
            } else {
              LOGGER.error("Failed to load group for group id: {}", grpid);
            }
          } catch (NumberFormatException ex) {
            LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
          } catch (QueryFailedException ex) {
            LOGGER.error("Failed to load group for group id: {}", groupid);
          }
        }
      } else {
        this.writeURI(uri, false);
        if (userdetails != null) {
          this.writeURISharingDetails(uri.getId(), userdetails, db);
        }
        this.out.endObject(); // uri
      }
    }
    // The locator is skipped for the "default" fragment; a null fragment is logged, not written.
    if (disc.getLocator() != null && !"default".equals(disc.getLocator().getFragment())) {
      String frag = disc.getLocator().getFragment();
      if (frag != null) {
        this.out.startObject("locator");
        this.out.field("fragment", frag.endsWith(
            "//Discussion") ? frag.substring(0, frag.length() -
            12) : frag);
        this.out.endObject();
      } else {
        Long uriid = uri != null ? uri.getId() : null;
        LOGGER.error("Fragment is null for locatorid: {} in uriid: {}",
            disc.getLocator().getId(), uriid);
      }
    }
    if ("task".equals(element) && last != null) {
      if (last.getAssignedTo() != null) {
        this.writeMember(last.getAssignedTo(), emails, "assignedto", last.getAssignedDate());
      }
    }

    this.out.startCollection("comments", CollectionOption.JSON_ONLY);
    if (disc.getRootComment() != null) {
      writeComment(disc.getRootComment(), null, null, groups, false, content, attachments, emails);
    }
    // A loaded reply list is written in full. Otherwise only the last reply is available and
    // written, and a draft reply is appended in either case.
    List<XLink> replies = disc.getReplies();
    if (replies != null) {
      for (XLink xl : replies) {
        writeComment(xl, null, null, groups, false, content, attachments, emails);
      }
    } else if (disc.getLastReply() != null) {
      writeComment(disc.getLastReply(), null, null, groups, false, content, attachments, emails);
    }
    if (disc.getDraftReply() != null) {
      writeComment(disc.getDraftReply(), null, null, groups, false, content, attachments, emails);
    }
    this.out.endCollection();
    this.out.endObject();
  }

  /**
   * Closes the uri element by default; use the three-argument form to nest content before closing.
   */
  public void writeExternalURI(URI uri, GroupForURI gfu) {
    this.writeExternalURI(uri, gfu, true);
  }

  /**
   * Writes a URI as seen through one group link (gfu). The link's title, description and labels
   * replace the URI's own when set, and its created and modified dates replace the URI's only when
   * they are later. Archived and folder flags are set from the link, and the external flag is
   * written as text.
   */
  public void writeExternalURI(URI uri, GroupForURI gfu, boolean close) {
    this.out.startObject("uri");
    this.out.field("id", uri.getId().longValue());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort().intValue());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    this.out.field("external", String.valueOf(URIs.isExternal(uri)));
    if (URIRule.isExternalArchived(uri, gfu)) {
      this.out.field("archived", true);
    }
    if (URIRule.isExternalFolder(uri, gfu)) {
      this.out.field("folder", true);
    }
    if (uri.getDocID() != null) {
      this.out.field("docid", uri.getDocID());
    }
    // Switch media type for Document standard (differs if a new file created)
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      this.out.field("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else if (uri.getType() != null){
      this.out.field("mediatype", uri.getType());
    }
    // Output document type
    if (uri.getBehavior() != null) {
      // The document type is the second dash-separated token of the behavior, so "standard-report"
      // gives "report". A behavior with no dash writes no document type.
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        this.out.field("documenttype", beh[1]);
      }
    }
    if (uri.getSize() != null && uri.getSize() > 0) {
      this.out.field("size", uri.getSize().longValue());
    }
    if (uri.getDateCreated() != null) {
      // The later of the two dates wins, so a link created after the file itself shows when the
      // file joined that group.
      if (gfu != null && gfu.getCreated() != null && gfu.getCreated().after(uri.getDateCreated())) {
        this.out.field("created", ISO8601.format(gfu.getCreated().getTime(), ISO8601.DATETIME));
      } else {
        this.out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
      }
    }
    if (uri.getLastModified() != null) {
      if (gfu != null && gfu.getModified() != null &&
          gfu.getModified().after(uri.getLastModified())) {
        this.out.field("modified", ISO8601.format(gfu.getModified().getTime(), ISO8601.DATETIME));
      } else {
        this.out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
      }
    }
    if (gfu != null && gfu.getTitle() != null) {
      this.out.field("title", gfu.getTitle());
      this.out.field("displaytitle", gfu.getTitle(), FieldOption.XML_ELEMENT);
    } else {
      if (uri.getUserTitle() != null) {
        this.out.field("title", uri.getUserTitle());
      }
      this.out.field("displaytitle", uri.getDisplayTitle(), FieldOption.XML_ELEMENT);
    }
    if (gfu != null && gfu.getDescription() != null) {
      this.out.field("description", gfu.getDescription(), FieldOption.XML_ELEMENT);
    } else if (uri.getDescription() != null){
      this.out.field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
    }
    // Labels are stored as one comma-separated string and output as an array.
    String labels = gfu == null? null : gfu.getLabels();
    if (labels == null) {
      labels = uri.getLabels();
    }
    if (labels != null) {
      this.out.field("labels", Strings.split(labels, ','), FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject(); // uri
    }
  }

  /**
   * Writes a sharing block for an external URI. Visible links are those for the user's groups, and
   * the difference from the total count of links is reported as hidden: 5 links with 3 visible
   * gives hidden 2. The status is "shared" whenever more than one group holds the URI. The finally
   * block closes the sharing element even when a query fails midway.
   */
  public void writeExternalURISharingDetails(Long uriid, UserDetails userdetails, Database db) {
    this.out.startObject("sharing");
    try {
      Collection<String> disp_grps = userdetails.flags().keySet();
      Collection<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uriid, disp_grps);
      // Count hidden
      long total = DatabaseQuery.getGroupForURICount(db, uriid);
      long hidden = total - gfus.size();
      // If count > 1 then shared with group
      this.out.field("status", total > 1 ? "shared" : "private");
      if (hidden > 0) {
       this.out.field("hidden", hidden);
      }
      this.out.startCollection("shares");
      for (GroupForURI gfu: gfus) {
        // Output assigned group and optional sharing details
        this.out.startObject("share");
        // Lists which of title, description and labels this group link overrides, for example
        // "title,labels", with the trailing comma removed; nothing is written when none are set.
        String specific = "";
        if (gfu.getTitle() != null) {
          specific += "title,";
        }
        if (gfu.getDescription() != null) {
          specific += "description,";
        }
        if (gfu.getLabels() != null) {
          specific += "labels,";
        }
        if (specific.endsWith(",")) {
          specific = specific.substring(0, specific.length() - 1);
        }
        if (!specific.isEmpty()) {
          this.out.field("groupspecific", specific);
        }
        writeGroup(gfu.getGroup());

        this.out.endObject(); // share
      }
      this.out.endCollection(); // shares
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
    } finally {
      this.out.endObject();  // sharing
    }
  }

  /**
   * Writes the file relative to the web application's context path, with no extra fields.
   */
  public void writeFile(File f, int recurse, boolean content) {
    writeFile(f, recurse, content, null);
  }

  /**
   * Paths are computed relative to the directory given by the application settings' context path.
   */
  public void writeFile(File f, int recurse, boolean content, FileFields fields) {
    File webapp = new File(Settings.getContextPath());
    writeFile(f, webapp, recurse, content, fields);
  }

  /**
   * Writes one file or folder and, for folders, up to recurse levels of children. A recurse of 0
   * lists no children, and 1 lists direct children only, since each child is written with recurse
   * - 1. The path is the location relative to from with a leading slash, and failure to compute it
   * becomes an IllegalArgumentException. The fields callback adds caller-specific fields for
   * folders, files and missing entries alike.
   */
  public void writeFile(File f, File from, int recurse, boolean content, FileFields fields) {
    String location;
    try {
      location = "/" + Files.path(from, f);
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex);
    }

    this.out.startObject("file");
    this.out.field("name", f.getName());
    this.out.field("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        this.out.field("type", "folder");
        if (fields != null) {
          fields.print(this.out, f, location);
        }

        // List contents
        if (recurse > 0) {
          // Children that are unreadable, hidden or named with a leading dot are skipped. A null
          // array from listFiles (an I/O error) raises IllegalStateException, while an empty
          // folder simply writes no files collection.
          File[] files = f.listFiles(
              file -> file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0);
          if (files == null)
            throw new IllegalStateException("Unable to list file in directory");
          if (files.length > 0) {
            this.out.startCollection("files", CollectionOption.JSON_ONLY);
            for (File x : files) {
              writeFile(x, from, recurse - 1, content, fields);
            }
            this.out.endCollection();
          }
        }
      } else {
        // The media type is guessed from the file, and only text types can have their content
        // included.
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        this.out.field("type", "file");
        if (type != null) {
          this.out.field("media-type", type);
        }
        this.out.field("length", f.length());
        this.out.field("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        this.out.field("text", isText);
        if (fields != null) {
          fields.print(this.out, f, location);
        }
        // Text is decoded with a detected charset. If detection fails, a warning is logged and the
        // content field is omitted while the rest of the element stays.
        if (content) {
          if (isText && f.canRead()) {
            CharBuffer cs = null;
            try {
              cs = CharsetDetector.decode(f);
            } catch (IOException ex) {
              LOGGER.warn("Unable to detect encoding for file");
            }
            if (cs != null)  {
              this.out.field("content", cs.toString(), FieldOption.XML_TEXT);
            }
          }
        }
      }
    } else {
      // A missing file still reports its name, path and a media type guessed from its name, so
      // callers can show a placeholder.
      this.out.field("status", "not-found");
      String type = Medias.getMediaType(f);
      if (type != null) {
        boolean isText = Medias.isText(type);
        this.out.field("media-type", type);
        this.out.field("text", isText);
      }
      if (fields != null) {
        fields.print(this.out, f, location);
      }
    }
    this.out.endObject();
  }

  /**
   * Callback called once per written entry with the inner printer, after the standard fields and
   * before children or content, so the fields it adds land inside the current file element.
   */
  public interface FileFields {
    public void print(OutputPrinter out, File f, String displayedLocation);
  }

  /**
   * Writes a closed group element with the basic fields only, named "group" even for projects.
   */
  public void writeGroup(Group group) {
    writeGroup(group, true, false, true);
  }

  /**
   * The element is named "project" only when asgroup is false and the group is a project. With
   * close false the element stays open, and the caller must add children and end it.
   */
  public void writeGroup(Group group, boolean close, boolean allsettings, boolean asgroup) {
    String type = !asgroup && GroupRule.isProject(group) ? "project" : "group";
    this.out.startObject(type);
    fields(group, allsettings);
    if (allsettings && group.getMessage() != null) {
      this.out.field("message", group.getMessage(), FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Writes group fields into the element the caller has already opened. Settings are stored as
   * single-letter flags in one string: 'p' makes access public and 'm' marks the group common.
   * With allsettings, more letters map to the edit, registration, role, commenting and moderation
   * settings below.
   */
  public void fields(Group group, boolean allsettings) {
    this.out.field("id", group.getId().longValue());
    this.out.field("name", group.getName());
    this.out.field("type", GroupRule.isProject(group) ? "project" : "group",
        FieldOption.JSON_ONLY);
    if (group.getTitle() != null) {
      this.out.field("title", group.getTitle());
    }
    this.out.field("description", group.getDescription());
    this.out.field("owner", group.getOwner());
    // A null flag string is treated as empty, which gives member access, no common flag and the
    // default for each setting.
    String flags = group.getFlags() != null ? group.getFlags() : "";
    String access = "member";
    if (flags.indexOf('p') != -1) {
      access = "public";
    }
    boolean common = flags.indexOf('m') != -1;
    this.out.field("access", access);
    this.out.field("common", common);
    if (group.getHomeURL() != null) {
      this.out.field("relatedurl", group.getHomeURL());
    }
    if (allsettings) {
      // Visibility
      if (group.getControlGroupName() != null) {
        this.out.field("visibility", group.getControlGroupName());
      }
      // Template
      if (group.getOwnerDirectory() != null) {
        this.out.field("template", group.getOwnerDirectory());
      }
      // Details form
      if (group.getDetailsForm() != null) {
        this.out.field("detailstype", group.getDetailsForm());
      }

      boolean editurls = flags.indexOf('u') != -1;
      String registration = "normal";
      // 'r' (moderated) takes precedence over 'c' (confirmed) when both are present.
      if (flags.indexOf('r') != -1) {
      	registration = "moderated";
      } else if (flags.indexOf('c') != -1) {
        registration = "confirmed";
      }
      String defaultrole = "reviewer";
      if (flags.indexOf('t') != -1) {
        defaultrole = "contributor";
      }
      Notification defaultnotify = Notification.forFlags(flags);
      String commenting = "reviewer";
      // 'a' (public commenting) takes precedence over 'o' (contributor commenting).
      if (flags.indexOf('a') != -1) {
        commenting = "public";
      } else if (flags.indexOf('o') != -1) {
        commenting = "contributor";
      }
      String moderation = "reviewer";
      // 'g' gives "all"; otherwise the absence of 'e' gives "email", and only an 'e' without 'g'
      // keeps "reviewer".
      if (flags.indexOf('g') != -1) {
      	moderation = "all";
      } else if (flags.indexOf('e') == -1) {
      	moderation = "email";
      }

      this.out.field("editurls", editurls);
      this.out.field("commenting", commenting);
      this.out.field("moderation", moderation);
      this.out.field("registration", registration);
      this.out.field("defaultrole", defaultrole);
      this.out.field("defaultnotify", defaultnotify.toString());
      if (group.getIndexVersion() != null) {
        this.out.field("indexversion", group.getIndexVersion().intValue());
      }
    }

  }

  /**
   * Works out whether an internal folder is shared before writing. External folders, a missing
   * database or a failed query leave shared null, so the sharing field is omitted.
   */
  public void writeGroupFolder(GroupURI groupuri, boolean close, Database db) {
    Boolean shared = null;
    if (!groupuri.getExternal() && db != null) {
      try {
        shared = GroupURIRule.isShared(db, groupuri);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for GroupURI {}", groupuri.getId(), ex);
      }
    }
    writeGroupFolder(groupuri, close, shared);
  }

  /**
   * Writes a group folder; sharing is written only when the caller knows it. If the public-group
   * check throws, the failure is logged and only the public field is missing.
   */
  public void writeGroupFolder(GroupURI guri, boolean close, Boolean shared) {
    this.out.startObject("groupfolder");
    this.out.field("id", guri.getId().longValue());
    this.out.field("scheme", guri.getScheme());
    this.out.field("host", guri.getHost().getName());
    this.out.field("port", guri.getPort().intValue());
    this.out.field("path", guri.getPath());
    this.out.field("external", guri.getExternal().toString());
    try {
      this.out.field("public", GroupURIRule.belongsToGroup(guri, "public"));
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load public flag for GroupURI {}: {}", guri.getId(), ex.getMessage());
    }
    if (shared != null) {
      this.out.field("sharing", shared.booleanValue() ? "shared" : "private");
    }
    if (close) {
      this.out.endObject(); // groupfolder
    }
  }

  /**
   * Resolves the folder by id and delegates. A failed lookup or unknown id logs and returns
   * without writing anything, so no empty sharing element appears.
   */
  public void writeGroupFolderSharingDetails(Long guriid, UserDetails userdetails, Database db) {
    GroupURI guri;
    try {
      guri = DatabaseQuery.getGroupURIById(db, guriid);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load GroupURI with ID {}", guriid, ex);
      return;
    }
    if (guri == null) {
      LOGGER.error("GroupURI not found with ID {}", guriid);
      return;
    }
    writeGroupFolderSharingDetails(guri, userdetails, db);
  }

  /**
   * A group folder shares the sharing rules of the URI at its truncated path. If that URI cannot
   * be found, nothing is written.
   */
  public void writeGroupFolderSharingDetails(GroupURI guri, UserDetails userdetails, Database db) {
    URI uri;
    try {
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(),
          guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load corresponding URI for GroupURI with ID {}", guri.getId(), ex);
      return;
    }
    if (uri == null) {
      LOGGER.error("Corresponding URI not found for GroupURI with ID {}", guri.getId());
      return;
    }
    writeURISharingDetails(uri.getId(), userdetails, db);
  }

  /**
   * The aliases collection is written only when the host has at least one alias.
   */
  public void writeHost(Host host) {
    this.out.startObject("host");
    this.out.field("id", host.getId().longValue());
    this.out.field("name", host.getName());
    this.out.field("external", host.isExternal());
    Iterator<HostAlias> has = host.getHostAliases();
    if (has.hasNext()) {
      this.out.startCollection("aliases");
      while (has.hasNext()) {
        HostAlias ha = has.next();
        this.out.startObject("alias");
        this.out.field("id", ha.getId().longValue());
        this.out.field("name", ha.getName());
        this.out.endObject();
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  /**
   * Writes a member element named "member", without email, extended dates or admin flag.
   */
  public void writeMember(Member member) {
    writeMember(member, false);
  }

  /**
   * Same as the default member element, with the email optionally included.
   */
  public void writeMember(Member member, boolean includeEmail) {
    writeMember(member, includeEmail, "member", null);
  }

  /**
   * Lets callers name the element (for example "author" or "assignedto") and attach a date to it,
   * without extended dates or the admin flag.
   */
  public void writeMember(Member member, boolean includeEmail, String name, Date date) {
    writeMember(member, includeEmail, false, name, date, false);
  }

  /**
   * Writes a member under the given element name. The submit-preference letters give 'v' on
   * vacation, 't' attachments and 'p' set-password status. The email appears only when requested
   * and allowed for the member. Account lock is checked against both username and email, so a lock
   * on either is reported.
   */
  public void writeMember(Member member, boolean includeEmail, boolean includeExtended,
      String name, Date date, boolean admin) {
    this.out.startObject(name);
    this.out.field("id", member.getId().longValue());
    if (member.getFirstName() != null) {
      this.out.field("firstname", member.getFirstName());
    }
    if (member.getSurname() != null) {
      this.out.field("surname", member.getSurname());
    }
    if (member.getUsername() != null) {
      this.out.field("username", member.getUsername());
    }
    if (member.getExternalUserId() != null) {
      this.out.field("externalid", member.getExternalUserId());
    }
    String flags = member.getSubmitPref() == null ? "" : member.getSubmitPref();
    if (flags.indexOf('v') != -1) {
      this.out.field("onvacation", true);
    }
    if (flags.indexOf('t') != -1) {
      this.out.field("attachments", true);
    }
    // Include owner email
    if (includeEmail && member.getEmail() != null && MemberRule.hasEmail(member)) {
      this.out.field("email", member.getEmail());
    }

    if (includeExtended) {
      if (member.getCreated() != null) {
        this.out.field("created",
            ISO8601.DATETIME.format(member.getCreated().getTime()));
      }
      if (member.getActivated() != null) {
        this.out.field("activated",
            ISO8601.DATETIME.format(member.getActivated().getTime()));
      }
      if (member.getLastPasswordChange() != null) {
        this.out.field("lastpasswordchange",
            ISO8601.DATETIME.format(member.getLastPasswordChange().getTime()));
      }
      if (member.getLastLogin() != null) {
        this.out.field("lastlogin", ISO8601.DATETIME.format(member.getLastLogin().getTime()));
      }
    }
    // A pending password set ('p') is reported before activation state, so an activated member
    // with 'p' still shows "set-password".
    this.out.field("status", flags.indexOf('p') != -1 ? "set-password" :
      MemberRule.isMemberActivated(member) ? "activated" : "unactivated");
    if (AccountLockout.isLoginLocked(member.getUsername()) ||
        AccountLockout.isLoginLocked(member.getEmail())) {
      // Add account is locked
      this.out.field("locked", true);
    }
    if (admin) {
      this.out.field("admin", true);
    }
    if (date != null) {
      this.out.field("date", ISO8601.DATETIME.format(date.getTime()));
    }
    this.out.field("fullname", MemberRule.getFullName(member), FieldOption.XML_ELEMENT);
    this.out.endObject();
  }

  /**
   * Writes a membership with both its member and its group included.
   */
  public void writeMembership(Membership membership, MemberDetailsConfig config,
      MemberDetailsConfig.Visibility visibility, Database db) {
    writeMembership(membership, MembershipFormatOption.GROUP_AND_MEMBER, config, visibility, db);
  }

  /**
   * Enum used for the format option to output membership.
   */
  public enum MembershipFormatOption {

    /** Include details for member and group associated to the membership. */
    GROUP_AND_MEMBER(true, true),
    /** Include details for member associated to the membership. */
    MEMBER_ONLY(true, false),
    /** Include details for group associated to the membership. */
    GROUP_ONLY(false, true);

    /**
     * Read by writeMembership to decide whether the member and the group are nested; the group is
     * never written with all its settings through this path.
     */
    final boolean includeMembers;
    final boolean includegroups;

    private MembershipFormatOption(boolean includeMembers, boolean includegroups) {
      this.includeMembers = includeMembers;
      this.includegroups = includegroups;
    }

  }

  /**
   * Expands the format option into the include flags, with the group's full settings left out.
   */
  public void writeMembership(Membership membership, MembershipFormatOption option,
      MemberDetailsConfig config, MemberDetailsConfig.Visibility visibility, Database db) {
    writeMembership(membership, option.includeMembers, option.includegroups, false, config,
        visibility, db);
  }

  /**
   * Writes a membership with its state, nested member and group, and optional details fields.
   * Subgroup overrides are reported as a comma list such as "listed,role", naming each setting not
   * inherited from the subgroup. Details come from a shared lookup by member, owner and form when
   * the config is shared; otherwise they come from the membership, and a failed lookup still
   * writes the fields without values.
   */
  public void writeMembership(Membership membership, boolean includeMembers, boolean includeGroups,
      boolean groupAllSettings, MemberDetailsConfig config, MemberDetailsConfig.Visibility visibility,
      Database db) {
    this.out.startObject("membership");
    Long id = membership.getMemberForGroupID();
    if (id != null) {
      this.out.field("id", id.longValue());
    }
    this.out.field("email-listed", membership.getListed());
    this.out.field("notification", membership.getNotification().toString());
    this.out.field("status", membership.getStatus().toString());
    Role r = membership.getRole();
    if (r != null) {
      this.out.field("role", r.attribute());
    }
    if (membership.isDeleted()) {
      this.out.field("deleted", true);
    }
    String subgroups = membership.getSubgroupsAsString();
    if (subgroups != null) {
      this.out.field("subgroups", subgroups);
      String override = "";
      if (!membership.isInheritListed()) {
        override += "listed,";
      }
      if (!membership.isInheritNotification()) {
        override += "notification,";
      }
      if (!membership.isInheritRole()) {
        override += "role,";
      }
      if (!override.isEmpty()) {
        this.out.field("override", override.substring(0, override.length() - 1));
      }
    }
    if (membership.getCreated() != null) {
      this.out.field("created", ISO8601.format(membership.getCreated().getTime(), ISO8601.DATETIME));
    }
    // Member
    if (includeMembers) {
      // The member's email is included when the membership is listed, or when visibility is
      // anything other than GROUP.
      writeMember(membership.getMember(),
          membership.getListed() || visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    // Group
    if (includeGroups) {
      Group group = membership.getGroup();
      writeGroup(group, true, groupAllSettings, false);
    }
    // Member details
    if (config != null && db != null) {
      MemberGroupDetails details = null;
      // Get details
      if (config.isShared()) {
        // Get the member group details shared for this project
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db,
              membership.getMember().getId(), membership.getGroup().getOwner(),
              membership.getGroup().getDetailsForm());
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load shared details for membership: {}",
              membership.getMemberForGroupID());
        }
      } else {
        // Get the details defined for this group
        details = membership.getMemberGroupDetails();
      }
      writeMembershipDetails(config, details, visibility);
    }
    this.out.endObject();
  }

  /**
   * Writes membership details fields.
   *
   * @param config The details configuration
   * @param details The details data
   * @param visibility The visibility level
   */
  public void writeMembershipDetails(MemberDetailsConfig config, MemberGroupDetails details,
      MemberDetailsConfig.Visibility visibility) {
    // Add fields for details
    this.out.startCollection("details");
    // Field positions run from 1 to 15; each position is written only when it is visible at this
    // level and configured.
    if (config != null) {
      for (int i = 1; i <= 15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          MemberDetailsConfig.FieldConfig field = config.getFieldConfig(i);
          if (field != null) {
            String value = null;
            this.out.startObject("field");
            this.out.field("position", field.position());
            this.out.field("name", field.name());
            this.out.field("editable", field.isEditable());
            if (field.getTitle() != null) {
              this.out.field("title", field.getTitle());
            }
            if (field.getType() != null) {
              this.out.field("type", field.getType());
            }
            if (details != null) {
              value = details.getField(i);
              if (value != null) {
                this.out.field("value", value, FieldOption.XML_TEXT);
              }
            }
            this.out.endObject();
            // After the field object, the value is repeated as a CSV-only field named after the
            // field, so each details field can become its own CSV column.
            if (value != null) {
              this.out.field(field.name(), value, FieldOption.CSV_ONLY);
            }
          }
        }
      }
    }
    this.out.endCollection();
  }

  /**
   * Writes a token with the actual token value included.
   */
  public void writePersistenToken(PersistentToken token) {
    writePersistenToken(token, true);
  }

  /**
   * Writes a persistent token; issued and expires dates must be set. Pass includeToken false to
   * leave out the actual token value while keeping its metadata, client and member.
   */
  public void writePersistenToken(PersistentToken token, boolean includeToken) {
    this.out.startObject("persistent-token");
    if (token.getId() != null) {
      this.out.field("id", token.getId().longValue());
    }
    this.out.field("scope", token.getScope());
    this.out.field("lifetime", token.maxAge(TimeUnit.SECONDS));
    this.out.field("issued", ISO8601.format(token.getIssuedAt().getTime(), ISO8601.DATETIME));
    this.out.field("expires", ISO8601.format(token.getExpires().getTime(), ISO8601.DATETIME));
    this.out.field("expired", token.hasExpired());
    if (token.getActualToken() != null && includeToken) {
      this.out.field("token", token.getActualToken());
    }
    if (token.getData() != null) {
      this.out.field("data", token.getData());
    }
    if (token.getClient() != null) {
      writeClient(token.getClient());
    }
    if (token.getMember() != null) {
      writeMember(token.getMember());
    }
    this.out.endObject();
  }

  /**
   * Each setting the subgroup leaves unset is written as "inherit", so the field is always
   * present. The notification is lowercased, and the member group is nested as a closed group.
   */
  public void writeSubgroup(GroupForGroup group) {
    this.out.startObject("subgroup");
    this.out.field("id", group.getId().longValue());
    if (group.getListed() != null) {
      this.out.field("listed", group.getListed().booleanValue());
    } else {
      this.out.field("listed", "inherit");
    }
    if (group.getRoleFlags() != null) {
      this.out.field("role", SubGroupRole.forGroupForGroupFlags(group.getRoleFlags()).attribute());
    } else {
      this.out.field("role", "inherit");
    }
    if (group.getNotification() != null) {
      this.out.field("notification", group.getNotification().toLowerCase());
    } else {
      this.out.field("notification", "inherit");
    }
    writeGroup(group.getMemberGroup());
    this.out.endObject();
  }

  /**
   * Writes and closes a uri element with no sharing status.
   */
  public void writeURI(URI uri) {
    writeURI(uri, true, null);
  }

  /**
   * With close false the uri element stays open for the caller to nest elements and end it.
   */
  public void writeURI(URI uri, boolean close) {
    writeURI(uri, close, null);
  }

  /**
   * Writes a URI. Internal folders get a sharing status when a database is given: "shared" if more
   * than one group holds the folder, "private" otherwise. A failed count is logged and only that
   * field is left out. The media type and document type follow the same rules as for external
   * URIs.
   */
  public void writeURI(URI uri, boolean close, Database db) {
    this.out.startObject("uri");
    this.out.field("id", uri.getId().longValue());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort().intValue());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    boolean external = URIs.isExternal(uri);
    this.out.field("external", external);
    // Check if it is shared
    if (!external && "folder".equals(uri.getType()) && db != null) {
      PSQuery<Group> q = DatabaseQuery.queryGroupsByURIIdCol(db, uri);
      try {
        this.out.field("sharing", q.executeCount() > 1 ? "shared": "private");
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }
    if (uri.getDocID() != null) {
      this.out.field("docid", uri.getDocID());
    }
    // Switch media type for Document standard (differs if a new file created)
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      this.out.field("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else {
      this.out.field("mediatype", uri.getType());
    }
    // Output document type
    if (uri.getBehavior() != null) {
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        this.out.field("documenttype", beh[1]);
      }
    }
    if (uri.getDateCreated() != null) {
      this.out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    if (uri.getLastModified() != null) {
      this.out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    if (uri.getUserTitle() != null) {
      this.out.field("title", uri.getUserTitle());
    }
    if (uri.getSize() != null && uri.getSize() > 0) {
      this.out.field("size", String.valueOf(uri.getSize()));
    }
    this.out.field("displaytitle", uri.getDisplayTitle(), FieldOption.XML_ELEMENT);
    if (uri.getDescription() != null){
      this.out.field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
    }
    String labels = uri.getLabels();
    if (labels != null) {
      this.out.field("labels", Strings.split(labels, ','), FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject(); // uri
    }
  }

  /**
   * Writes the sharing block for a URI as seen by one user. Groups are de-duplicated over all
   * folder links, the user's view is filtered, and hidden groups are counted. Each visible group
   * then gets its owner, editable, comment-approval and share settings. A query failure before any
   * share is written closes the sharing element and returns early, so the shares are missing but
   * the output stays balanced.
   */
  public void writeURISharingDetails(Long uriid, UserDetails userdetails, Database db) {
    this.out.startObject("sharing");
    URI uri;
    Collection<GroupURIForGroup> gurifgs;
    try {
      uri = DatabaseQuery.getURIById(db, uriid);
      gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load URI and/or its groups with ID {}", uriid, ex);
      this.out.endObject();
      return;
    }
    // Build list of unique group
    Collection<Group> groups = new ArrayList<>();
    // Record if the document is editable for that group
    Map<Long, Boolean> editable = new HashMap<>();
    for (GroupURIForGroup gurifg : gurifgs) {
      Group group = gurifg.getGroup();
      // A group is editable if any of its folder links allows edits: false followed by true gives
      // true, while true followed by false stays true.
      Boolean e = editable.get(group.getId());
      if (e == null) {
        groups.add(gurifg.getGroup());
        editable.put(group.getId(), gurifg.getEditURIs());
      } else if (!e) {
        // Replace value if no edit for another folder
        editable.put(group.getId(), gurifg.getEditURIs());
      }
    }
    int total = groups.size();
    // The public check runs before filtering, and the public group is left out of the hidden
    // count. For example, 4 unique groups with one public and 2 left after filtering gives 4 - 2 -
    // 1 = 1 hidden.
    boolean pub = GroupRule.containsPublicGroup(groups);
    // Filter user allowed groups
    groups = MemberRule.removeNonAccessibleGroups(groups, userdetails.flags());
    // If count > 1 then shared with group
    int hidden = total - groups.size() - (pub? 1:0);
    // The status is "private" only when at most one group is visible, none are hidden and the URI
    // is not public.
    this.out.field("status", groups.size() <= 1 && hidden <= 0 && !pub? "private" : "shared");
    if (hidden > 0) {
      this.out.field("hidden", hidden);
    }
    if (pub) {
      this.out.field("public", true);
    }
    // Create list of owner groups which can add comments without approval
    // Remove any group which is not a member if group is not public or confidential
    Collection<Group> addcomments = MemberRule.removeNonMemberGroups(groups, userdetails.flags());
    // List of group share edit documents and xrefs. Retrieved from assigned group
    Group def = URIRule.getDefaultGroupForURI(uri);
    String shareedits = null;
    String sharexrefs = null;
    if (def != null) {
      try {
        Properties gp = GroupProperties.get(db, def);
        shareedits = gp.getProperty("shareDocumentEdits", "true");
        sharexrefs = gp.getProperty("shareXrefsWithTarget", "true");
      } catch (QueryFailedException | IOException ex) {
        LOGGER.error("Failed to load group properties for {}: {}", def.getName(), ex);
        this.out.endObject();
        return;
      }
    }

    this.out.startCollection("share", CollectionOption.JSON_ONLY);
    // Output groups
    for (Group agroup : groups) {
      this.out.startObject("share");
      // The default group is reported as owner and always editable unless it is a project. When
      // the URI has no default group, every share is reported editable.
      if (URIRule.isDefaultGroup(uri, agroup) && !GroupRule.isProject(agroup)) {
        this.out.field("owner", true);
        this.out.field("editable", true);
      } else {
        Boolean e = editable.get(agroup.getId());
        this.out.field("editable", def == null || e.booleanValue());
      }
      this.out.field("addcomments", String.valueOf(addcomments.contains(agroup)));
      // A failure loading one group's properties is logged for that group. The finally block still
      // closes its share element, so the remaining shares are written.
      try {
        Properties gp = GroupProperties.get(db, agroup);
        this.out.field("shareedits", shareedits != null? shareedits :
          gp.getProperty("shareDocumentEdits", "true"));
        this.out.field("sharexrefs", sharexrefs != null? sharexrefs :
          gp.getProperty("shareXrefsWithTarget", "true"));
        writeGroup(agroup);
      } catch (IOException ex) {
        LOGGER.error("Failed to output add group {} as XML: {}", agroup.getName(), ex);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group properties for {}: {}", agroup.getName(), ex);
      } finally {
        this.out.endObject();
      }
    }
    this.out.endCollection();
    this.out.endObject();
  }

  /**
   * Writes a webhook. Dates, URL, server, object, format, insecure-SSL flag and status are written
   * without null checks, so they must be set. Name and filters are optional, and the client is
   * nested when present.
   */
  public void writeWebhook(Webhook webhook) {
    this.out.startObject("webhook");
    if (webhook.getId() != null) {
      this.out.field("id", webhook.getId().longValue());
    }
    this.out.field("created", ISO8601.DATETIME.format(webhook.getDateCreated().getTime()));
    this.out.field("modified", ISO8601.DATETIME.format(webhook.getDateModified().getTime()));
    this.out.field("url", webhook.getURL());
    this.out.field("server", webhook.getServer().booleanValue());
    this.out.field("object", webhook.getObject().toString());
    this.out.field("format", webhook.getFormat().toString());
    this.out.field("insecuressl", webhook.getInsecureSSL().booleanValue());
    this.out.field("status", webhook.getStatus().toString());
    if (webhook.getName() != null) {
      this.out.field("name", webhook.getName());
    }
    if (webhook.getProjects() != null) {
      this.out.field("projects", webhook.getProjects());
    }
    if (webhook.getGroups() != null) {
      this.out.field("groups", webhook.getGroups());
    }
    if (webhook.getEvents() != null) {
      this.out.field("events", webhook.getEvents());
    }
    if (webhook.getClient() != null) {
      writeClient(webhook.getClient());
    }
    this.out.endObject();
  }

  /**
   * Writes a version. Its author is written inline with id, names and full name, without email,
   * lock or status. Each non-empty content becomes its own description field, and labels appear
   * only when there is at least one.
   */
  public void writeVersion(XLink version) {
    this.out.startObject("version");
    out.field("id", version.getId().longValue());
    out.field("name", version.getContentTitle());
    out.field("created", ISO8601.format(version.getDate().getTime(), ISO8601.DATETIME));
    if (version.getMember() != null) {
      Member author = version.getMember();
      out.startObject("author");
      out.field("id", String.valueOf(author.getId()));
      out.field("firstname", author.getFirstName());
      out.field("surname", author.getSurname());
      out.field("fullname", MemberRule.getFullName(author), FieldOption.XML_ELEMENT);
      out.endObject();
    }
    for (Content content : version.getContentsCol()) {
      String data = content.getData();
      // At the moment all data is put to unnamespaced /version/description
      // May be use name to output differently
      if (data != null && !data.isEmpty()) {
        out.field("description", content.getData(), FieldOption.XML_ELEMENT);
      }
    }
    // Retrieve labels if any
    String[] labels = Labels.getLabels(version);
    if (labels.length > 0) {
      out.field("labels", labels, FieldOption.XML_ELEMENT);
    }
    this.out.endObject();
  }

  /**
   * Writes a workflow state; the status is always written. The assignee is nested without email
   * and dated with the assignment date.
   */
  public void writeWorkflow(XLink workflow, Date statusChanged) {
    this.out.startObject("workflow");
    this.out.field("status", workflow.getStatus());
    if (workflow.getPriority() != null) {
      this.out.field("priority", workflow.getPriority());
    }
    if (workflow.getDueDate() != null) {
      this.out.field("duedate", ISO8601.DATETIME.format(workflow.getDueDate().getTime()));
    }
    if (statusChanged != null) {
      this.out.field("statuschanged", ISO8601.DATETIME.format(statusChanged.getTime()));
    }
    Member assigned = workflow.getAssignedTo();
    if (assigned != null) {
      this.writeMember(assigned, false, "assignedto", workflow.getAssignedDate());
    }
    this.out.endObject();
  }

  /**
   * Writes a link with every value as an XML element, not an attribute. Related members are given
   * by id only, with no nested member elements.
   */
  public void writeXLink(XLink xl) {
    this.out.startObject("xlink");
    this.out.field("id", xl.getId().longValue(), FieldOption.XML_ELEMENT);
    if (xl.getContentTitle() != null) {
      this.out.field("contenttitle", xl.getContentTitle(), FieldOption.XML_ELEMENT);
    }
    if (xl.getContentRole() != null) {
      this.out.field("contentrole", xl.getContentRole(), FieldOption.XML_ELEMENT);
    }
    if (xl.getPriority() != null) {
      this.out.field("priority", xl.getPriority(), FieldOption.XML_ELEMENT);
    }
    if (xl.getStatus() != null) {
      this.out.field("status", xl.getStatus(), FieldOption.XML_ELEMENT);
    }
    if (xl.getAuthorEmail() != null) {
      this.out.field("authoremail", xl.getAuthorEmail(), FieldOption.XML_ELEMENT);
    }
    if (xl.getAuthorName() != null) {
      this.out.field("authorname", xl.getAuthorName(), FieldOption.XML_ELEMENT);
    }
    if (xl.getProperties() != null) {
      this.out.field("properties", xl.getProperties(), FieldOption.XML_ELEMENT);
    }
    if (xl.getExternalUserId() != null) {
      this.out.field("externaluserid", xl.getExternalUserId(), FieldOption.XML_ELEMENT);
    }
    if (xl.getAccepted() != null) {
      this.out.field("accepted", xl.getAccepted().booleanValue(), FieldOption.XML_ELEMENT);
    }
    if (xl.getAssignedDate() != null) {
      this.out.field("assigneddate", ISO8601.format(xl.getAssignedDate().getTime(),
          ISO8601.DATETIME), FieldOption.XML_ELEMENT);
    }
    if (xl.getDate() != null) {
      this.out.field("date", ISO8601.format(xl.getDate().getTime(),
          ISO8601.DATETIME), FieldOption.XML_ELEMENT);
    }
    if (xl.getDueDate() != null) {
      this.out.field("duedate", ISO8601.format(xl.getDueDate().getTime(),
          ISO8601.DATETIME), FieldOption.XML_ELEMENT);
    }
    if (xl.getModifiedDate() != null) {
      this.out.field("modifieddate", ISO8601.format(xl.getModifiedDate().getTime(),
          ISO8601.DATETIME), FieldOption.XML_ELEMENT);
    }
    if (xl.getStatusChangedDate() != null) {
      this.out.field("statuschangeddate", ISO8601.format(xl.getStatusChangedDate().getTime(),
          ISO8601.DATETIME), FieldOption.XML_ELEMENT);
    }
    // Labels
    String[] labels = Labels.getLabels(xl);
    if (labels != null) {
      this.out.field("labels", labels, FieldOption.XML_ELEMENT);
    }
    if (xl.getMember() != null) {
      this.out.field("member", xl.getMember().getId().longValue(), FieldOption.XML_ELEMENT);
    }
    if (xl.getStatusChangedBy() != null) {
      this.out.field("statuschangedby", xl.getStatusChangedBy().getId().longValue(),
          FieldOption.XML_ELEMENT);
    }
    if (xl.getModifiedBy() != null) {
      this.out.field("modifiedby", xl.getModifiedBy().getId().longValue(), FieldOption.XML_ELEMENT);
    }
    if (xl.getAssignedTo() != null) {
      this.out.field("assignedto", xl.getAssignedTo().getId().longValue(), FieldOption.XML_ELEMENT);
    }
    this.out.endObject();
  }

  /**
   * Pushes any buffered output of the wrapped printer to its destination.
   */
  @Override
  public void flush() {
    this.out.flush();
  }

}
