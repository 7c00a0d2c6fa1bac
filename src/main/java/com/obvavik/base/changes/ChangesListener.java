/*
 * Declares the callbacks a listener can receive when groups, projects, members, memberships,
 * versions, workflows, tasks, comments, URIs and group folders are created, modified, renamed,
 * archived or deleted. Every method has an empty default body, so an implementation overrides only
 * the events it cares about and ignores the rest. Each callback takes the database and a batch
 * string, which lets an implementation group related events by batch. Deletion callbacks pass
 * identifiers and plain strings rather than the deleted model objects.
 */
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

/**
 * Listener for changes to objects.
 * Major kinds of changes are modifications, deletion and creation of objects. The object
 * types are: groups/projects, members/memberships, XLinks/comments, document URIs and group folders.
 * All methods do nothing by default.
 */
public interface ChangesListener {

  /**
   * Like every callback here, this does nothing unless overridden, so a listener that ignores
   * batches needs no code for it.
   */
  default void startBatch(Database db, String batch) {
  }

  default void completeBatch(Database db, String batch) {
  }

  default void createMembership(Database db, String batch, MemberForGroup membership) {
  }

  default void modifyMembership(Database db, String batch, MemberForGroup membership) {
  }

  /**
   * Only the membership id and its group are passed here, not a MemberForGroup object.
   */
  default void deleteMembership(Database db, String batch, Long membershipid, Group group) {
  }

  default void createMember(Database db, String batch, Member member) {
  }

  default void modifyMember(Database db, String batch, Member member) {
  }

  /**
   * The deleted member is described by its id, username and email as plain values instead of a
   * Member object.
   */
  default void deleteMember(Database db, String batch, Long memberid, String username, String email) {
  }

  default void createGroup(Database db, String batch, Group group) {
  }

  default void modifyGroup(Database db, String batch, Group group) {
  }

  default void modifyGroupProperties(Database db, String batch, Group group) {
  }

  default void renameGroup(Database db, String batch, Group group, String name) {
  }

  default void archiveGroup(Database db, String batch, Group group, String name) {
  }

  /**
   * Deleted groups and, below, deleted projects are identified only by id and name.
   */
  default void deleteGroup(Database db, String batch, Long groupid, String name) {
  }

  default void createProject(Database db, String batch, Group project) {
  }

  default void modifyProject(Database db, String batch, Group project) {
  }

  default void renameProject(Database db, String batch, Group project, String name) {
  }

  default void archiveProject(Database db, String batch, Group project, String name) {
  }

  default void deleteProject(Database db, String batch, Long projectid, String name) {
  }

  /**
   * From here on, each callback also receives a collection of Group objects along with the URI,
   * XLink or id it concerns.
   */
  default void createVersion(Database db, String batch, URI uri, XLink version, Collection<Group> groups) {
  }

  default void archiveVersion(Database db, String batch, URI uri, XLink version, Collection<Group> groups) {
  }

  default void createWorkflow(Database db, String batch, URI uri, XLink workflow, Collection<Group> groups) {
  }

  /**
   * The deleted workflow is identified by a content id, not an XLink.
   */
  default void deleteWorkflow(Database db, String batch, Long contentid, Collection<Group> groups) {
  }

  default void taskUpdated(Database db, String batch, XLink task, Collection<Group> groups) {
  }

  default void createComment(Database db, String batch, XLink comment, Collection<Group> groups) {
  }

  default void modifyComment(Database db, String batch, XLink comment, Collection<Group> groups) {
  }

  default void archiveComment(Database db, String batch, XLink comment, Collection<Group> groups) {
  }

  default void unarchiveComment(Database db, String batch, XLink comment, Collection<Group> groups) {
  }

  default void deleteComment(Database db, String batch, Long commentid, Collection<Group> groups) {
  }

  default void createURI(Database db, String batch, URI uri, Collection<Group> groups) {
  }

  default void modifyURI(Database db, String batch, URI uri, Collection<Group> groups) {
  }

  default void archiveURI(Database db, String batch, URI uri, Collection<Group> groups) {
  }

  /**
   * The three URI deletion callbacks (document, URL and folder) share one parameter list: URI id,
   * docid, path and groups. They differ only by method name.
   */
  default void deleteDocument(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
  }

  default void deleteURL(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
  }

  default void deleteFolder(Database db, String batch, Long uriid, String docid, String path, Collection<Group> groups) {
  }

  default void createGroupfolder(Database db, String batch, GroupURI groupfolder, Collection<Group> groups) {
  }

  default void modifyGroupfolder(Database db, String batch, GroupURI groupfolder, Collection<Group> groups) {
  }

  /**
   * The deleted group folder is passed as its id and path instead of a GroupURI.
   */
  default void deleteGroupfolder(Database db, String batch, Long guriid, String path, Collection<Group> groups) {
  }
}
