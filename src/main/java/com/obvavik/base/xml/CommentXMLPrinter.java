/*
 * Renders comments (XLink objects) as "comment" elements. The serialise methods buffer the output
 * in memory and print it once. The short toXML overloads fill in defaults and pass them down to
 * the full form, which writes in this order: attributes, title, labels, people, properties,
 * content, context and attachments, then groups. An optional Database, a locator to skip, a group
 * collection and several flags decide how much is looked up and written. outputURI writes either a
 * linked URI or, for group paths, the group itself, and profiling logs any step that runs slower
 * than a configured threshold.
 */
package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialise a collection of comments and their corresponding documents and attachments as an XML
 * stream.
 */
public final class CommentXMLPrinter implements XMLPrinter<XLink> {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CommentXMLPrinter.class);

  /** Used to lookup group names */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  /** Where to write the result. */
  private final PrintWriter _out;

  /**
   * Creates a CommentXMLPrinter thar will send all data to the print writer specified.
   *
   * @param out The writer where all data should be sent.
   */
  public CommentXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(List<XLink> comments) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("comments");
    for (XLink m : comments) {
      toXML(m, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Iterator<XLink> comments) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("comments");
    while (comments.hasNext()) {
      toXML(comments.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(XLink comment) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(comment, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  public static void toXML(XLink comment, XMLWriter xml) throws IOException {
    // With the defaults there is no db, no ignored locator and no groups, so the group section is
    // skipped; there is no discussion id; content and attachments are on and emails are off.
    // Because db is null, locators without a role and the reply-to context are also skipped.
    toXML(comment, xml, null, null, null, false, true, true, false);
  }

  public static void toXML(XLink comment, XMLWriter xml, Database db, Locator ignore,
                           Collection<Group> groups, boolean discussionid, boolean content, boolean attachments, boolean emails)
          throws IOException {
    toXML(comment, xml, db, ignore, groups, discussionid, content, attachments, emails, null);
  }

  public static void toXML(XLink comment, XMLWriter xml, Database db, Locator ignore,
                           Collection<Group> groups, boolean discussionid, boolean content, boolean attachments, boolean emails,
                           String XHTMLContent) throws IOException {
    // Passes a null XHTMLContent so that only stored content is written.
    toXML(comment, xml, db, ignore, groups, discussionid, content, attachments, emails, XHTMLContent, null);
  }

  public static void toXML(XLink comment, XMLWriter xml, Database db, Locator ignore,
                           Collection<Group> groups, boolean discussionid, boolean content, boolean attachments, boolean emails,
                           String XHTMLContent, UserDetails userdetails) throws IOException {

    // All attributes below are written before the first child element (title), since a start tag
    // can only take attributes until content begins.
    xml.openElement("comment", true);
    xml.attribute("id", comment.getId().toString());

    boolean workflow = XLinks.isWorkflow(comment);
    XLink replyto = null;
    URI contextUri = null;
    Locator contextLoc = null;

    long before = System.currentTimeMillis();

    // The parent comment is fetched only when something needs it: the discussion id, context
    // output (db set), or the workflow locator. Only the first reply-to is used.
    if (discussionid || db != null || workflow) {
      Iterator<XLink> replytos = comment.getReplyTos();
      if (replytos.hasNext()) {
        replyto = replytos.next();
      }
    }

    // A reply takes its parent's id and a root comment takes its own, so a thread root and its
    // replies share one discussion id.
    if (discussionid) {
      if (replyto != null) {
        xml.attribute("discussionid", replyto.getId().toString());
      } else {
        xml.attribute("discussionid", comment.getId().toString());
      }
    }
    profiling("discussionid", before);

    // Get locator for workflows
    if (workflow) {

      if (replyto != null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      } else {
        contextLoc = LocatorRule.getLocatorByXLink(comment);
      }

      // Get URI
      if (contextLoc != null) {
        contextUri = contextLoc.getURI();
      }
    }

    // Attributes
    if (comment.getContentRole() != null) {
      // returns Workflow rather than Documentation-Release if the status is set
      xml.attribute("contentrole", "Documentation-Release".equals(comment.getContentRole())
              && comment.getStatus() != null ? "Workflow" : comment.getContentRole());
    }
    if (comment.getType() != null) {
      xml.attribute("type", comment.getType());
    }
    if (comment.getDate() != null) {
      // Dates are written as ISO 8601 date-times built from their millisecond values.
      xml.attribute("created", ISO8601.format(comment.getDate().getTime(), ISO8601.DATETIME));
    }
    if (comment.getStatus() != null) {
      xml.attribute("status", comment.getStatus());
    }
    if (comment.getPriority() != null) {
      xml.attribute("priority", comment.getPriority());
    }
    if (comment.getDueDate() != null) {
      xml.attribute("due", ISO8601.format(comment.getDueDate().getTime(), ISO8601.DATETIME));
    }
    Map<String, List<String>> props = null;
    Map<String, List<String>> noLabels = null;

    // props is computed even when no properties exist, because labels are read from it further
    // down.
    props = ObjectProperties.toMap(comment.getProperties());

    if (!props.isEmpty()) { // output properties (except Labels!)
      // A copy is made so that removing "label" leaves props intact for the labels element. For
      // example {label:[a,b], color:[red]} gives a properties attribute from {color:[red]} and a
      // labels element from [a,b].
      noLabels = new HashMap<>(props);
      noLabels.remove("label");
      String properties = ObjectProperties.toString(noLabels);

      // When the only key is "label", no properties attribute is written.
      if ((properties != null) && !properties.isEmpty()) {
        xml.attribute("properties", properties);
      }
    }
    // A comment that is not accepted is marked moderated, and a comment visible only to its author
    // is marked as a draft.
    if (!comment.getAccepted()) {
      xml.attribute("moderated", "true");
    }
    if (comment.getAuthorOnly()) {
      xml.attribute("draft", "true");
    }

    // At this point contextUri is set only for workflows. A comment with no content title gets an
    // empty title, even in a workflow.
    if (comment.getContentTitle() != null) {
      // if context exists, then that is the display title
      xml.element("title", contextUri != null ? contextUri.getDisplayTitle() : comment.getContentTitle());
    } else {
      xml.emptyElement("title");
    }

    List<String> labels = props.get("label");
    if ((labels != null) && !labels.isEmpty()) {
      xml.element("labels", Labels.labelsToCommaSeparated(labels.toArray(new String[]{})));
    }

    // Author, assigned-to, modified-by
    before = System.currentTimeMillis();
    // A linked member takes precedence. Otherwise a plain author element is built from the stored
    // name and email, and the email is shown only when emails is true and the value is not the "No
    // Email" marker.
    if (comment.getMember() != null) {
      MemberXMLPrinter.toXML(comment.getMember(), xml, emails, "author", null);
    } else if ((comment.getAuthorName() != null) || (comment.getAuthorEmail() != null)) {
      // if no member, there may be authorName and authorEmail
      xml.openElement("author");
      if (emails && (comment.getAuthorEmail() != null) && !"No Email".equals(comment.getAuthorEmail())) {
        xml.attribute("email", comment.getAuthorEmail());
      }
      if (comment.getAuthorName() != null) {
        xml.element("fullname", comment.getAuthorName());
      }
      xml.closeElement();
    }
    // The editor and the assignee are each written with their own date.
    if (comment.getModifiedBy() != null) {
      MemberXMLPrinter.toXML(comment.getModifiedBy(), xml, emails, "modifiedby",
              comment.getModifiedDate());
    }
    if (comment.getAssignedTo() != null) {
      MemberXMLPrinter.toXML(comment.getAssignedTo(), xml, emails, "assignedto",
              comment.getAssignedDate());
    }
    profiling("members", before);
    // properties
    if ((noLabels != null) && !noLabels.isEmpty()) {
      xml.openElement("properties");
      // One property element is written per value, so a key with two values gives two elements
      // with the same name. Null or empty value lists give none.
      for (Map.Entry<String, List<String>> p : noLabels.entrySet()) {
        List<String> values = p.getValue();
        if ((values != null) && !values.isEmpty()) {
          for (String value : values) {
            xml.openElement("property");
            xml.attribute("name", p.getKey());
            xml.attribute("value", value);
            xml.closeElement();
          }
        }
      }
      xml.closeElement();
    }

    // Content
    if (content) {
      before = System.currentTimeMillis();
      // Only the first stored content item is written.
      Iterator<Content> conti = comment.getContents();
      if (conti.hasNext()) {
        Content cont = conti.next();
        xml.openElement("content", true);
        xml.attribute("type", (cont.getType()));
        if (cont.getData() != null) {
          if ((cont.getType() != null)) {
            // Types ending in "/xml" or "+xml" (such as application/xhtml+xml) are embedded as
            // markup. Other types, including a null type, are written as escaped text.
            if (cont.getType().endsWith("/xml") || cont.getType().endsWith("+xml")) {
              xml.writeXML(cont.getData());
            } else {
              xml.writeText(cont.getData());
            }
          } else {
            xml.writeText(cont.getData());
          }
        }
        xml.closeElement();
      }

      // The supplied XHTML is added as a second content element, and only when content is true.
      if (XHTMLContent != null) {
        xml.openElement("content", true);
        xml.attribute("type", ("application/xhtml+xml"));
        xml.writeXML(XHTMLContent);
        xml.closeElement();
      }
      profiling("content", before);
    }

    before = System.currentTimeMillis();
    // The parent's context is written only when a db is given. The locator found for a workflow is
    // reused, and otherwise it is fetched from the parent.
    if ((replyto != null) && (db != null)) {

      xml.openElement("context", true);
      // If contextLoc was not set above
      if (contextLoc == null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      }
      // locator info
      if (contextLoc != null) {
        String frag = contextLoc.getFragment();
        if (frag != null && !"default".equals(frag)) {
          // The 12-character suffix "//Discussion" is removed, so "sec2//Discussion" becomes
          // "sec2". A fragment of "default" is not written.
          xml.attribute("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag
                  .length() - 12) : frag);
        }
        contextUri = contextLoc.getURI();
      }
      // output URI
      if (contextUri != null) {
        outputURI(xml, db, contextUri, userdetails);
      }
      // The context element is closed even when no locator or URI was found, leaving it empty.
      xml.closeElement();
    }

    // Context and attachments (locators without a role are only output when db is set)
    Collection<LocatorForXLink> lfxs = comment.getLocatorsForXLinkCol();
    for (LocatorForXLink lfx : lfxs) {
      // When db is null, only locators with a role pass, and only if attachments is true. When db
      // is set, role-less locators always pass and role-bearing ones pass when attachments is
      // true.
      if (((db != null) || (lfx.getRole() != null)) && (attachments || (lfx.getRole() == null))) {
        Locator loc = lfx.getLocator();
        // ignore a specified locator
        if ((ignore == null) || !ignore.getId().equals(loc.getId())) {
          String frag = loc.getFragment();
          URI u = loc.getURI();

          // locators without a role are output as context, others as attachments
          if (lfx.getRole() == null) {
            xml.openElement("context", true);
          } else {
            xml.openElement("attachment", true);
          }

          // locator info
          if (frag != null && !"default".equals(frag)) {
            xml.attribute("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag
                    .length() - 12) : frag);
          }

          // output URI, sharing details only for locators without a role
          outputURI(xml, db, u, lfx.getRole() == null ? userdetails : null);

          xml.closeElement();
        }
      }
    }

    profiling("context & attachments", before);
    // Groups are written only when the caller supplies its own groups. Unless that set contains
    // the admin group, the comment's groups are passed through
    // GroupRule.removeOtherNonPublicGroups against it.
    if (groups != null) {
      before = System.currentTimeMillis();
      Collection<Group> grpc = XLinkRule.getGroups(comment);
      if (!GroupRule.containsAdminGroup(groups)) {
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      for (Group group : grpc) {
        // do not output "Admin" group
        if (!"admin".equals(group.getName())) {
          xml.openElement("group");
          xml.attribute("id", group.getId().toString());
          xml.attribute("name", group.getName());
          xml.closeElement();
        }
      }
      profiling("groups", before);
    }

    xml.closeElement();
  }

  /**
   * When the path contains GENERAL_URI_PATH and db is set, the text after that segment is parsed
   * as a group id, so ".../com.obvavik.general/42" loads group 42. A trailing "42/" does not parse
   * and is logged, and a missing group or failed query is also only logged, writing nothing.
   * Without db, such paths fall through to normal URI output.
   */
  private static void outputURI(XMLWriter xml, Database db, URI uri, UserDetails userdetails) throws IOException {

    int i = uri.getPath().indexOf(GENERAL_URI_PATH);
    if (i != -1 && db != null) {
      String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
      try {
        Long grpid = Long.parseLong(groupid);
        Group group = DatabaseQuery.getGroupById(db, grpid);
        if (group != null) {
          GroupXMLPrinter.toXMLForAddgroups(group, xml);
        } else {
          LOGGER.error("Failed to load group for group id: {}", grpid);
        }
      } catch (NumberFormatException ex) {
        LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group for group id: {}", groupid);
      }
    } else {
      URIXMLPrinter.toXMLNewFormat(uri, xml, false);
      if (userdetails != null) {
        URIRule.addSharingDetails(uri.getId(), userdetails, db, xml);
      }
      // This close pairs with the element that toXMLNewFormat leaves open, so any sharing details
      // end up inside it.
      xml.closeElement();
    }
  }

  /**
   * Runs only when DatabaseQuery.profilingPrinter holds a threshold in milliseconds. For example,
   * with a threshold of 50 a step that took 80ms logs "toXML: content ---> 80ms.".
   */
  private static void profiling(String name, long before) {
    if (DatabaseQuery.profilingPrinter != null) {
      long after = System.currentTimeMillis();
      long diff = after - before;
      if (diff > DatabaseQuery.profilingPrinter) {
        LOGGER.warn("toXML: {} ---> {}ms.", name, diff);
      }
    }
  }
}
