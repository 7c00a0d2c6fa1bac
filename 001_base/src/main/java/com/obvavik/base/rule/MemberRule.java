/*
 * Answers access questions about a member, mostly from a map of group name to a string of
 * single-letter flags (the user details), plus a few checks on a Member object and some database
 * lookups. An "admin" key in that map makes most checks succeed at once. Otherwise a check reads
 * the flags stored under a group name and looks for a given letter, such as 'e', 'c', 'a' or 'g'.
 * The filtering methods return new lists of the Group objects that pass these tests rather than
 * changing the collection passed in. Every method is static and keeps no state.
 */
package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to make validation and checks related to {@link Member} easier.
 */
public final class MemberRule {

  /**
   * Prevents instantiation.
   */
  private MemberRule() {}

  /**
   * @param userDetails The user details
   *
   * @return {@code true} if the user is an administrator;
   *         {@code false} otherwise.
   */
  public static boolean isAdministrator(Map<String,String> userDetails) {
    // Only the presence of the "admin" key is tested; its value is not read.
    return userDetails.get("admin") != null;
  }

  /**
   * @param projectname The group name to check for
   * @param userDetails The user details
   *
   * @return {@code true} if the user is a group manager for the specified group;
   *         {@code false} otherwise.
   */
  public static boolean isProjectManager(String projectname, Map<String,String> userDetails) {
    // Delegates with flag "e", so an administrator passes for any name; otherwise the flags stored
    // under exactly this name must contain "e". Groups whose names merely start with it are not
    // considered here, unlike in isManagerForProject.
    return isContributorForGroupNameFlag(userDetails, projectname, "e");
  }

  /**
   * @param db      The database connection
   * @param mem      The member to check for
   *
   * @return {@code true} if the member is a global administrator;
   *         {@code false} otherwise.
   *
   * @throws QueryFailedException If thrown while executing the query on the database
   */
  public static boolean isAdministrator(Database db, Member mem) throws QueryFailedException {
    // Builds a predicate restricted to the single group named "admin" and asks the member for its
    // matching groups; any match means membership in that group.
    return !mem.getGroupsForMemberCol(Predicates.predicateMemberForGroupByGroups(db,
        Collections.singleton("admin"))).isEmpty();
  }

  /**
   * Returns whether the specified member has an email.
   *
   * @param member the member to check
   *
   * @return {@code true} if this member has an email;
   *         {@code false} otherwise.
   */
  public static boolean hasEmail(Member member) {
    // Only the exact value "No Email" marks a member as having no email; any other value counts as
    // an email.
    return !"No Email".equals(member.getEmail());
  }

  /**
   * Returns whether the specified member is on vacation.
   *
   * @param member the member to check
   *
   * @return {@code true} if this member is on vacation;
   *         {@code false} otherwise.
   */
  public static boolean onVacation(Member member) {
    // Reads only the member's 'v' submit preference.
    return member.hasSubmitPref('v');
  }

  /**
   * Returns whether the user is a contributor for the specified group.
   *
   * @param userDetails The user details
   * @param group       The group name
   * @param flag        The flag to check
   *
   * @return {@code true} if the user is a contributor for the group;
   *         {@code false} otherwise.
   */
  public static boolean isContributorForGroupNameFlag(Map<String,String> userDetails, String group, String flag) {
    // Administrators pass before any flags are read, so the group name need not be in the map.
    if (isAdministrator(userDetails)) return true;
    String flags = userDetails.get(group);
    // A plain contains test: with flags "ce", flag "e" passes, flag "a" fails, and a group missing
    // from the map fails. A multi-letter flag must appear as a contiguous substring.
    return ((flags != null) && (flags.contains(flag)));
  }

