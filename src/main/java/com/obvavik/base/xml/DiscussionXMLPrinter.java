/*
 * Writes discussion threads as XML. For each thread it writes its attributes, then either its URI
 * or the group it points to, then the locator fragment, then task fields taken from the latest
 * comment, and finally the comments themselves through CommentXMLPrinter. The serialise methods
 * buffer the output in memory and print it once. The list form delegates to the iterator form, so
 * both wrap the threads in a "discussions" element.
 */
package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialise a collection of discussions as an XML stream.
 */
public final class DiscussionXMLPrinter implements XMLPrinter<Discussion> {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DiscussionXMLPrinter.class);

  /** Where to write the result. */
  private final PrintWriter _out;

  /** Used to lookup group names from URIs */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  /**
   * Creates a DiscussionXMLPrinter thar will send all data to the print writer specified.
   *
   * @param out The writer where all data should be sent.
   */
  public DiscussionXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  @Override
  public void serialise(Discussion disc) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // Passing no db skips group lookups, so a thread whose URI is under the general path writes no
    // URI or group at all.
    toXML(disc, xml, null, null);
    xml.flush();
    this._out.print(xml.toString());
  }
  
  @Override
  public void serialise(Iterator<Discussion> discussions) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("discussions");
    while (discussions.hasNext()) {
      toXML(discussions.next(), xml, null, null);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(List<Discussion> discussions) throws IOException {
    serialise(discussions.iterator());
  }

  public static void toXML(Discussion disc, XMLWriter xml, Database db, Collection<Group> groups) throws IOException {
    // The defaults use the element name "discussion", turn content and attachments on, turn emails
    // off, and pass no user details.
    toXML(disc, "discussion", xml, db, groups, true, true, false, null);
  }

  public static void toXML(Discussion disc, String element, XMLWriter xml, Database db, Collection<Group> groups, boolean content, boolean attachments, boolean emails, UserDetails userdetails) throws IOException {
    xml.openElement(element, true);
    xml.attribute("id", disc.getThreadID().toString());

    if (disc.getTitle() != null) {
      xml.attribute("title", disc.getTitle());
    }

    // A reply count of -1 is left out, just like a null one.
    if (disc.getReplyCount() != null && disc.getReplyCount() != -1) {
      xml.attribute("replycount", disc.getReplyCount().intValue());
    }

    if (disc.getLastCommentID() != null) {
      xml.attribute("lastcommentid", disc.getLastCommentID().toString());
    }

    if (disc.getLastCommentDate() != null) {
      xml.attribute("lastcommentdate", ISO8601.DATETIME.format(disc.getLastCommentDate().getTime()));
    }

    // The last reply is used when present. Otherwise the root comment is used only when the last
    // comment id equals the thread id, meaning the root is the latest comment; in all other cases
    // this is null. Its status, priority, due date and assignee are written only for the "task"
    // element.
    XLink last = disc.getLastReply() != null ? disc.getLastReply() : disc.getThreadID().equals(disc.getLastCommentID()) ? disc.getRootComment() : null;
    if ("task".equals(element) && last != null) {
      if (last.getStatus() != null) {
        xml.attribute("status", last.getStatus());
      }
      if (last.getPriority() != null) {
        xml.attribute("priority", last.getPriority());
      }
      if (last.getDueDate() != null) {
        xml.attribute("due", ISO8601.format(last.getDueDate().getTime(), ISO8601.DATETIME));
      }      
    }

    URI uri = disc.getUri();
    if (uri != null) {
      int i = uri.getPath().indexOf(GENERAL_URI_PATH);
      // Unlike CommentXMLPrinter.outputURI, a general-path URI without a db writes nothing here
      // instead of falling back to normal URI output.
      if (i != -1) {
        if (db != null) {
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
        }
      } else {
        URIXMLPrinter.toXMLNewFormat(uri, xml, false);
        if (userdetails != null) {
          URIRule.addSharingDetails(uri.getId(), userdetails, db, xml);
        }
        // Closes the element that toXMLNewFormat left open, after any sharing details have been
        // added inside it.
        xml.closeElement();
      }
    }
    // A fragment of "default" is skipped. Any other fragment is written with the "//Discussion"
    // suffix removed, as in CommentXMLPrinter, and a null fragment is only logged.
    if (disc.getLocator() != null && !"default".equals(disc.getLocator().getFragment())) {
      String frag = disc.getLocator().getFragment();
      // find the new location fragments
      if (frag != null) {
        xml.openElement("locator", true);
        xml.attribute("fragment", frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        xml.closeElement();
      } else {
        Long uriid = uri != null ? uri.getId() : null;
        LOGGER.error("Fragment is null for locatorid: {} in uriid: {}", disc.getLocator().getId(), uriid);
      }
    }

    if ("task".equals(element) && last != null && last.getAssignedTo() != null) {
      MemberXMLPrinter.toXML(last.getAssignedTo(), xml, emails, "assignedto", last.getAssignedDate());
    }
    // output all or last comments (which are not nested - e.g. replies not nested in replies)
    if (disc.getRootComment() != null) {
      // Comments are written without a db and without discussion ids, so their parent context and
      // role-less locators are omitted.
      CommentXMLPrinter.toXML(disc.getRootComment(), xml, null, null, groups, false, content, attachments, emails);
    }
    List<XLink> replies = disc.getReplies();
    // The full reply list is written when it has been loaded; otherwise only the last reply is
    // written. A draft reply is always appended after them.
    if (replies != null) {
      for (XLink xl : replies) {
        CommentXMLPrinter.toXML(xl, xml, null, null, groups, false, content, attachments, emails);
      }
    } else if (disc.getLastReply() != null) {
      CommentXMLPrinter.toXML(disc.getLastReply(), xml, null, null, groups, false, content, attachments, emails);
    }
    if (disc.getDraftReply() != null) {
      CommentXMLPrinter.toXML(disc.getDraftReply(), xml, null, null, groups, false, content, attachments, emails);
    }
    xml.closeElement();
  }

}
