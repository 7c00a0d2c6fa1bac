package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides some functionality that deals with an XLink Entity or performs common tasks with an
 * XLink.
 */
public final class XLinkRule {

  /**
   * Logger logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkRule.class);

  /**
   * Permitted maximum size of an uploaded attachment.
   */
  private static final int UPLOAD_XLINK_MAX_CONTENT_SIZE = 256000;

  /**
   * Do not allow instantiation: static methods only
   */
  private  XLinkRule() {
    // do nothing
  }

  /**
   * Returns true if the XLink is changed
   * @param xlink
   * @return true if the XLink is changed
   */
  public static boolean archiveXLink(XLink xlink) {
    // A null role becomes "Archive". "Archive" and "Description" are left alone, and an existing
    // "archive-" prefix is not doubled. Example: "Comment" becomes "archive-Comment".
    boolean archived = false;
    String role = xlink.getContentRole();
    if (role == null) {
      xlink.setContentRole("Archive");
      archived = true;
    } else if (!role.startsWith("archive-") && !"Archive".equals(role) && !"Description".equals(
        role)) {
      xlink.setContentRole("archive-" + role);
      archived = true;
    }
    return archived;
  }

  /**
   * Returns the full name of the member or the author name of the xlink.
   *
   * @param xlink XLink who's author's name is to be retrieved.
   *
   * @return The full name of the member or the author name of the xlink.
   */
  public static String getAuthorName(XLink xlink) {
    // A linked member's full name takes priority over the stored author name.
    return xlink.getMember() != null? MemberRule.getFullName(xlink.getMember())
        : xlink.getAuthorName();
  }

  /**
   * Returns all groups that an xlink belongs to.
   *
   * @param xlink The xlink whose members that are required.
   *
   * @return All groups that an xlink belongs to.
   */
  public static Collection<Group> getGroups(XLink xlink) {
    // Returns a new list, so changing it does not change the xlink's groups.
    Collection<Group> groups = new ArrayList<Group>();
    Iterator<GroupForXLink> i = xlink.getGroupsForXLink();
    while (i.hasNext()) {
      GroupForXLink gfx = i.next();
      groups.add(gfx.getGroup());
    }
    return groups;
  }

  /**
   * Returns the main group this XLink belongs to :
   * <ul>
   * <li>exclude admin group
   * <li>exclude public group
   * <li>return only one group
   * </ul>
   *
   * @param xlink the xlis to check.
   *
   * @return the main group for this XLink
   */
  public static Group getMainGroup(XLink xlink) {
    return getMainGroup(getGroups(xlink));
  }

  /**
   * Returns the name of the main group this XLink belongs to.
   *
   * @param xlink the xlis to check.
   *
   * @return the name of the main group for this XLink
   */
  public static String getMainGroupName(XLink xlink) {
    Group main = getMainGroup(xlink);
    // An empty string stands for no main group.
    if (main == null) return "";
    return main.getName();
  }

