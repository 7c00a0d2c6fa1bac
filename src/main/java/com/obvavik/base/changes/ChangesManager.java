package com.obvavik.base.changes;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The class ChangesManager implements a singleton pattern to broadcast changes regarding members,
 * groups, projects, URIs, versions, comments workflows and other objects to the appropriate
 * listeners.
 */
public class ChangesManager {

  /**
   * Singleton instance
   */
  private static ChangesManager INSTANCE = null;

  /**
   * The registered listeners
   */
  private static final Collection<ChangesListener> LISTENERS = new ArrayList<>();

  /**
   * Singleton pattern
   */
  public static ChangesManager getInstance() {
    // The instance is created on the first call, and every later call returns that same object. It
    // holds no state of its own, because all listeners live in the static list.
    if (INSTANCE == null) {
      INSTANCE = new ChangesManager();
    }
    return INSTANCE;
  }

  /**
   * Registers a changes listener.
   * @param lst the listener to register
   */
  public static void registerListener(ChangesListener lst) {
    // LISTENERS is static and shared, so registration works without going through getInstance.
    // There is no duplicate check: a listener registered twice receives every event twice.
    // ArrayList accepts null, but a null entry would throw NullPointerException on the next
    // broadcast.
    LISTENERS.add(lst);
  }

  /**
   * De-registers a changes listener.
   * @param lst the listener to de-register
   */
  public static void deregisterListener(ChangesListener lst) {
    // Matching uses equals, and only the first matching entry is removed. A listener that was
    // registered twice stays registered once. Removing a listener that was never registered has no
    // effect.
    LISTENERS.remove(lst);
  }

  /**
   * Marks the start of change notification for the batch.
   * 
   * @param  db       optional database connection
   * @param  batch    any String which will be added to the batchid in executed SQLqueries
   */
  public void startBatch(Database db, String batch) {
    // Listeners are called one after another on the caller's thread, in the order they were
    // registered. An exception from one listener ends the loop, and the listeners after it miss
    // the event. The loop iterates LISTENERS directly, so registering or deregistering from inside
    // a callback makes the ArrayList iterator throw ConcurrentModificationException. The same
    // rules apply to every broadcast method below.
    for (ChangesListener listener : LISTENERS) {
      listener.startBatch(db, batch);
    }
  }

  /**
   * Marks the completion of change notification for the batch.
   * 
   * @param  db       optional database connection
   * @param  batch    any String which will be added to the batchid in executed SQLqueries
   */
  public void completeBatch(Database db, String batch) {
    // The manager does not track which batches are open. Calling completeBatch without a matching
    // startBatch, or calling it twice, simply forwards each call. Pairing the calls with the same
    // batch string is up to the caller.
    for (ChangesListener listener : LISTENERS) {
      listener.completeBatch(db, batch);
    }
  }

  /**
   * Notifies of the new membership that has been created.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param membership the new membership
   */
  public void createMembership(Database db, String batch, MemberForGroup membership) {
    for (ChangesListener listener : LISTENERS) {
      listener.createMembership(db, batch, membership);
    }
  }

  /**
   * Every overload without a batch parameter passes null as the batch, so listeners must accept a
   * null batch on each event.
   */
  public void createMembership(Database db, MemberForGroup membership) {
    this.createMembership(db, null, membership);
  }