  /**
   * Returns whether the user is a contributor for the specified URI.
   *
   * <p>NB: it uses group flags from the user details and group URIs
   * from the database.
   *
   * @param db          The database connection
   * @param userDetails The user details
   * @param uriId       The id for the URI
   * @param flag        The flag for the group
   *
   * @return {@code true} if the user is a contributor for the URI;
   *         {@code false} otherwise.
   *
   * @throws DatabaseException if thrown while running a query on the database
   */
  public static boolean isContributorForURIIdFlag(Database db,
      Map<String,String> userDetails, Long uriId, String flag) throws DatabaseException {
    // Checked before the URI lookup, so an administrator gets true even for an unknown ID and no
    // query runs.
    if (isAdministrator(userDetails)) return true;
    URI uri = DatabaseQuery.getURIById(db, uriId);
    // A missing URI is reported as an exception rather than as a false result.
    if (uri == null) throw new DatabaseException("URI not found: "+uriId);
    Collection<Group> grpc = null;
    // For any URI that is not a folder, the database supplies the groups linked to that URI
    // directly.
    if (!"folder".equals(uri.getType())) {
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    } else {
      grpc = new ArrayList<Group>();
      Iterator<GroupURI> gurii = uri.getGroupURIs();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        if ((guri.getPath() != null) && guri.getPath().endsWith("/*")) {
          Iterator<Group> grpi = guri.getGroups();
          while(grpi.hasNext()) {
            Group grp = grpi.next();
            if (!grpc.contains(grp)) grpc.add(grp);
          }
        }
      }
    }
    // Returns on the first group whose flags in the user details contain the flag; if no groups
    // were found, the result is false.
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = userDetails.get(grp.getName());
      if ((flags != null) && (flags.contains(flag))) return true;
    }
    return false;
  }

  /**
   * Returns whether the user is a contributor for the specified group for
   * at least part of the specified URI.
   *
   * <p>NB: it uses group flags from the user details and group URIs
   * from the database.
   *
   * @param userDetails The user details
   * @param gurifgs     The group URIs
   * @param flag        The flag to check
   * @param groupname   The default group
   *
   * @return {@code true} if the user is a contributor for the specified URI;
   *         {@code false} otherwise.
   */
  public static boolean isContributorForEditableGroupURI(Map<String,String> userDetails,
      Collection<GroupURIForGroup> gurifgs, String flag, @Nullable String groupname) {
    // Administrators pass whatever the collection holds, even when it is empty.
    if (isAdministrator(userDetails)) return true;
    Iterator<GroupURIForGroup> gurifgi = gurifgs.iterator();
    while (gurifgi.hasNext()) {
      GroupURIForGroup gurifg = gurifgi.next();
      // Entries that do not allow editing URIs are skipped, even if the user holds the flag in
      // that group.
      if (!gurifg.getEditURIs()) continue;
      Group grp = gurifg.getGroup();
      // A non-null group name restricts the check to that group's entries, while null accepts any
      // group. For example, groupname "docs" with entries for "docs" and "site" checks only
      // "docs".
      if ((groupname != null) && !groupname.equals(grp.getName())) continue;
      String flags = userDetails.get(grp.getName());
      if ((flags != null) && (flags.contains(flag))) return true;
    }
    return false;
  }

  /**
   * Returns whether the user is a reviewer for the specified group.
   *
   * @param userDetails The user details
   * @param group       The group name
   *
   * @return {@code true} if the member is a reviewer for the group;
   *         {@code false} otherwise.
   */
  public static boolean isReviewerForGroupName(Map<String,String> userDetails, String group) {
    if (isAdministrator(userDetails)) return true;
    String flags = userDetails.get(group);
    // This test is inverted: any entry for the group passes unless its flags contain 'g'. Flags
    // "c" give true, "cg" give false, and no entry gives false.
    return ((flags != null) && (flags.indexOf('g') == -1));
  }

  /**
   * Returns whether the user is a group manager.
   *
   * <p>This is assumed if the user is a group manager in at least one group.
   *
   * @param userDetails The user details
   *
   * @return {@code true} if the user is a group manager;
   *         {@code false} otherwise.
   */
  public static boolean isManager(Map<String,String> userDetails) {
    // Check for administrator access
    if (userDetails.get("admin") != null) return true;
      // Check all groups
    for (String flags : userDetails.values()) {
      // Any group whose flags contain 'e' is enough; the group names themselves are not checked.
      if (flags.indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Returns whether the user is a group manager for any of the groups in a project.
   *
   * <p>This is assumed if the user is a group manager in at least one group from the project.
   *
   * @param userDetails The user details
   * @param projectName The project name
   *
   * @return {@code true} if the user is a project manager;
   *         {@code false} otherwise.
   */
  public static boolean isManagerForProject(Map<String,String> userDetails, String projectName) {
    // Check for administrator access
    if (userDetails.get("admin") != null) return true;
    // Check all groups
    for (Map.Entry<String,String> e : userDetails.entrySet()) {
      String groupName = e.getKey();
      // A group belongs to the project when its name equals the project name or starts with that
      // name plus a hyphen. For "acme", both "acme" and "acme-docs" match, but "acmex" does not.
      if (groupName.equals(projectName) || groupName.startsWith(projectName+"-")) {
        if (e.getValue().indexOf('e') != -1) return true;
      }
    }
    return false;
  }

  /**
   * Quick check for group approver.
   *
   * @param userdetails The user details
   * @param group       The group name
   *
   * @return <code>true</code> if the user is an approver for the specified group;
   *         <code>false</code> otherwise.
   */
  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "a");
  }

  /**
   * Quick check for group contributor.
   *
   * @param userdetails The user details
   * @param group       The group name
   *
   * @return <code>true</code> if the user is a contributor for the specified group;
   *         <code>false</code> otherwise.
   */
  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "c");
  }

  /**
   * Quick check for group manager.
   *
   * @param userdetails The user details
   * @param group       The group name
   *
   * @return <code>true</code> if the user is a manager for the specified group;
   *         <code>false</code> otherwise.
   */
  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "e");
  }

  /**
   * Is user a contributor for any of the group in a Collection of groups.
   *
   * @param userdetails The user details
   * @param groups      The groups
   *
   * @return <code>true</code> if the user is a contributor to at least one
   * of those groups.
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    // Stops at the first group that passes the 'c' check. An empty collection gives false even for
    // an administrator, while a non-empty one always gives an administrator true.
    boolean contributor = false;
    for (Group group : groups) {
      if (isContributorForGroup(userdetails, group.getName())) {
        contributor = true;
        break;
      }
    }
    return contributor;
  }

  /**
   * Is the user a group-manager for any of the group in a Collection of groups.
   *
   * @param userdetails The user details
   * @param groups      The groups
   *
   * @return <code>true</code> if the user is a manager for at least one of those
   * groups.
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    // Uses the same early exit as isContributorForGroups but tests flag 'e'; an empty collection
    // gives false.
    boolean manager = false;
    for (Group group : groups) {
      if (isManagerForGroup(userdetails, group.getName())) {
        manager = true;
        break;
      }
    }
    return manager;
  }

  /**
   * List of allowed groups.
   *
   * @param userDetails The user details
   * @return The list of allowed groups
   */
  public static List<String> getGroupnames(@Nullable UserDetails userDetails) {
    if (userDetails == null) return new ArrayList<String>();
    // Returns a new list of every key in the flag map, in the map's iteration order, so the caller
    // can change it without touching the user details.
    return new ArrayList<String>(userDetails.flags().keySet());
  }

  /**
   * List of allowed groups for which the user is allowed to manage.
   *
   * @param userDetails The user details
   * @return The list of group names
   */
  public static List<String> getManagerGroupnames(@Nullable UserDetails userDetails) {
    // groups
    ArrayList<String> groupnames = new ArrayList<String>();
    // A null user yields an empty, modifiable list instead of null.
    if (userDetails == null) return groupnames;
    // Check all groups
    Map<String,String> flags = userDetails.flags();
    for (Map.Entry<String, String> details : flags.entrySet()) {
      // The administrator shortcut used elsewhere is not applied here, so a group is listed only
      // if its own flags contain 'e'.
      if (details.getValue().indexOf('e') != -1) groupnames.add(details.getKey());
    }
    return groupnames;
  }

  /**
   * Removes groups for which comment is not allowed from the list of groups and returns it.
   *
   * @param grpc        The initial list of groups
   * @param userDetails The user details
   *
   * @return The new list of groups
   */
  public static Collection<Group> removeNonCommentGroups(Collection<Group> grpc, Map<String,String> userDetails) {
    // Computed once before the loop, since it does not depend on the group.
    boolean admin = isAdministrator(userDetails);
    List<Group> result = new ArrayList<Group>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Missing group flags are treated as an empty string, so the indexOf tests below simply
      // fail.
      String flags = (grp.getFlags() != null)? grp.getFlags() :"";
      // Worked cases for the test below, for a non-public group without 'd': flags "o" with access
      // "r" is dropped, flags "o" with access "c" is kept, and flags "" with access "r" is kept.
      // Access "cg" is dropped unless the group flags contain 'a' or the user is an administrator.
      // A 'd' in the group flags drops the group even for administrators.
      String access = userDetails.get(grp.getName());
      // Not a public group AND (flag 'a' OR administrator OR sufficient rights) AND no flag 'd'
      if (!GroupRule.isPublicGroup(grp.getName())
          && (flags.indexOf('a') != -1 || admin || (access != null && access.indexOf('g') == -1 && (flags.indexOf('o') == -1 || access.indexOf('c') != -1)))
          && flags.indexOf('d') == -1) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Remove groups from the list which are not accessible according to the user details.
   *
   * @param groups      The initial list of groups
   * @param userDetails The user details
   *
   * @return The new list of groups
   */
  public static Collection<Group> removeNonAccessibleGroups(Collection<Group> groups, Map<String,String> userDetails) {
    boolean admin = isAdministrator(userDetails);
    List<Group> result = new ArrayList<Group>();
    // The "public" key admits groups flagged 'p' even when the user has no entry of their own for
    // them.
    boolean publicAccess = userDetails.containsKey("public");
    for (Group group : groups) {
      // An administrator keeps every non-public group; any entry in the map, whatever its flags,
      // also keeps a group.
      String access = userDetails.get(group.getName());
      // Not a public group AND ((visible to public AND public access) OR administrator OR sufficient rights)
      if (!GroupRule.isPublicGroup(group.getName()) &&
          ((group.hasFlag('p') && publicAccess) || admin || access != null)) {
        result.add(group);
      }
    }
    return result;
  }

  /**
   * Removes groups that not shown to member.
   *
   * @param groups      The initial list of groups
   * @param userDetails The user details
   *
   * @return The new list of groups
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> groups, Map<String,String> userDetails) {
    List<Group> result = new ArrayList<Group>();
    for (Group group : groups) {
      // Unlike the other filters, administrator status is ignored here: only groups with an entry
      // in the user details are kept. Groups that GroupRule judges public or admin are always
      // dropped.
      String access = userDetails.get(group.getName());
      // Not a public group AND not an admin group AND member of the group
      if (!GroupRule.isPublicGroup(group.getName()) &&
          !GroupRule.isAdminGroup(group.getName()) && access != null) {
        result.add(group);
      }
    }
    return result;
  }

  /**
   * <p>Adds names of groups in which the member is active.
   *
   * @param names       The list of groups
   * @param userDetails The user details
   */
  public static void addMemberGroupNames(Collection<String> names, Map<String,String> userDetails) {
    // Add allowed groups
    for (String name : userDetails.keySet()) {
      // Don't add public group
      if (!GroupRule.isPublicGroup(name) &&
          !names.contains(name)) {
        // Names already present are skipped, so repeated calls add no duplicates; the collection
        // passed in is changed in place.
        names.add(name);
      }
    }
  }

  public static boolean isMemberActivated(@Nullable Member member) {
    // A member is not activated if NULL or if the 'u' submit pref is set.
    return member != null && !member.hasSubmitPref('u');
  }

  public static boolean isMemberDisabled(@Nullable Member member) {
    // A member is disabled if not NULL and the 'd' submit pref is set.
    return member != null && member.hasSubmitPref('d');
  }

  /**
   * A null member cannot sign in, because isMemberActivated returns false for it. Otherwise the
   * member must have neither the 'u' nor the 'd' submit preference.
   */
  public static boolean canSignIn(@Nullable Member member) {
    return isMemberActivated(member) && !isMemberDisabled(member);
  }

  /**
   * Return if the specified name is valid.
   *
   * <p>Null Strings are considered valid.
   *
   * @param name The name to validate
   *
   * @return {@code true} is valid;
   *         {@code false} otherwise
   */
  public static boolean isNameValid(@Nullable String name){
    if (name == null) return true;

    // The comparison is strict, so at most 19 characters pass: a 19-character name is valid and a
    // 20-character one is not.
    int maxLengthForName = 20;
    return name.length() < maxLengthForName;
  }

  /**
   * Builds the full name (first name + surname) of the specified member.
   *
   * <p>Method does't check if the names are valid.
   *
   * @param member The member to get the name of
   *
   * @return The full name of the specified member;
   */
  public static String getFullName(Member member) {
    if (member == null) return null;

    StringBuilder fullname = new StringBuilder();

    String firstname = member.getFirstName();
    String surname = member.getSurname();

    // Null or empty name parts are left out so that no stray space appears.
    if (firstname != null && !firstname.isEmpty()) {
      fullname.append(firstname);
    }

    if (surname != null && !surname.isEmpty()) {
      if (fullname.length() > 0) fullname.append(' ');
      fullname.append(surname);
    }

    return fullname.toString();
  }

  /**
   * Returns the member either based on member ID or username.
   *
   * <p>This method checks if the string corresponds to an ID and get the member
   * by ID.
   *
   * @param db           The database connection
   * @param usernameOrId Username or ID
   *
   * @return The member found by ID or username or <code>null</code>.
   *
   * @throws QueryFailedException If thrown while executing a query on the database
   */
  public static @Nullable Member getMember(Database db, @Nullable String usernameOrId)
      throws QueryFailedException {
    // Null and empty input return null before any query runs.
    if (usernameOrId == null || usernameOrId.isEmpty()) return null;

    // A string made only of digits is treated as an ID, so a username consisting only of digits is
    // never looked up by username.
    boolean isId = Strings.isDigits(usernameOrId);

    // Long.parseLong throws NumberFormatException for a digit string beyond the range of long,
    // such as twenty nines.
    return (isId)? DatabaseQuery.getMemberById(db, Long.parseLong(usernameOrId)) :
      DatabaseQuery.getMemberByUsername(db, usernameOrId);
  }

}