  /**
   * Returns the main group this XLink belongs to : - exclude admin group - exclude public group -
   * return only one group
   *
   * @param groups the xlis to check.
   *
   * @return the main group for this XLink
   */
  public static Group getMainGroup(Collection<Group> groups) {
    if (groups == null)
      throw new NullPointerException("No groups specified");

    // Returns the first group in iteration order that is neither admin nor public, or null if
    // there is none.
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName())
          && !GroupRule.isPublicGroup(group.getName()))
        return group;
    }
    return null;
  }

  /**
   * Skips public and admin groups. The first group named in the permission's display groups wins
   * at once. Otherwise the first remaining group is kept, and the first later group flagged 'p'
   * replaces it only while the kept one has no 'p' flag. Returns null when only admin or public
   * groups are present.
   */
  public static Group getMainGroup(Collection<Group> grpc, Permissions perm) {
    Iterator<Group> grpi = grpc.iterator();
    Group grp = null;
    Collection<String> disp_grps = perm.getDisplayGroups();
    while (grpi.hasNext()) {
      Group temp_grp = grpi.next();
      if (GroupRule.isPublicGroup(temp_grp.getName())
          || GroupRule.isAdminGroup(temp_grp.getName())) continue;
      if (disp_grps.contains(temp_grp.getName())) {
        grp = temp_grp;
        break;
      } else if (grp == null) {
        grp = temp_grp;
      } else {
        if ((grp.getFlags() == null || grp.getFlags().indexOf('p') == -1)
            && temp_grp.getFlags() != null && temp_grp.getFlags().indexOf('p') != -1) grp = temp_grp;
      }
    }
    return grp;
  }

  /**
   * Adds an xlink to a locator. If this is not null then the xlink will have
   * localised meaning.
   *
   * @param db The database to use.
   * @param xl The xlink to add to the locator.
   * @param uri The uri to which this xlink will be attached.
   * @param locFrag The fragment id of this xlink.
   * @param replyToId the xlink id if this is a reply
   *
   * @throws DatabaseException If there is a problem modifying the database.
   */
  public static void addXLink(Database db, XLink xl, URI uri, String locFrag, Long replyToId)
      throws DatabaseException {
    long limit = 200;
    String keyPrefix = "p";
    String keySuffix = "e";
    // evaluation installations ignore xlinks outside a limited id range
    if ((keySuffix + "val").equals(GlobalSettings.get(keyPrefix + "roductKey"))
        && (xl.getId() < 0 || xl.getId() > 100))
      return;
    if (replyToId != null) {
      // if a reply
      XLink reply_to = DatabaseQuery.getXLinkById(db, replyToId);
      XLink thread_root = XLinks.getThreadRoot(reply_to);
      thread_root.addReplies(xl);
    } else {
      // if root XLink
      LocatorRule.addXLinkToLocator(db, xl, uri, locFrag);
    }
  }

  /**
   * Adds the specified group name to the XLink and persists it into the database.
   * <p>
   * Groups that cannot be found in the database are ignored.
   *
   * @param db     The database.
   * @param xlink  The xlink.
   * @param groups The name of the groups to add.
   *
   * @return Whether a public group was added with this XLink.
   *
   * @throws DatabaseException If there is an error adding the group.
   */
  public static boolean addGroups(Database db, XLink xlink, String[] groups) throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;
    // Add all the groups to the xlink
    if (groups != null) {
      // Unknown names are skipped. There is no check against groups already on the xlink, so
      // repeated names insert repeated relations. The admin group is added afterwards unless it
      // was in the list.
      for (String name : groups) {
        Group group = DatabaseQuery.getGroupByName(db, name);
        if (group != null) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          // need to insert it
          gfx = gfx.insert(db);
          // record whether admin has been added
          if (GroupRule.isAdminGroup(name)) adminAdded = true;
          // record whether public has been added
          if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) isPublic = true;
        }
      }
    }
    // always add admin regardless
    if (!adminAdded) {
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(admin);
      xlink.addGroupsForXLink(gfx);
      // need to insert it
      gfx = gfx.insert(db);
    }
    return isPublic;
  }

  /**
   * Adds the groups to the specified XLink.
   *
   * @param db     The database reference.
   * @param xlink  The xlink.
   * @param groups The list of groups to add.
   *
   * @return True if public group added
   *
   * @throws DatabaseException If there was an error updating the database.
   */
  public static boolean addGroups(Database db, XLink xlink, Collection<Group> groups)
      throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;
    // get the current list of groups for this xlinks
    Collection<Group> cur_groups = getGroups(xlink);
    if (groups != null) {
      for (Group group : groups) {
        // Only groups not already attached are inserted. The public flag is still counted for
        // groups that were already there.
        if (!cur_groups.contains(group)) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          // need to insert it
          gfx = gfx.insert(db);
          // track out if we've added the admin group
          if (GroupRule.isAdminGroup(group.getName())) adminAdded = true;
        }
        // also track if there are any public groups
        if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) isPublic = true;
      }
    }
    // always add admin if one has not been added
    if (!adminAdded) {
      // adminAdded is only set when admin was newly inserted, so admin is checked against the
      // current groups before inserting it.
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      if (!cur_groups.contains(admin)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(admin);
        xlink.addGroupsForXLink(gfx);
        // need to insert it
        gfx = gfx.insert(db);
      }
    }
    return isPublic;
  }

  /**
   * Add a collection of groups and xlinks to the specified uri through the locator for xlinks that
   * match the predicate value. If the predicate is null then any xlinks will be modified and points
   * to the uri.
   *
   * @param db          The database reference.
   * @param uri         The uri.
   * @param source_group
   * @param groups      The names of the groups to add
   * @param predicate   The predicate for the xlink to locator for xlinks.
   *
   * @throws DatabaseException If there was a problem updating the database.
   */
  @SuppressWarnings("unchecked")
  public static void addGroupsByURI(Database db,
                                    URI uri,
                                    Group source_group,
                                    String[] groups,
                                    Object predicate)
      throws DatabaseException {
    // get all the locators for the groups
    Collection<Group> addGroups = new ArrayList<Group>();
    for (String value : groups) {
      if (value == null || value.length() == 0)
        continue;
      Group group = null;
      // Values starting with a digit are tried as a group id first. On a failed parse such as
      // "12abc", or an unknown id, the value is looked up as a name. Null and empty values are
      // skipped.
      if (value.matches("^\\d.*?$")) {
        try {
          group = DatabaseQuery.getGroupById(db, Long.parseLong(value));
        } catch (NumberFormatException e) {
          group = null;
        }
      }
      if (group == null) {
        group = DatabaseQuery.getGroupByName(db, value);
      }
      if (group != null) {
        addGroups.add(group);
      }
    }
    addGroupsByURI(db, uri, source_group, addGroups, predicate);
  }

  /**
   * Add a collection of groups and xlinks to the specified uri through the locator for xlinks that
   * match the predicate value. If the predicate is null then any xlinks will be modified and points
   * to the uri.
   *
   * @param db          The database reference.
   * @param uri         The uri
   * @param sourceGroup [optional] the only xlinks from this group will have groups added.
   * @param addGrpc     The collection of groups to add.
   * @param lfxPredicate   The predicate for the locator for xlinks relationship.
   *
   * @throws DatabaseException If there was a problem updating the database.
   */
  @SuppressWarnings("unchecked")
  public static void addGroupsByURI(Database db,
      URI uri, Group sourceGroup, Collection<Group> addGrpc, Object lfxPredicate)
      throws DatabaseException {
    // Add the admin group for these xlinks
    Group grp = DatabaseQuery.getGroupByName(db, "admin");
    // This adds to the caller's collection, so it must be modifiable. The String[] overload passes
    // its own ArrayList for this reason.
    addGrpc.add(grp);
    // loop through the locators and add groups to the xlinks that point
    Iterator<Locator> loci = uri.getLocators();
    while (loci.hasNext()) {
      Locator loc = loci.next();
      // get the range of xlinks that point to this uri
      Iterator<LocatorForXLink> lfxi =
          lfxPredicate == null ? loc.getXLinksForLocator() : loc.getXLinksForLocator(lfxPredicate);
      // add groups to each of the xlins that point here and its replies
      while (lfxi.hasNext()) {
        LocatorForXLink lfx = lfxi.next();
        XLink xl = lfx.getXLink();
        // check if the groups contain the source URI
        Collection<Group> cur_grpc = getGroups(xl);
        // Root xlinks are filtered by sourceGroup. Each reply is filtered separately below, so a
        // reply can gain groups even when its root did not.
        if (sourceGroup == null || cur_grpc.contains(sourceGroup)) {
          // add the groups
          addGroups(db, xl, addGrpc);
        }
        // get all the replies and add groups to those too
        Iterator<XLink> replies = xl.getReplies();
        while (replies.hasNext()) {
          XLink reply = replies.next();
          cur_grpc = getGroups(reply);
          if (sourceGroup != null && !cur_grpc.contains(sourceGroup)) continue;
          addGroups(db, reply, addGrpc);
        }
      }
    }
  }

  /**
   * Copies an XLink using only the properties specified in this rule. <B>Important</B> The
   * Copy of the XLink will not have any locators set
   *
   * @param db     The database
   * @param xlink  The XLink to create a copy of
   *
   * @return a copy of an XLink based on the specified properties in the rule.
   *
   * @throws DatabaseException if there is a database error
   */
  public static XLink copyXLink(Database db, XLink xlink) throws DatabaseException {
    return copyXLinkWithGroups(db, xlink, getGroups(xlink));
  }

  /**
   * Copies an XLink using only the properties specified in this rule but creates a copy with
   * all the supplied groups for the XLink.  <B>Important</B> The copy of the XLink will not have
   * and locator set.
   *
   * @param db The database
   * @param xlink The XLink to create a copy of
   * @param groups the groups to add for the copy of the XLink
   * @return a copy of an XLink based on the specified properties in the rule.
   *
   * @throws DatabaseException if there is a database error
   */
  public static XLink copyXLinkWithGroups(Database db, XLink xlink, Collection <Group> groups)
    throws DatabaseException {
    if (xlink == null)
      throw new NullPointerException("Cannot copy null xlink");
    // create a new instance
    XLink copy = XLink.create(db);
    // copy all the data from the current xlink and add to the copy
    copy.setAccepted(xlink.getAccepted());
    copy.setActuateDefault(xlink.getActuateDefault());
    copy.setAssignedDate(xlink.getAssignedDate());
    copy.setAssignedTo(xlink.getAssignedTo());
    copy.setAuthorEmail(xlink.getAuthorEmail());
    copy.setAuthorName(xlink.getAuthorName());
    copy.setAuthorOnly(xlink.getAuthorOnly());
    copy.setContentRole(xlink.getContentRole());
    copy.setContentTitle(xlink.getContentTitle());
    copy.setDate(xlink.getDate());
    copy.setDueDate(xlink.getDueDate());
    copy.setExternalUserId(xlink.getExternalUserId());
    copy.setMember(xlink.getMember());
    copy.setModeratorOnly(xlink.getModeratorOnly());
    copy.setModifiedBy(xlink.getModifiedBy());
    copy.setModifiedDate(xlink.getModifiedDate());
    copy.setPriority(xlink.getPriority());
    copy.setProperties(xlink.getProperties());
    copy.setShowDefault(xlink.getShowDefault());
    copy.setStatus(xlink.getStatus());
    copy.setStatusChangedBy(xlink.getStatusChangedBy());
    copy.setStatusChangedDate(xlink.getStatusChangedDate());
    copy.setType(xlink.getType());
    // add all the groups from the original copy
    addGroups(db,copy,groups);
    // create a copy of the content
    Iterator<Content> conti = xlink.getContents();
    while (conti.hasNext()) {
      Content cont = conti.next();
      Content copy_cont = Content.create(db);
      copy_cont.setBinaryData(cont.getBinaryData());
      copy_cont.setData(cont.getData());
      copy_cont.setLabel(cont.getLabel());
      copy_cont.setRole(cont.getRole());
      copy_cont.setTitle(cont.getTitle());
      copy_cont.setType(cont.getType());
      copy.addContents(copy_cont);
    }
    return copy;
  }

  /**
   * Delete the xlink and all its replies.
   *
   * @param db     The database
   * @param xlink  The XLink to delete
   *
   * @throws DatabaseException If there is an error deleting the data
   */
  public static void deleteXLink(Database db, XLink xlink)
      throws DatabaseException {
    // delete all replies
    deleteXLink(db, xlink, false);
  }

  /**
   * Deletes the uri xlink.  If urixlink is false then the loc for xlink between this is also removed.
   *
   * @param db     The database
   * @param xlink  The XLink data
   * @param urixlink if true then the loc for xlink is not removed
   * @throws DatabaseException if there is any error deleting the data
   */
  public static void deleteXLink(Database db, XLink xlink, boolean urixlink)
      throws DatabaseException {
    // delete all replies
    Iterator<XLink> replies = xlink.getReplies();
    // Replies are deleted outright, not moved. For a "publication" reply, its attached-xlink
    // relations are deleted before the reply itself.
    while (replies.hasNext()) {
      XLink reply = replies.next();
      // remove the relationship
      xlink.removeReplies(reply);
      // check for related roles
      if ("publication".equals(reply.getContentRole())) {
        Collection<XLinkForAttachedXLink> attachedto =
            DatabaseQuery.getXLinksForAttachedByAttachedTo(db, reply.getId());
        // delete the relationships
        for (XLinkForAttachedXLink xfax : attachedto) {
          xfax.delete(db);
          xfax = null;
        }
      }
      // delete the reply
      reply.delete(db);
      reply = null;
    }
    // remove and delete the locator and xlink relationship
    if (!urixlink)
      removeXLink(db, xlink, true);
    // delete all the contents
    for (Content c : xlink.getContentsCol()) {
      xlink.removeContents(c);
      c.delete(db);
      c = null;
    }
    // delete all the groups
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      xlink.removeGroupsForXLink(gfx);
      gfx.delete(db);
      gfx = null;
    }
    //delete all attached
    for (XLinkForAttachedXLink xfax : xlink.getAttached()) {
      xlink.removeAttached(xfax);
      xfax.delete(db);
      xfax = null;
    }
    // delete the xlink
    xlink.delete(db);
  }

  /**
   * Delete an XLink, its content, its groups and all its replies. The fragment id of this XLink (if
   * applicable) will be passed onto its replies - even if one of the replies becomes the root
   * XLink.
   *
   * @param db The database
   * @param xlink The xlink to delete
   * @param locator The locator related to the xlink
   * @throws DatabaseException If there is an error of any sort deleting the data
   */
  public static void deleteXLink(Database db, XLink xlink, Locator locator)
      throws DatabaseException {
    // Move the replies to the parent XLinks
    moveReplies(db, xlink, locator);
    // Remove from the locator (only relevant if a root XLink)
    removeXLink(db, xlink, true);
    // Delete all the contents and groups
    for (Content c : xlink.getContentsCol()) {
      c.delete(db);
      c = null;
    }
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      gfx.delete(db);
      gfx = null;
    }

    xlink.delete(db);
  }

  /**
   * When deleting an xlink we have to move its replies to their parent. We also include the
   * locator of the XLink if any.
   *
   * @param db The database
   * @param xlink The xlink to delete
   * @param locator The uri to attach the xlink
   * @throws DatabaseException if there is a problem accessing the DB
   */
  public static void moveReplies(Database db, XLink xlink, Locator locator)
      throws DatabaseException {
    // Get all replies
    Collection<XLink> replies = xlink.getRepliesCol();
    // Get the first of the replies (if any), this will become the root XLink
    XLink first_reply = replies != null && !replies.isEmpty()? replies.iterator().next() : null;
    // The first reply in iteration order takes over the locator and becomes the new root. All
    // other replies are moved under it before the deleted xlink lets go of it. With no replies
    // nothing changes.
    if (first_reply != null) {
      LocatorRule.addXLinkToLocator(db, first_reply, locator);
      // Move the replies to the first reply
      if (replies != null) {
        for (XLink reply : replies) {
          if (!reply.getId().equals(first_reply.getId())) {
            first_reply.addReplies(reply);
            xlink.removeReplies(reply);
          }
        }
      }
      // Remove itself as the parent
      xlink.removeReplies(first_reply);
    }
  }

  /**
   * Checks if the xlink is a task. The thread is a task if its root or any of its replies:
   * <ul>
   * <li>Its status is not null.
   * <li>Is not archived.
   * <li>The xlink has been accepted.
   * </ul>
   *
   * @param xl The xLInk to check
   *
   * @return true if xLink is regarded as a task, otherwise false
   */
  public static boolean isTask(XLink xl) {
    // Get the root.
    XLink root = XLinks.getThreadRoot(xl);
    // Check the root
    if (hasStatusAcceptedAndNotArchived(root)) return true;

    // Get all replies
    Iterator<XLink> replies = root.getReplies();
    // Check them all
    while (replies.hasNext()) {
      // The whole thread is checked from its root, so passing any reply gives the same answer.
      if (hasStatusAcceptedAndNotArchived(replies.next())) return true;
    }
    return false;
  }

  /**
   * Checks if an XLink for this group requires completing.
   * Checks the following:
   *
   * <ul>
   *     <li>root XLink for this group alone has a status and is not archived</li>
   *     <li>if the root XLink for the target group(s) is not archived and has a status attached to this group</li>
   *     <li>any reply attached to the target group that is not archived and has a status</li>
   * </ul>
   *
   * @param xl    The XLink to check
   * @param group The group of interest
   * @param db The database
   *
   * @return true if an XLink attached to the specified group requires completion.
   * 
   * @throws QueryFailedException if there was an error accessing the xlink replies
   */
  public static boolean isTask(XLink xl, Group group, Database db) throws QueryFailedException {
    // get the root
    XLink root = XLinks.getThreadRoot(xl);
    // check the root
    if (hasStatusAcceptedAndNotArchived(root) && belongsToGroup(xl, group)) return true;
    // Get all replies
    Collection<XLink> replies = DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, root, Collections.singletonList(group.getName()), false, true);
    // Check them all
    for (XLink reply : replies) {
      // Each reply returned for the group is checked again with the same task rule.
      if (hasStatusAcceptedAndNotArchived(reply)) return true;
    }
    return false;
  }

  /**
   * Determines if a thread is regarded as a task.
   * <p>
   * For this to be true, the xlink must have a status and the XLink must be accepted and not archived.
   * </p>
   *
   * @param xl the XLink to check.
   *
   * @return true if regarded as a task.
   */
  private static boolean hasStatusAcceptedAndNotArchived(XLink xl) {
    // A thread item counts as a task only if it has a status, is accepted, and is not archived.
    return xl.getStatus() != null && xl.getAccepted() && !XLinks.isArchived(xl);
  }

  /**
   * Determines whether an XLink should be indexed using its role. The index is for resource
   * discovery on the web.
   *
   * <p>These roles are indexable:</p>
   *
   * <ul>
   * <li>Comment</li>
   * <li>File Attachment</li>
   * <li>archive-Comment</li>
   * <li>archive-File Attachment</li>
   * <li>Workflow</li>
   * </ul>
   *
   * @param xlink the XLink to check
   *
   * @return <code>true</code> if indexable; <code>false</code> otherwise
   */
  public static boolean isIndexable(XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    // Exact, case-sensitive matches only; for example "archive-Workflow" is not indexable.
    return "Comment".equals(role)
        || "File Attachment".equals(role)
        || "archive-Comment".equals(role)
        || "archive-File Attachment".equals(role)
        || "Workflow".equals(role);
  }


  /**
   * Is a public group this XLink belongs to.
   *
   * @param xlink -
   *
   * @return true if one of the groups for this xlink is public
   */
  public static boolean isPublic(XLink xlink) {
    Iterator<GroupForXLink> grpi = xlink.getGroupsForXLink();
    while (grpi.hasNext()) {
      GroupForXLink gfxl = grpi.next();
      Group group = gfxl.getGroup();
      if (group.getFlags() != null && group.getFlags().indexOf('p') != -1)
        return true;
    }
    return false;
  }

  /**
   * Converts the string due date to a date object.
   *
   * @param duedate string representation of the due date
   * @param offset  the offset that the string specifies
   *
   * @return the due date as a date; null if no due date was specified
   */
  public static Date parseDueDate(final String duedate, final int offset) throws ParseException {
    if (duedate == null || duedate.length() == 0)
      return null;
    Date date = null;
    // 18 h × 3,600,000 ms = 64,800,000 ms. Example: server raw offset 0 and offset 36,000,000
    // (UTC+10) give the parsed instant − 10 h + 18 h, which is 8 hours after it. getRawOffset
    // ignores daylight saving.
    final int eighteen_hours = 64800000;
    // adjust times for offset and then to change the time to 18:00
    final int serverTimezone = TimeZone.getDefault().getRawOffset();
    // A ten-character value is taken as a date without a time. It is moved from the caller's
    // offset onto server time and pushed to 18:00. Any other length must be a full ISO 8601
    // date-time and is returned unchanged; offset is then ignored.
    if (duedate.length() == 10) {
      date = ISO8601.CALENDAR_DATE.parse(duedate);
      // adjustment for the offset
      date.setTime(date.getTime() + serverTimezone - offset + eighteen_hours);
    } else
    {
      date = ISO8601.DATETIME.parse(duedate);
    }
    return date;
  }

  /**
   * Determines whether an XLink belongs to the specified group.
   *
   * @param xl The xlink to check for membership of the group
   * @param group The group to check for membership
   *
   * @return true if the XLink is a member of the specified group
   */
  public static boolean belongsToGroup (XLink xl, Group group) {
    if (xl == null || group == null) return false;
    for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
      // Groups are compared by id value, not by object identity.
      if (gfx.getGroup().getId().longValue() == group.getId().longValue()) return true;
    }
    return false;
  }

  /**
   * Modify the groups on the xlink to the collection of groups.
   *
   * @param db     The database.
   * @param xlink  The xlink
   * @param groups The collection of groups.
   *
   * @throws DatabaseException If error occurs updating the database.
   */
  public static boolean modifyGroups(Database db, XLink xlink, Collection<Group> groups)
      throws DatabaseException {
    boolean isPublic = false;
    // The ArrayList copy is made so the admin group can be added without changing the caller's
    // collection. A null collection throws here.
    Collection<Group> cur_grps = getGroups(xlink);
    // make a copy
    Collection<Group> modifiableGroups = new ArrayList<Group>(groups);

    // always add the admin group
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    if (!modifiableGroups.contains(admin)){
      modifiableGroups.add(admin);
    }

    // loop through each group checking if added to an xlink.  If not then add it.
    for (Group group : modifiableGroups) {
      // special case always ignore global groups : maybe this should be an error
      if (GroupRule.isPublicGroup(group.getName()))
        continue;
      // add the xlink only if it wasn't added before
      if (!cur_grps.contains(group)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(group);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
        // Recording each insert stops duplicate entries in the input from inserting the same group
        // twice.
        cur_grps.add(group);
      }
      // check if this is a public group
      if (group.getFlags() != null && group.getFlags().indexOf('p') != -1)
        isPublic = true;
    }
    // check each group in the xlink to see if it is in the groups
    Iterator<GroupForXLink> curi = xlink.getGroupsForXLink();
    // Any attached group not in the new list is detached and deleted. The admin group is always
    // kept because it was added to the list above.
    while (curi.hasNext()) {
      GroupForXLink gfx = curi.next();
      Group group = gfx.getGroup();
      if (!modifiableGroups.contains(group)) {
        xlink.removeGroupsForXLink(gfx);
        gfx.delete(db);
        gfx = null;
      }
    }
    return isPublic;
  }

  /**
   * Removes an xlink from a uri.  Only the relationship is removed, the data for the xlink,
   * contents, groups and replies are not removed.
   *
   * @param db The database to use
   * @param xlink
   * @param allLocators true if all relationships between the xlink and all locators are removed.
   *                    false to remove only the relationship with one locator
   *
   * @throws DatabaseException if error occurs during database update
   */
  public static void removeXLink(Database db, XLink xlink, boolean allLocators)
      throws DatabaseException {
    // find the root of the xlink and remove it as a reply
    XLink thread_root = XLinks.getThreadRoot(xlink);
    // A reply is only detached from its root; its locators are left alone. A root is detached from
    // its locators.
    if (xlink != thread_root) {
      thread_root.removeReplies(xlink);
    } else {
      if (allLocators == true) {
        LocatorRule.removeAllXLinkLocators(db, xlink);
      } else {
        // remove the locator
        LocatorForXLink locfxl = LocatorRule.getLocatorForXLinkByXLink(xlink);
        Locator loc = locfxl.getLocator();
        xlink.removeLocatorsForXLink(locfxl);
        loc.removeXLinksForLocator(locfxl);
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }

  /**
   * Removes attachments from an xlink. Attachments are regarded as the LocatorForXLinks with a not
   * null role.
   *
   * @param db     The database to use
   * @param xlink
   *
   * @throws DatabaseException if error occurs during database update
   */
  public static void removeAttachments(Database db, XLink xlink)
      throws DatabaseException {
    // loop through all locators for the xlink
    // remove those that have a role - these are attachments
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      // check for a role
      if (locfxl.getRole() != null) {
        // remove from the xlilnk
        xlink.removeLocatorsForXLink(locfxl);
        // remove from the locator
        loc.removeXLinksForLocator(locfxl);
        // remove the locator for xlink from the database
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }

  /**
   * Returns the complete list of groups who are allowed to see this xLink
   *
   * @param xref The XRef xLink instance; the XLink to get the groups for
   * @param db the database;
   *
   * @return The collection of Group objects
   *
   * @throws DatabaseException if there is an issue getting the groups from the database
   */
  public static Collection<Group> getXRefGroups(XLink xref, Database db) throws DatabaseException {
    URI source = null;
    URI target = null;

    // A locator whose role contains "xref-source" is the source; this also matches
    // "xref-source-manual-link". Any other locator is the target, and if there are several the
    // last one wins.
    for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {
      URI uri = lfx.getLocator().getURI();
      if (lfx.getRole() != null && lfx.getRole().contains("xref-source"))
        source = uri;
      else
        target = uri;
    }

    // An invalid xref is only logged. The method goes on with whichever end is known.
    if (source == null || target == null) {
      LOGGER.error("Found invalid XRef XLink (id {}) with no source or target", xref.getId());
    }

    Group main = source == null? null : URIRule.getDefaultGroupForURI(source);
    Collection<Group> all = new ArrayList<Group>(GroupRule.getEditGroups(db, main, source));
    // Sharing with the target defaults to true. It stays true when there is no default source
    // group or when its properties fail to load. A loaded group property defaults to "false".
    boolean shareWithTarget = true;
    if (main != null) {
      try {
        shareWithTarget = "true".equals(GroupProperties.get(db, main).getProperty("shareXrefsWithTarget", "false"));
      } catch (IOException ex) {
        LOGGER.error("Failed to load property shareXrefsWithTarget for group {}: {}", main.getName(), ex.getMessage());
      }
    }
    if (shareWithTarget && target != null) {
      Collection<Group> targetGroups = DatabaseQuery.getGroupsByURIIdCol(db, target.getId());
      for (Group gp : targetGroups) {
        if (!all.contains(gp)) all.add(gp);
      }
    }
    return all;
  }

  /**
   * Gets a valid release for the uri with a matching version
   *
   * @param db             The data of type Database
   * @param uri            The data of type URI
   * @param group          The group that we are getting the release for.
   * @param releaseID      The id of the required release
   * @param releaseVersion
   *
   * @return the release xlink id, -1 if the release id is unknown, 0 for the current document
   *         or null if no release was requested.
   *
   * @throws QueryFailedException
   */
  public static Long getValidRelease(Database db, URI uri, Group group, Long releaseID,
      String releaseVersion) throws QueryFailedException {
    return getValidRelease(db, uri, group, releaseID, releaseVersion, (Publication)null);
  }

  /**
   * Gets a valid release for the uri with a matching version
   *
   * @param db             The data of type Database
   * @param uri            The data of type URI
   * @param group          The group that we are getting the release for.
   * @param releaseID      The id of the required release
   * @param releaseVersion
   *
   * @return the release xlink id, -1 if the release id is unknown, 0 for the current document
   *         or null if no release was requested.
   *
   * @throws QueryFailedException
   */
  public static Long getValidRelease(Database db, URI uri, Group group, Long releaseID,
      String releaseVersion, Publication pub) throws QueryFailedException {
    // An empty string and "current" both mean no version was requested.
    if ("".equals(releaseVersion) || "current".equals(releaseVersion)) releaseVersion = null;
    // do a quick check if there is no releaseID or releaseVersion return null
    if (releaseID == null && releaseVersion == null) return null;
    // a release id of 0 means the current document
    if (releaseID != null && releaseID == 0) {
      return (long) 0;
    }
    // check if the released version should be a number
    Double release_num = null;
    try {
      if (releaseVersion != null) release_num = Double.valueOf(releaseVersion);
    } catch (NumberFormatException ignored) { }

    // check if the released version should be a date
    Date release_date = null;
    try {
      if (releaseVersion != null) release_date = ISO8601.CALENDAR_DATE.isParsable(releaseVersion)? ISO8601.CALENDAR_DATE.parse(releaseVersion) : null;
    } catch (ParseException ex) {
      LOGGER.warn("Invalid version date: {}: {}", releaseVersion, ex.getMessage());
    }

    XLink xlinkPub = pub == null ? null : DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    Collection<XLink> releases = URIRule.getReleasesForURI(db, uri, group.getName(), xlinkPub);
    XLink tempVersion = null;
    double temp_version_num = 0d;
    Date temp_version_date = null;
    for (XLink xl : releases) {
      String version = xl.getContentTitle();
      // An explicit release id wins over any version. It must match one of the group's releases
      // exactly, otherwise the loop falls through to -1.
      if (releaseID != null) {
        // check for exact match
        if (releaseID.equals(xl.getId())) return releaseID;
        continue;
      }
      // Numeric request: pick the greatest numeric title not above it, and on equal numbers the
      // higher id. Example: titles "1.0", "1.5", "2.0" and request "1.7" give the "1.5" release.
      // The running best starts at 0 and a tie needs an existing candidate, so titles of 0 or
      // below are never chosen. Non-numeric titles are skipped.
      if (release_num != null) {
        // test for less than and use the most significant
        try {
          double version_num = Double.parseDouble(version);
          if (version_num <= release_num
              && version_num >= temp_version_num
              && (version_num > temp_version_num
                  || (tempVersion != null && xl.getId() > tempVersion.getId()))) {
            // we have a candidate
            tempVersion = xl;
            temp_version_num = version_num;
          }
        } catch (NumberFormatException ignored) {
        }
        continue;
      }
      // Date request: pick the latest calendar-date title on or before the requested day, with the
      // day compared through sameDate, and on the same day the higher id. Only reached when the
      // version did not parse as a number.
      if (release_date != null) {
        try {
          Date version_date = null;
          try {
            version_date = ISO8601.CALENDAR_DATE.isParsable(version)? ISO8601.CALENDAR_DATE.parse(version) : null;
          } catch (ParseException ex) {
            LOGGER.warn("Invalid version date {} for {}: {}", releaseVersion, xl.getId(), ex.getMessage());
          }

          if (version_date != null
              && (version_date.before(release_date) || sameDate(release_date, version_date))
              && (temp_version_date == null
                  || version_date.after(temp_version_date)
                  || (sameDate(temp_version_date, version_date) && xl.getId() > tempVersion.getId()))) {
            // we have a candidate
            tempVersion = xl;
            temp_version_date = version_date;
          }
        } catch (NumberFormatException ignored) {
        }
        continue;
      }

      // check for exact string match
      if (releaseVersion != null && releaseVersion.equals(version) && (tempVersion == null || (xl.getId() > tempVersion.getId()))) {
        // Plain string request: the exact title match with the highest id wins.
        tempVersion = xl;
      }
    }
    // -1 is only returned when an id was asked for and not found. An unmatched version falls back
    // to 0, the current document.
    if (tempVersion != null) return tempVersion.getId();
    // unknown release id return -1
    if (releaseID != null) {
      return (long) -1;
    }
    // otherwise return the current document
    return (long) 0;
  }

  /**
   * Compares two dates to see if they represent the same date.
   *
   * @param first
   * @param second
   *
   * @return true if the two dates represent the same date.
   */
  private static boolean sameDate(Date first, Date second) {
    // Compares day, month and year in the default time zone only, so two instants on the same
    // local day are equal whatever their times.
    if (first == null || second == null) return false;
    Calendar f = Calendar.getInstance();
    f.setTime(first);
    Calendar s = Calendar.getInstance();
    s.setTime(second);
    return (f.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH)
        && f.get(Calendar.MONTH) == s.get(Calendar.MONTH)
        && f.get(Calendar.YEAR) == s.get(Calendar.YEAR));
  }

  /**
   * Changes the role of the xlink to remove 'archive-'.
   *
   * @param xl
   *
   * @return true if the xlink was available for unarchiving
   */
  public static boolean unarchiveXLink(XLink xl) {
    boolean res = false;
    String role = xl.getContentRole();
    // "Archive" goes back to "Comment", so a role that was null before archiving comes back as
    // "Comment". Otherwise 8 characters are cut, the length of "archive-". Example:
    // "archive-Comment" becomes "Comment".
    if ("Archive".equals(role)) {
      xl.setContentRole("Comment");
      res = true;
    } else if (role != null && role.startsWith("archive-")) {
      xl.setContentRole(role.substring(8));
      res = true;
    }
    return res;
  }

  /**
   * Create an edit with an existing member
   *
   * @param uri               - the URI to edit
   * @param fragment          - the id of the section
   * @param title             - the title of this edit
   * @param role              - the role (Documentation- | ...)
   * @param status            - the status
   * @param edit_behavior     - should we share these changes across the group ? (permissionFilter)
   * @param group             - the group to derive edit groups from (if edit_behavior == false)
   * @param properties        - the properties of this XLink
   * @param labels            - the labels
   * @param content           - the actual content of the edit
   * @param contentType       - the type of the content
   * @param creationDate      - the date of creation
   * @param mem               - the creator of the edits
   * @param db                - the database
   *
   * @return XLink            - the edit XLink
   *
   **/
  public static XLink createEditXLink(URI uri, String fragment, String title, String role,
                                      String status, boolean edit_behavior, Group group, String properties,
                                      String[] labels, String content, String contentType, Date creationDate,
                                      Member mem,Database db)
      throws DatabaseException {
    // Callers without a member must use the overload that takes external author details.
    if (mem==null){
      throw new NullPointerException("Cannot create an edit with a null member, use other method.");
    }
    return createEditXLink(uri,fragment,title,role,status,edit_behavior, group,
            properties, labels, content, contentType, mem, null, null, null, creationDate, db);
  }


  /**
   * Create an edit with an existing member or an external author
   *
   * @param uri               - the URI to edit
   * @param fragment          - the id of the section
   * @param title             - the title of this edit
   * @param role              - the role (Documentation- | ...)
   * @param status            - the status
   * @param edit_behavior     - should we share these changes across the group ? (permissionFilter)
   * @param group             - the group to derive edit groups from (if edit_behavior == false)
   * @param properties        - the properties of this XLink
   * @param labels            - the labels
   * @param content           - the actual content of the edit
   * @param contentType       - the type of the content
   * @param creationDate      - the date of creation
   * @param mem               - the creator of the edits
   * @param externalUserID
   * @param externalFName
   * @param externalEmail
   * @param db                - the database
   *
   * @return XLink            - the edit XLink
   *
   **/
  public static XLink createEditXLink(URI uri, String fragment, String title, String role,
      String status, boolean edit_behavior, Group group, String properties,
      String[] labels, String content, String contentType, Member mem,
      String externalUserID, String externalFName, String externalEmail,
      Date creationDate,Database db)
        throws DatabaseException {
    // Create XLink
    XLink xl = XLink.create(db);

    // Set role
    xl.setContentRole(role);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);

    // Set title
    xl.setContentTitle(title);

    // Set author
    if (mem != null) {
      xl.setMember(mem);
    } else {
      // With no member the author is external. Name and email fall back to "Anonymous" and "No
      // Email".
      if (externalUserID != null) {
        xl.setExternalUserId(externalUserID);
      }
      if (externalFName != null) {
        xl.setAuthorName(externalFName);
      } else {
        xl.setAuthorName("Anonymous");
      }
      if (externalEmail != null) {
        xl.setAuthorEmail(externalEmail);
      } else {
        xl.setAuthorEmail("No Email");
      }
    }

    // Set creation date
    xl.setDate(creationDate == null ? new Date() : creationDate);

    // Set properties
    xl.setProperties(properties);

    // Labels?
    if(labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }

    // Set the status
    xl.setStatus(status);

    // Set the permissions filter
    if (edit_behavior) {
      // If shared across collections, this edit belongs to all groups that have access to the uri
      Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      addGroups(db, xl, GroupRule.removePublicGroup(grpc));
    } else {
      // Add the permission filter
      addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    }
    // Create content object and save code
    Content cont = Content.create(db);

    // Check if this is a private documentation. If no edit behaviour we need to set plain text
    cont.setType(!edit_behavior && "Documentation-Hidden".equals(role)? "text/plain" : contentType);
    cont.setData(content);

    xl.addContents(cont);
    // persist the xlink to the database
    xl = xl.insert(db);

    // add xlink to locator
    addXLink(db, xl, uri, fragment, null);
    return xl;
  }

  /**
   * Create an XRef XLink
   *
   * @param group the group that the logged in user is in
   * @param contentrole - the role of the xlink
   * @param title - the title of the xlink
   * @param author - the author of the xlink
   * @param labels - a set of labels for the xlink
   * @param type - the type of the xlink
   * @param reverse_link - true if this has been created from the target doc
   * @param reverse_title - the title of the reverse link
   * @param reverse_type - the type of the reverse link
   * @param source_uri - the source document
   * @param source_id - the ID of the node of the source document
   * @param target_uri - the URI of the target doc
   * @param target_id - the Id of the node of the source doc
   * @param creation_date - the date and time the xlink is created (optional)
   * @param shared_edit - shared edit or not
   * @param db - the database
   *
   * @return the created XRef XLInk
   */
  public static XLink createXRefXLink(Group group, String contentrole, String title, Member author, String[] labels,
      String type, boolean reverse_link, String reverse_title,
      String reverse_type, URI source_uri, String source_id,
      URI target_uri, String target_id, Date creation_date, boolean shared_edit, Database db)
        throws DatabaseException {

    // Create XLink
    XLink xl = XLink.create(db);
    // Set role
    xl.setContentRole(contentrole);

    xl.setAccepted(true);
    xl.setModeratorOnly(false);

    // Set title
    xl.setContentTitle(title == null ? "No Title" : title);

    xl.setMember(author);
    xl.setDate(creation_date == null ? new Date() : creation_date);

    // Add labels
    if(labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }

    Collection<Group> xrefGroups = null;
    // Edit groups
    if (shared_edit) {
      // If shared, the xref only belongs to the specified group
      xrefGroups = new ArrayList<Group>();
      xrefGroups.add(group);
    } else {
      xrefGroups = GroupRule.getEditGroups(db, group, source_uri);
    }

    // Handle external target
    if (target_uri.getExternal()) {
      // If target is external, the target uri must be attached to each of the groups
      for (Group sgroup : xrefGroups) {
        GroupForURI gfu = DatabaseQuery.getGroupForURI(db, sgroup.getId(), target_uri.getId());
        if (gfu == null) {
          gfu = GroupForURI.create(db);
          gfu.setGroup(sgroup);
          gfu.setURI(target_uri);
          gfu.insert(db);
        } else if (gfu.isArchived()) {
          gfu.setArchived(Boolean.FALSE);
        }
        // Ensure a Folder URI exist for this group
        URIRule.ensureFolderExternalURIsExist(db, target_uri, sgroup);
      }
    } else {
      // Handle editable xrefs for targets across collections

      // Check cross references between groups rules (group default or group property override)
      // and if those cross references are to be editable cross collections.
      boolean addTargetGroups = false;
      boolean shareDocumentEdits = false;

      Group pgroup = group;
      // If the source uri has a default collection, get its property and override the settings
      Group def = URIRule.getDefaultGroupForURI(source_uri);
      // Sharing properties come from the source URI's default group when it has one, otherwise
      // from the given group.
      if (def != null)
        pgroup = def;
      try {
        // get the property and a get value from reference(s)
        Properties props = GroupProperties.get(db, pgroup);
        addTargetGroups = props != null && "true".equals(props.getProperty("shareXrefsWithTarget",
            "false"));

        // if xrefs editable cross collections
        shareDocumentEdits = props != null && "true".equals(props.getProperty("shareDocumentEdits",
            "false"));


      } catch (IOException e) {
        LOGGER.warn("Unable to get group property for group {}", pgroup != null ? pgroup.getName() : null, e);
      }

      // Target groups are only added when sharing with the target is on and either document edits
      // are shared or the given group is the source's default group.
      if (addTargetGroups && (shareDocumentEdits || (def != null && group.getId().equals(def.getId())))) {
        // Get all the groups for the target uri and add those groups to the list of groups
        Collection<Group> targetOnlyGroups = DatabaseQuery.getGroupsByURIIdCol(db, target_uri.getId());
        // Unless document edits are shared on a non-shared xref, groups that already hold the
        // source URI are left out of the added target groups.
        if (!shareDocumentEdits || shared_edit) {
          // Get all the groups for the source uri and remove those groups from the list of target
          // uri groups
          Collection<Group> sourceGroups = DatabaseQuery.getGroupsByURIIdCol(db, source_uri.getId());
          targetOnlyGroups.removeAll(sourceGroups);
        }

        // Don't duplicate groups
        for (Group grp : targetOnlyGroups) {
          if (!xrefGroups.contains(grp)) {
            xrefGroups.add(grp);
          }
        }
      }
    }
    // Insert xrefs group relations
    addGroups(db, xl, xrefGroups);

    xl = xl.insert(db);

    // Create XRef relations
    try {
      // Get the source and target locators
      Locator sloc = LocatorRule.getLocatorByURIFragment(db, source_uri, source_id, "page-link");
      Locator tloc = LocatorRule.getLocatorByURIFragment(db, target_uri, target_id, "page-link");

      // For a link created from the target side, the source end is marked as a manual link and
      // carries the reverse title. The target end always carries the title.
      LocatorRule.addXLinkToLocator(db, xl, sloc, reverse_link ? "xref-source-manual-link" : "xref-source", reverse_link ? reverse_title : null , type);
      LocatorRule.addXLinkToLocator(db, xl, tloc, "xref-link", title, reverse_link ? reverse_type : null);

    } catch (DatabaseException ex) {
      // Delete the xlink
      xl.delete(db);
      throw ex;
    }

    return xl;
  }

  /**
   * Creates a new structure xlink for the given URI
   *
   * @param uri   the URI
   * @param group the group
   * @param db the database
   * @param content the content
   * @param author the logged in user
   * @param created created date
   * @param contentTitle , the title
   * @return the Structure xlink - it will be stored in the db
   * @throws DatabaseException if the structure cannot be stored in the db
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author,
                                           Date created, String contentTitle)
      throws DatabaseException {
    return createStructureXLink(uri, group, db, content, author, created, contentTitle, false);
  }

  /**
   * Creates a new structure xlink for the given URI
   *
   * @param uri   the URI
   * @param group the group
   * @param db the database
   * @param content the content
   * @param author the logged in user
   * @param created created date
   * @param contentTitle , the title
   * @param shared if to share across groups
   * @return the Structure xlink - it will be stored in the db
   * @throws DatabaseException if the structure cannot be stored in the db
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author,
      Date created, String contentTitle, boolean shared)
        throws DatabaseException {

    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Structure");
    xl.setContentTitle(contentTitle);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setMember(author);
    xl.setDate(created == null ? new Date() : created);
    Collection<Group> grpc;
    // A shared structure belongs to every group holding the URI except public groups. Otherwise it
    // gets the edit groups of group.
    if (shared) {
      grpc  = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      grpc = GroupRule.removePublicGroup(grpc);
    } else {
      grpc = GroupRule.getEditGroups(db, group, uri);
    }
    XLinkRule.addGroups(db, xl, grpc);
    LocatorRule.addXLinkToLocator(db, xl, uri, "default");
    // add the content
    Content structureContent = Content.create(db);
    structureContent.setType("text/xml");
    structureContent.setData(content);
    xl.addContents(structureContent);
    // The content is inserted on its own before the xlink is inserted and returned.
    structureContent.insert(db);
    return xl.insert(db);
  }

  /**
   * Creates a new workflow xlink for the given URI. If any of the parameters except for content are
   * null then the workflow is considered an update and the parameter set on the last workflow item
   * is used and a new workflow for the parameters is updated. This method DOES NOT INDEX the uri.
   * It updates the parameters on the xlink but not on the uri, so please update the indexing
   * manually for status, duedate, priority and assignedto
   *
   * @param db       The database
   * @param uri      The uri for the xlink
   * @param author   The workflow xlink author
   * @param created  The creation date of the xlink
   * @param status   The status of the workflow this xlink is a part of
   * @param priority The priority of the workflow this xLink is a part of
   * @param assignto_id The id of the member assigned to; 0 to assign to nobody
   * @param assignto The member that this workflow xlink is assigned to
   * @param duedate  The workflow due date
   * @param labels   The labels associated with the uri.
   * @param content  The content of the workflow
   * @param group    The group from which to delive the workflow
   * @param updateCache whether to update the status in the document content cache
   * @return The workflow xlink
   * @throws FoundationException      If there is an error reading and formatting the xlink content
   * @throws DatabaseException        If there is an error updating the database
   * @throws IllegalArgumentException if no status is specified
   */
  public static XLink createWorkflowXLink(Database db,
      URI uri,
      Member author,
      Date created,
      String status,
      String priority,
      Long assignto_id,
      Member assignto,
      Date duedate,
      String[] labels,
      String content,
      Group group,
      boolean updateCache)
      throws FoundationException, DatabaseException, IllegalArgumentException {
    // create the workflow xlink
    XLink xl = XLink.create(db);
    xl.setContentRole("Workflow");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(uri.getDisplayTitle());
    xl.setMember(author);
    xl.setDate(created);
    // retrieve the root workflow for this document
    XLink root = URIRule.getRootWorkflowForURI(db, uri);
    // set the workflow parameters to the defaults specified
    // by the last workflow item but only if any of the workflow
    // parameters have not been set
    XLink last = null;
    // if all the properties have been set ignore this check
    if (status == null
        || priority == null
        || duedate == null
        || assignto_id == null) {
      last = URIRule.getLatestWorkflowForURI(db, root, group.getName());
    }
    // check if there is a last status : if not then this is the first workstatus. Needs a status
    if (status == null && last == null) {
      throw new IllegalArgumentException("Status is required for first workflow");
    }

    xl.setStatus(status == null && last != null ? last.getStatus() : status);
    xl.setPriority(priority == null && last != null ? last.getPriority() : priority);
    // A null due date inherits the last one. A due date equal to new Date(0) clears it.
    xl.setDueDate(duedate == null && last != null ? last.getDueDate()
        // a zero due date removes the due date
        : ((new Date(0l)).equals(duedate) ? null : duedate));
    // an assigned id of 0 means Nobody
    xl.setAssignedTo(assignto_id == null && last != null ? last.getAssignedTo()
        : ((Long) 0l).equals(assignto_id) ? null : assignto);
    Date last_assigned_date = last != null ? last.getAssignedDate() : null;
    // keep the previous assigned date if assigned to the same member, otherwise use the creation date
    if (xl.getAssignedTo() != null) {
      // When the assignee is the same member as in the last item, its assigned date is kept. A new
      // assignee gets the creation date.
      if (last != null
          && last.getAssignedTo() != null
          && last.getAssignedTo().getId().equals(xl.getAssignedTo().getId())) {
        if (last_assigned_date != null) {
          xl.setAssignedDate(new Date(last_assigned_date.getTime()));
        }
      } else {
        xl.setAssignedDate(created);
      }
    }


    Labels.addLabels(xl, labels);
    // set the groups
    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    addGroups(db, xl, grps);
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(content));
    xl.addContents(cont);
    xl = xl.insert(db);
    // add the new xlink to the uri's locator
    addXLink(db, xl, uri, "default", root == null ? null : root.getId());
    if (updateCache) {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName(), group.getId());
      // This must run before the URI's last modified date is overwritten below, since it receives
      // the previous value. It is passed the status argument, not the inherited one.
      resolver.modifyStatusInCache(status, uri.getLastModified(), created);
    }
    // update the last modified date for the uri
    uri.setLastModified(created);

    return xl;
  }

  /**
   * @param db
   * @param tr
   * @throws com.obvavik.db.DatabaseException if there is a problem with the database
   * @throws com.obvavik.base.mail.EmailException      if there is a problem with sending the
   *                                                      notifications
   * @throws com.obvavik.base.FoundationException
   */
  public static void sendWorkflowNotification(Database db,
      Transaction tr, URI uri, XLink xl, Notify notify, boolean async)
      throws DatabaseException, EmailException, FoundationException {
    XLinkChanges xl_change = new XLinkChanges(uri, async);
    xl_change.addXLinkChange(xl, "added", notify);
    // The transaction is committed before notifications are processed, except for silent
    // notifications.
    if (notify != Notify.SILENT) {
      tr.commitAndStart();
    }
    xl_change.process(db);
    // On any status but SUCCESS the changes are rolled back and a FoundationException is thrown.
    if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
      LOGGER.error("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
      xl_change.rollback(db);
      throw new FoundationException(
          "Workflow could not be submitted: " +
              RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured"));
    }
  }

  /**
   * Creates a new version xlink for the given URI. If a publication is specified, it is attached
   * to the version.
   *
   * @param db       The database
   * @param uri      The uri for the xlink
   * @param version  The version name the xlink
   * @param xl_task  The publication xlink to attach to the version, may be null.
   * @param author   The version xlink author
   * @param created  The creation date of the xlink
   * @param labels   The labels associated with the uri.
   * @param content  The content of the version
   * @param group    The group from which to delive the version
   * @param notify   The type of notification to send out.
   * @param isReviewer
   *
   * @return The version xlink
   *
   * @throws FoundationException If there is an error reading and formatting the xlink content
   * @throws DatabaseException   If there is an error updating the database
   */
  public static XLink createVersionXLink(Database db, URI uri,
      String version,
      XLink xl_task,
      Member author,
      Date created,
      String[] labels,
      String content,
      Group group,
      Notify notify,
      boolean isReviewer,
      boolean async)
      throws FoundationException, DatabaseException {
    // create the version xlink
    XLink xl = new XLink();
    xl.setContentRole("Documentation-Version");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(version);
    xl.setMember(author);
    xl.setDate(created);

    Labels.addLabels(xl, labels);
    // set the groups
    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    addGroups(db, xl, grps);
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(content));
    xl.addContents(cont);
    xl = xl.insert(db);
    // attach the publication if any
    if (xl_task != null) {
      // The attachment is made after insert so it links the instance returned by insert.
      XLinkForAttachedXLink att = new XLinkForAttachedXLink();
      att.setXLink(xl);
      att.setAttachedXLink(xl_task);
      att.insert(db);
      xl.addAttached(att);
    }
    // add the new xlink to the uri's locator
    addXLink(db, xl, uri, "default", null);
    // update the last modified date for the uri
    uri.setLastModified(created);
    // Create the notifications
    XLinkChanges xl_change = new XLinkChanges(uri, async);
    // Announcements of versions made by reviewers are sent silently.
    if (notify == Notify.ANNOUNCE && isReviewer)
      notify = Notify.SILENT;
    xl_change.addXLinkChange(xl, "added", notify);
    // process the xlinks filling out the permission filter
    xl_change.process(db);
    // okay check if succeeded: there might just not have been any changes
    if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
      // rollback the changes
      LOGGER.error("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
      xl_change.rollback(db);
      throw new FoundationException(
          "Version could not be submitted: " +
              RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured"));
    }
    return xl;
  }
}