  /**
   * Notifies of the new membership that has been updated.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param membership the new membership
   */
  public void modifyMembership(Database db, String batch, MemberForGroup membership) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyMembership(db, batch, membership);
    }
  }

  public void modifyMembership(Database db, MemberForGroup membership) {
    this.modifyMembership(db, null, membership);
  }

  /**
   * Notifies of the membership that has been deleted.
   * 
   * @param db           optional database connection
   * @param batch        any String which will be added to the batchid in executed SQLqueries
   * @param membershipid the ID of the membership
   * @param group        the group the membership belonged to
   */
  public void deleteMembership(Database db, String batch, Long membershipid, Group group) {
    // Only the id and the former group are passed, not a MemberForGroup, so listeners cannot read
    // any other field of the removed membership from this call.
    for (ChangesListener listener : LISTENERS) {
      listener.deleteMembership(db, batch, membershipid, group);
    }
  }

  public void deleteMembership(Database db, Long membershipid, Group group) {
    this.deleteMembership(db, null, membershipid, group);
  }

  /**
   * Notifies of the new member that has been created.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param member     the new member
   */
  public void createMember(Database db, String batch, Member member) {
    for (ChangesListener listener : LISTENERS) {
      listener.createMember(db, batch, member);
    }
  }

  public void createMember(Database db, Member member) {
    this.createMember(db, null, member);
  }

  /**
   * Notifies of the new member that has been updated.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param member     the new member
   */
  public void modifyMember(Database db, String batch, Member member) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyMember(db, batch, member);
    }
  }

  public void modifyMember(Database db, Member member) {
    this.modifyMember(db, null, member);
  }

  /**
   * Notifies of the member that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param memberid  the Member's ID
   * @param username  the Member's name
   * @param email     the Member's email
   */
  public void deleteMember(Database db, String batch, Long memberid, String username, String email) {
    // The member is described by plain values rather than a Member object. Listeners get exactly
    // the id, username and email that the caller supplies.
    for (ChangesListener listener : LISTENERS) {
      listener.deleteMember(db, batch, memberid, username, email);
    }
  }

  public void deleteMember(Database db, Long memberid, String username, String email) {
    this.deleteMember(db, null, memberid, username, email);
  }

  /**
   * Notifies of the group that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param groupid   the ID of the group
   * @param name      the name of the group
   */
  public void deleteGroup(Database db, String batch, Long groupid, String name) {
    // The group is identified only by id and name here, while create, modify, rename and archive
    // pass the Group object.
    for (ChangesListener listener : LISTENERS) {
      listener.deleteGroup(db, batch, groupid, name);
    }
  }

  public void deleteGroup(Database db, Long groupid, String name) {
    this.deleteGroup(db, null, groupid, name);
  }

  /**
   * Notifies of the group that has been renamed.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param group     the group
   * @param name      the name of the group
   */
  public void renameGroup(Database db, String batch, Group group, String name) {
    for (ChangesListener listener : LISTENERS) {
      listener.renameGroup(db, batch, group, name);
    }
  }

  public void renameGroup(Database db, Group group, String name) {
    this.renameGroup(db, null, group, name);
  }

  /**
   * Notifies of the group that has been archived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param group     the group
   * @param name      the name of the group
   */
  public void archiveGroup(Database db, String batch, Group group, String name) {
    for (ChangesListener listener : LISTENERS) {
      listener.archiveGroup(db, batch, group, name);
    }
  }

  public void archiveGroup(Database db, Group group, String name) {
    this.archiveGroup(db, null, group, name);
  }

  /**
   * Notifies of the new group that has been created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param group     the new group created
   */
  public void createGroup(Database db, String batch, Group group) {
    for (ChangesListener listener : LISTENERS) {
      listener.createGroup(db, batch, group);
    }
  }

  public void createGroup(Database db, Group group) {
    this.createGroup(db, null, group);
  }

  /**
   * Notifies of the group that has been modified.
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param group     the group that has been modified
   */
  public void modifyGroup(Database db, String batch, Group group) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyGroup(db, batch, group);
    }
  }

  public void modifyGroup(Database db, Group group) {
    this.modifyGroup(db, null, group);
  }

  /**
   * Notifies of the updated group properties that has been modified.
   *
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param group     the group that has been modified
   */
  public void modifyGroupProperties(Database db, String batch, Group group) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyGroupProperties(db, batch, group);
    }
  }

  public void modifyGroupProperties(Database db, Group group) {
    this.modifyGroupProperties(db, null, group);
  }

  /**
   * Notifies of the new project created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param project   the newly created project
   */
  public void createProject(Database db, String batch, Group project) {
    for (ChangesListener listener : LISTENERS) {
      // The manager does not check whether the Group is a project; it just routes the object to
      // the createProject callback.
      listener.createProject(db, batch, project);
    }
  }

  public void createProject(Database db, Group project) {
    this.createProject(db, null, project);
  }

  /** Rename project */
  public void renameProject(Database db, String batch, Group project, String name) {
    // Follows the same broadcast rules as renameGroup but goes to the project callback. A Group
    // passed here is not checked to be a project.
    for (ChangesListener listener : LISTENERS) {
      listener.renameProject(db, batch, project, name);
    }
  }

  public void renameProject(Database db, Group project, String name) {
    this.renameProject(db, null, project, name);
  }

  /**
   * Notifies of the project that has been archived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param project   the project that has been archived
   * @param name      the name of the project
   */
  public void archiveProject(Database db, String batch, Group project, String name) {
    for (ChangesListener listener : LISTENERS) {
      listener.archiveProject(db, batch, project, name);
    }
  }

  public void archiveProject(Database db, Group project, String name) {
    this.archiveProject(db, null, project, name);
  }

  /**
   * Notifies of the project that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param projectid the ID of the project
   * @param name      the name of the group
   */
  public void deleteProject(Database db, String batch, Long projectid, String name) {
    for (ChangesListener listener : LISTENERS) {
      listener.deleteProject(db, batch, projectid, name);
    }
  }

  public void deleteProject(Database db, Long projectid, String name) {
    this.deleteProject(db, null, projectid, name);
  }

  /**
   * Notifies of the project that has been modified.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param project   the modified project
   */
  public void modifyProject(Database db, String batch, Group project) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyProject(db, batch, project);
    }
  }

  public void modifyProject(Database db, Group project) {
    this.modifyProject(db, null, project);
  }

  /**
   * Notifies of the new version of a URI created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the URI
   * @param version   the new version
   * @param groups    the groups the version was sent to, their ancestors, and the URI's group-
   *                  folders' subscribers, or all groups the URI is a member of (if null)
   */
  public void createVersion(Database db, String batch, URI uri, XLink version, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      // groups is forwarded unchanged, including null. The manager never resolves a null
      // collection into the URI's groups, so any such lookup is left to each listener.
      listener.createVersion(db, batch, uri, version, groups);
    }
  }

  public void createVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    this.createVersion(db, null, uri, version, groups);
  }

  /**
   * Notifies of the version of a URI that has been archived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the URI
   * @param version   the version that has been archived
   * @param groups    the groups the version belonged to, if any, else not provided
   */
  public void archiveVersion(Database db, String batch, URI uri, XLink version, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.archiveVersion(db, batch, uri, version, groups);
    }
  }

  public void archiveVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    this.archiveVersion(db, null, uri, version, groups);
  }

  /**
   * Notifies of the new workflow of a URI created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the URI
   * @param workflow  the new workflow
   * @param groups    the groups the workflow was sent to, and their ancestors, or all groups the
   *                  URI is a member of (if null)
   */
  public void createWorkflow(Database db, String batch, URI uri, XLink workflow, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.createWorkflow(db, batch, uri, workflow, groups);
    }
  }

  public void createWorkflow(Database db, URI uri, XLink workflow, Collection<Group> groups) {
    this.createWorkflow(db, null, uri, workflow, groups);
  }

  /**
   * Notifies of the workflow that has been deleted.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param contentid  the workflow ID
   * @param groups     the groups the workflow belonged to and their ancestors, or all groups
   *                   the URI is a member of (if null)
   */
  public void deleteWorkflow(Database db, String batch, Long contentid, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      // Only the workflow id is passed, with no URI, so listeners have just the id and the groups
      // to work with.
      listener.deleteWorkflow(db, batch, contentid, groups);
    }
  }

  public void deleteWorkflow(Database db, Long contentid, Collection<Group> groups) {
    this.deleteWorkflow(db, null, contentid, groups);
  }

  /**
   * Notifies of the new comment of a URI created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param comment   the new comment
   * @param groups    the groups the comment was sent to, and their ancestors, or all groups the
   *                  URI is a member of (if null)
   */
  public void createComment(Database db, String batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.createComment(db, batch, comment, groups);
    }
  }

  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    this.createComment(db, null, comment, groups);
  }

  /**
   * Notifies of a comment that has been archived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param comment   the comment that has been archived
   * @param groups    the groups the comment belonged to, and their ancestors, or all groups the
   *                  URI is a member of (if null)
   */
  public void archiveComment(Database db, String batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.archiveComment(db, batch, comment, groups);
    }
  }

  public void archiveComment(Database db, XLink comment, Collection<Group> groups) {
    this.archiveComment(db, null, comment, groups);
  }

  /**
   * Notifies of a comment that has been unarchived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param comment   the comment that has been unarchived
   * @param groups    the groups the comment now belonged to, and their ancestors, or all groups
   *                  the URI is a member of (if null)
   */
  public void unarchiveComment(Database db, String batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.unarchiveComment(db, batch, comment, groups);
    }
  }

  public void unarchiveComment(Database db, XLink comment, Collection<Group> groups) {
    this.unarchiveComment(db, null, comment, groups);
  }

  /**
   * Notifies of a comment that has been deleted.
   * 
   * @param db         optional database connection
   * @param batch      any String which will be added to the batchid in executed SQLqueries
   * @param commentid  the comment ID
   * @param groups     the groups the comment belonged to and their ancestors, or all groups the
   *                   URI is a member of (if null) and their subscribers
   */
  public void deleteComment(Database db, String batch, Long commentid, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      // As with deleteWorkflow, only the comment id is sent. A null groups collection is passed
      // through as is.
      listener.deleteComment(db, batch, commentid, groups);
    }
  }

  public void deleteComment(Database db, Long commentid, Collection<Group> groups) {
    this.deleteComment(db, null, commentid, groups);
  }

  /**
   * Notifies of a comment that has been modified.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param comment   the comment that has been modified
   * @param groups    the groups the comment belonged to, and their ancestors
   */
  public void modifyComment(Database db, String batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyComment(db, batch, comment, groups);
    }
  }

  public void modifyComment(Database db, XLink comment, Collection<Group> groups) {
    this.modifyComment(db, null, comment, groups);
  }

  /**
   * Notifies of the new URI created.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the new URI created
   * @param groups    the groups the URI was added to, and their ancestors
   */
  public void createURI(Database db, String batch, URI uri, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.createURI(db, batch, uri, groups);
    }
  }

  public void createURI(Database db, URI uri, Collection<Group> groups) {
    this.createURI(db, null, uri, groups);
  }

  /**
   * Notifies of the URI that has been archived.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the URI that has been archived
   * @param groups    the groups the URI belonged to, and their ancestors
   */
  public void archiveURI(Database db, String batch, URI uri, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.archiveURI(db, batch, uri, groups);
    }
  }

  public void archiveURI(Database db, URI uri, Collection<Group> groups) {
    this.archiveURI(db, null, uri, groups);
  }

  /**
   * Notifies of the URI modified.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri       the new updated URI
   * @param groups    the groups the URI belonged to, and their ancestors
   */
  public void modifyURI(Database db, String batch, URI uri, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyURI(db, batch, uri, groups);
    }
  }


  public void modifyURI(Database db, URI uri, Collection<Group> groups) {
    // This is the batch-less form; it delegates with a null batch, like the other two-argument
    // overloads.
    modifyURI(db, null, uri, groups);
  }

  public void modifyURI(Database db, String batch, URI uri, Group group) {
    // Collections.singleton returns an immutable one-element set, so a listener that tries to add
    // or remove groups gets UnsupportedOperationException. A null group becomes a set holding one
    // null element, not an empty set.
    modifyURI(db, batch, uri, Collections.singleton(group));
  }

  /**
   * Unlike the other modifyURI overloads, this one derives the group collection itself instead of
   * taking it from the caller.
   */
  public void modifyURI(Database db, String batch, URI uri) throws QueryFailedException {
    // The groups are fetched from the database before any listener runs. A QueryFailedException
    // therefore leaves every listener un-notified rather than partly notified. The same db is used
    // both for this lookup and by the listeners. A null uri throws NullPointerException here
    // before the query starts.
    modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
  }


  /**
   * Generic deletes a URI
   *
   * Determines the URI type (folder, URL or document) and calls the matching method.
   *
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uri        URI to delete
   * @param groups    the groups the URI belonged to, and their ancestors
   */
  public void deleteURI(Database db, String batch, URI uri, Collection<Group> groups) {
    // The checks run in this order, so a URI that URIRule treats as a folder is always reported
    // through deleteFolder, even if its external flag is also set. Only non-folder URIs reach the
    // external test. Exactly one of the three delete notifications is sent, and there is no
    // separate generic delete event for listeners.
    if (URIRule.isFolder(uri)) {
      // Folder, URL and document deletes all carry the same five values (id, docid, path and
      // groups, plus the batch), so callers can also use the specific methods directly.
      deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    } else if (uri.getExternal()) {
      deleteURL(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    } else {
      // Anything that is neither a folder nor external falls through to deleteDocument. The id,
      // docid and path passed on are read straight from the URI object, not from the database.
      deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    }
  }

  /**
   * Notifies of the URI that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uriid     the ID of the URI that has been deleted
   * @param docid     the document ID of the URI that has been deleted
   * @param path      the path of the URI that has been deleted
   * @param groups    the groups the URI belonged to, or all groups the URI is a member of (if null)
   */
  public void deleteDocument(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
    // Called either directly or through deleteURI. The same groups collection object reaches every
    // listener, so any change one listener makes is seen by the ones after it.
    for (ChangesListener listener : LISTENERS) {
      listener.deleteDocument(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteDocument(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    this.deleteDocument(db, null, uriid, docid, path, groups);
  }

  /**
   * Notifies of the folder that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uriid     the ID of the folder that has been deleted
   * @param docid     the document ID of the folder that has been deleted
   * @param path      the path of the folder that has been deleted
   * @param groups    the groups the folder belonged to, or all groups the folder is a member of (if null)
   */
  public void deleteFolder(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.deleteFolder(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteFolder(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    this.deleteFolder(db, null, uriid, docid, path, groups);
  }

  /**
   * Notifies of the url that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param uriid     the ID of the url that has been deleted
   * @param docid     the document ID of the url that has been deleted
   * @param path      the path of the url that has been deleted
   * @param groups    the groups the url belonged to, or all groups the url is a member of (if null)
   */
  public void deleteURL(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.deleteURL(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteURL(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    this.deleteURL(db, null, uriid, docid, path, groups);
  }

  /**
   * Notifies of the new group-folder created.
   * 
   * @param db           optional database connection
   * @param batch        any String which will be added to the batchid in executed SQLqueries
   * @param groupfolder  the group-folder
   * @param groups       the groups the group-folder belonged to, now belongs to, or will be restricted to
   */
  public void createGroupfolder(Database db, String batch, GroupURI groupfolder, Collection<Group> groups) {
    // groups may describe the groups the group-folder belonged to, now belongs to, or will be
    // restricted to. The manager does not tell these cases apart; it forwards the collection as
    // given.
    for (ChangesListener listener : LISTENERS) {
      listener.createGroupfolder(db, batch, groupfolder, groups);
    }
  }

  public void createGroupfolder(Database db, GroupURI groupfolder, Collection<Group> groups) {
    createGroupfolder(db, null, groupfolder, groups);
  }

  public void createGroupfolder(Database db, GroupURI groupfolder, Group group) {
    // Wraps the single group the same way as modifyURI, into an immutable one-element set, and
    // also sends a null batch.
    createGroupfolder(db, null, groupfolder, Collections.singleton(group));
  }

  /**
   * Notifies of the group-folder that has been updated.
   * 
   * @param db           optional database connection
   * @param batch        any String which will be added to the batchid in executed SQLqueries
   * @param groupfolder  the group-folder
   * @param groups       the groups the group-folder belonged to, now belongs to, or will be restricted to
   */
  public void modifyGroupfolder(Database db, String batch, GroupURI groupfolder, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      listener.modifyGroupfolder(db, batch, groupfolder, groups);
    }
  }

  public void modifyGroupfolder(Database db, GroupURI groupfolder, Collection<Group> groups) {
    modifyGroupfolder(db, null, groupfolder, groups);
  }

  /**
   * Notifies of the group-folder that has been deleted.
   * 
   * @param db        optional database connection
   * @param batch     any String which will be added to the batchid in executed SQLqueries
   * @param guriid    the ID of the group-folder
   * @param path      the path of the group-folder
   * @param groups    the groups the group-folder is/was restricted to
   */
  public void deleteGroupfolder(Database db, String batch, Long guriid, String path, Collection<Group> groups) {
    for (ChangesListener listener : LISTENERS) {
      // Deletion sends only the group-folder id and path, not the GroupURI, while create and
      // modify send the object itself.
      listener.deleteGroupfolder(db, batch, guriid, path, groups);
    }
  }

  public void deleteGroupfolder(Database db, Long guriid, String path, Collection<Group> groups) {
    this.deleteGroupfolder(db, null, guriid, path, groups);
  }
}
