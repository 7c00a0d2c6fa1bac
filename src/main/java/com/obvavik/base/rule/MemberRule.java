package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Member rules.
 *
 */
public final class MemberRule {

  /**
   * Prevents this class from being initiated.
   */
  private MemberRule() {}

  /**
   * Tells whether the specified user is the administrator.
   *
   * @param userDetails the user details
   *
   * @return <code>true</code> if administrator; <code>false</code> otherwise.
   */
  public static boolean isAdministrator(Map<String, String> userDetails) {
    // Only the presence of an "admin" key counts. Its value is never read, so even an empty value
    // grants admin rights.
    return userDetails.get("admin") != null;
  }

  /**
   * Tells whether the specified user admin flag is set.
   *
   * @param db  the database connection.
   * @param mem the user to check.
   *
   * @return <code>true</code> if admin; <code>false</code> otherwise.
   */
  public static boolean isAdministrator(Database db, Member mem) {
    // Checks the member's groups in the database for one named "admin", not the flags map used by
    // the other overload.
    return mem.getGroupsForMember(Predicates.predicateMemberForGroupByGroups(db, Collections.singleton("admin"))).hasNext();
  }

  /**
   * Returns <code>true</code> if this member has an e-mail address.
   *
   * @param member The member to test.
   *
   * @return <code>true</code> if it has an e-mail address;
   *         <code>false</code> otherwiser.
   */
  public static boolean hasEmail(Member member) {
    // Only the exact text "No Email" means no address, so a null email returns true.
    return !"No Email".equals(member.getEmail());
  }

  /**
   * Returns <code>true</code> if the specified member is on vacation.
   *
   * @param member The specified member.
   *
   * @return <code>true</code> if on vacation;
   *         <code>false</code> otherwise.
   */
  public static boolean onVacation(Member member) {
    // Vacation is a 'v' anywhere in the submit preferences. Null preferences mean not on vacation.
    return member.getSubmitPref() != null
        && member.getSubmitPref().indexOf('v') != -1;
  }

  /**
   * Tells whether the specified user is a contributor for the specified group name and flag.
   *
   * @param userDetails the user details
   * @param group       the group name
   * @param flag        the contributor flag
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   */
  public static boolean isContributorForGroupNameFlag(Map<String, String> userDetails, String group, String flag) {
    // admin
    if (isAdministrator(userDetails)) return true;
    // get flags
    String flags = userDetails.get(group);
    // The flag is found with String.indexOf, so a flag of several characters must appear as one
    // unbroken run in the group's flags.
    if (flags != null && flags.indexOf(flag) != -1) return true;
    // return
    return false;
  }

  /**
   * Tells whether the specified user is a contributor for the specified group Id and flag.
   *
   * @param db          the database
   * @param userDetails the user details
   * @param guriId      the group URI id
   * @param flag        the contributor flag
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   *
   * @throws QueryFailedException if there is any error checking the user rights flag
   * @throws GetCollectionException if there is any error retrieving the user's groups
   */
  public static boolean isContributorForGroupURIIdFlag(Database db, Map<String, String> userDetails, Long guriId, String flag)
      throws QueryFailedException, GetCollectionException {
    // admin
    if (isAdministrator(userDetails)) return true;
    // get groups
    GroupURI guri = DatabaseQuery.getGroupURIById(db, guriId);
    Collection<Group> grpc = guri.getGroupsCol();
    // loop through groups
    Iterator<Group> grpi = grpc.iterator();
    // Returns true as soon as any group linked to the group URI grants the flag. One matching
    // group is enough.
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // get flags
      String flags = userDetails.get(grp.getName());
      if (flags != null && flags.indexOf(flag) != -1) return true;
    }
    // return
    return false;
  }

  /**
   * Tells if the given user is a contributor for the specified URI id and flag.
   *
   * @param db          the Database connection
   * @param userDetails the user details
   * @param uriId       the URI id
   * @param flag        the contributor flag
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   *
   * @throws DatabaseException if there is any problem accessing the data
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> userDetails, Long uriId, String flag)
      throws DatabaseException {
    // admin
    if (isAdministrator(userDetails)) return true;
    // get URI
    URI uri = DatabaseQuery.getURIById(db, uriId);
    // A missing URI is reported as an exception here rather than returned as false.
    if (uri == null) throw new DatabaseException("URI not found: "+uriId);
    Collection<Group> grpc = null;
    // check folder
    if (!"folder".equals(uri.getType())) {
      // Non-folder URIs take their groups straight from the database. Folders collect them below
      // through their group URIs.
      grpc = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    } else {
      grpc = new ArrayList<>();
      // get groups from folder
      Iterator<GroupURI> gurii = uri.getGroupURIs();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        if (guri.getPath() != null && guri.getPath().endsWith("/*")) {
          // get groups
          Iterator<Group> grpi = guri.getGroups();
          while (grpi.hasNext()) {
            // The contains check keeps each group once even when several wildcard paths share it.
            // It relies on Group equality.
            Group grp = grpi.next();
            // add to groups if not there yet
            if (!grpc.contains(grp)) grpc.add(grp);
          }
        }
      }
    }
    // loop through groups
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // get flags
      String flags = userDetails.get(grp.getName());
      if (flags != null && flags.indexOf(flag) != -1) return true;
    }
    // return
    return false;
  }

  /**
   * Tells if the given user is a contributor for one of the editable group URIs and flag.
   *
   * @param db        the Database connection
   * @param userDetails the user details
   * @param gurifgs   the Collection of GroupURIForGroup
   * @param flag      the contributor flag
   * @param groupname the group name to restrict to, or <code>null</code> for any group
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   *
   * @throws DatabaseException if there is any problem accessing the data
   */
  public static boolean isContributorForEditableGroupURI(Database db, Map<String, String> userDetails, Collection<GroupURIForGroup> gurifgs, String flag, String groupname)
      throws DatabaseException {
    // Admins skip both the edit-URI check and the group name restriction.
    if (isAdministrator(userDetails)) return true;
    // loop through groups
    for (GroupURIForGroup gurifg : gurifgs) {
      // check permission
      if (!gurifg.getEditURIs()) continue;
      // get flags
      Group grp = gurifg.getGroup();
      // With a non-null groupname only that group is considered. The edit-URI filter above is
      // still applied first.
      if (groupname != null && !groupname.equals(grp.getName())) {
        continue;
      }
      String flags = userDetails.get(grp.getName());

      if (flags != null && flags.indexOf(flag) != -1) {
        return true;
      }
    }
    // return
    return false;
  }


  /**
   * Tells whether the specified user is a reviewer for the specified group name.
   *
   * @param group the group name
   * @param userDetails the user details
   *
   * @return <code>true</code> if reviewer; <code>false</code> otherwise.
   */
  public static boolean isReviewerForGroupName(Map<String, String> userDetails, String group) {
    // if we're admin we're good to go.
    if (isAdministrator(userDetails)) return true;
    // get flags
    String flags = userDetails.get(group);
    // Any entry for the group counts unless its flags contain 'g'. No entry at all means not a
    // reviewer.
    return (flags != null && flags.indexOf('g') == -1);
  }

  /**
   * Tells if member is manager in at least one group.
   *
   * @param userDetails Map of user groups and rights
   *
   * @return true if member is manager in at least one project
   */
  public static boolean isManager(Map<String, String> userDetails) {
    if (userDetails.get("admin") != null) return true;

    // A user is a manager if any group's flags contain 'e', the same letter isManagerForGroup
    // tests.
    for (String flags : userDetails.values()) {
      if (flags.indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Tells if member is manager of the project or of one of its groups.
   *
   * @param userDetails Map of user groups and rights
   * @param projectName the project name
   *
   * @return true if member is manager for the project
   */
  public static boolean isManagerForProject(Map<String, String> userDetails, String projectName) {
    if (userDetails.get("admin") != null) return true;

    for (String group_name : userDetails.keySet()) {
      // Matches the project itself or any group named with the project name plus "-". For "proj",
      // both "proj" and "proj-dev" match but "project" does not.
      if ((group_name.equals(projectName) || group_name.startsWith(projectName + "-")) &&
              userDetails.get(group_name).indexOf('e') != -1) return true;
    }
    return false;
  }

  /**
   * Tells if a given user is an approver for the specified group name.
   *
   * @param userdetails The UserDetails object
   * @param group the group name
   *
   * @return <code>true</code> if approver; <code>false</code> otherwise.
   */
  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "a");
  }

  /**
   * Tells if a given user is a contributor for the specified group name.
   *
   * @param userdetails The UserDetails object
   * @param group the group name
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   */
  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "c");
  }

  /**
   * Tells if a given user is a manager for the specified group name.
   *
   * @param userdetails The UserDetails object
   * @param group the group name
   *
   * @return <code>true</code> if manager; <code>false</code> otherwise.
   */
  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    return isContributorForGroupNameFlag(userdetails.flags(), group, "e");
  }

  /**
   * Tells whether the user is a contributor for at least one of the Group object in the Collection.
   *
   * @param userdetails The UserDetails object
   * @param groups the Collection of Group
   *
   * @return <code>true</code> if contributor; <code>false</code> otherwise.
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean contributor = false;
    //see if this user is a contributor for one of the groups
    for (Group group : groups) {
      if (isContributorForGroup(userdetails, group.getName())) {
        contributor = true;
        break;
      }
    }
    return contributor;
  }

  /**
   * Tells whether the user is a manager for at least one of the Group object in the Collection.
   *
   * @param userdetails The UserDetails object
   * @param groups the Collection of Group
   *
   * @return <code>true</code> if manager; <code>false</code> otherwise.
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    boolean manager = false;
    //see if this user is a manager for one of the groups
    for (Group group : groups) {
      if (isManagerForGroup(userdetails, group.getName())) {
        manager = true;
        break;
      }
    }
    return manager;
  }

  /**
   * Returns the modifiable list of group-names associated with this user.
   *
   * @param userdetails The UserDetails object
   *
   * @return modifiable list of group names.
   */
  public static List<String> getGroupnames(UserDetails userdetails) {
    // A null user gets an empty, modifiable list rather than null.
    if (userdetails == null) return new ArrayList<>();
    // The names are copied into a new list, so callers can change it without touching the user's
    // flags map.
    return new ArrayList<>(userdetails.flags().keySet());
  }

  /**
   * Returns the modifiable list of group-names that this user is a manager for.
   *
   * @param userdetails The UserDetails object
   *
   * @return modifiable list of manager group names.
   */
  public static List<String> getManagerGroupnames(UserDetails userdetails) {
    ArrayList<String> groupnames = new ArrayList<>();
    if (userdetails == null) return groupnames;
    Map<String, String> flags = userdetails.flags();
    for (Map.Entry<String, String> details : flags.entrySet()) {
      if (details.getValue().indexOf('e') != -1) {
        groupnames.add(details.getKey());
      }
    }
    return groupnames;
  }

  /**
   * Removes all groups from the Collection of group (grpc)
   * except the ones in the List namesToKeep
   * and removes the public group.
   *
   * @param grpc the Collection of group
   * @param namesToKeep the list of group names to keep
   *
   * @return the remaining groups, or grpc unchanged if there are no names to keep
   */
  public static Collection<Group> removeOtherGroups(Collection<Group> grpc, Collection<String> namesToKeep) {
    // With no names to keep, the same collection comes back unchanged, so the public group stays
    // in that case. Otherwise a new list is built.
    if (namesToKeep == null || namesToKeep.isEmpty()) return grpc;
    List<Group> result = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Public groups are dropped even when their name is in the keep list.
      if (!GroupRule.isPublicGroup(grp.getName()) && namesToKeep.contains(grp.getName())) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Removes all groups that the user is not a member of.
   * @param grpc        the Collection of Group
   * @param userDetails the groups the users belongs to
   * @return the Group which are accessible to this user
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    boolean admin = MemberRule.isAdministrator(userDetails);
    List<Group> result = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      // Null group flags are treated as empty so the indexOf tests below work.
      String flags = grp.getFlags() != null ? grp.getFlags() : "";
      String access = userDetails.get(grp.getName());
      // A group is kept when it is not public, its flags lack 'd', and one of these holds: its
      // flags contain 'a', the user is admin, or the user has an entry without 'g' and either the
      // group lacks 'o' or the entry contains 'c'.
      if (!GroupRule.isPublicGroup(grp.getName()) &&
          (flags.indexOf('a') != -1 ||
            admin ||
              access != null && access.indexOf('g') == -1 &&
               (flags.indexOf('o') == -1 ||
                 access.indexOf('c') != -1)) &&
                    flags.indexOf('d') == -1)
                      result.add(grp);
    }
    return result;
  }

  /**
   * Removes all groups that are not accessible by the user.
   *
   * @param grpc        the Collection of Group
   * @param userDetails Map of the user's groups and rights
   *
   * @return the Group which are accessible to this user
   */
  public static Collection<Group> removeNonAccessibleGroups(Collection<Group> grpc, Map<String, String> userDetails) {
    boolean admin = MemberRule.isAdministrator(userDetails);
    List<Group> result = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      String flags = grp.getFlags() != null ? grp.getFlags() : "";
      String access = userDetails.get(grp.getName());
      // A group is kept when it is not public and either has 'p', the user is admin, or the user
      // has any entry for it, whatever that entry holds.
      if (!GroupRule.isPublicGroup(grp.getName()) &&
              (flags.indexOf('p') != -1 || admin || access != null)) {
        result.add(grp);
      }
    }
    return result;
  }

  /**
   * Adds all groups that the member is a member of to this list.
   *
   * @param names       the Collection of String
   * @param userDetails  Map of the user's groups and roles
   */
  public static void addMemberGroupNames(Collection<String> names, Map<String, String> userDetails) {
    for (String name : userDetails.keySet()) {
      // Public groups and names already present are skipped, so repeated calls add no duplicates.
      if (!GroupRule.isPublicGroup(name) && !names.contains(name)) names.add(name);
    }
  }

  /**
   * Returns the Collection of Member who are contributors for the Collection of Group.
   *
   * @param db   the Database object
   * @param grpc the Collection of Group objects
   *
   * @return the Collection of Member
   */
  public static Collection<Member> getContributorsForGroups(Database db, Collection<Group> grpc) {
    // A HashSet, so a member contributing to several groups appears only once. This relies on
    // Member equality.
    Collection<Member> cont_mems = new HashSet<>();

    //get the list of current members
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      cont_mems.addAll(MemberRule.getContributorsForGroup(db, grp));
    }

    return cont_mems;
  }

  /**
   * Returns the Collection of Member who are contributors for the group.
   *
   * @param db  the Database object
   * @param grp the Group object
   *
   * @return the Collection of Member
   */
  public static Collection<Member> getContributorsForGroup(Database db, Group grp) {
    List<Member> cont_mems = new ArrayList<>();

    //loop through all members
    Collection<MemberForGroup> mfgs = grp.getMembersForGroupCol(Predicates.predicateIsEditor(db));
    Iterator<MemberForGroup> mfgi = mfgs.iterator();
    while (mfgi.hasNext()) {
      MemberForGroup mfg = mfgi.next();
      cont_mems.add(mfg.getMember());
    }

    return cont_mems;
  }

  /**
   * Tells whether this member is activated.
   *
   * @param member the Member object
   *
   * @return <code>true</code> if activated;
   *         <code>false</code> otherwise.
   */
  public static boolean isMemberActivated(Member member) {
    // A null member is never activated. Otherwise the member is activated unless its submit
    // preferences contain 'u', and null preferences count as activated.
    if (member != null && (member.getSubmitPref() == null ||
    member.getSubmitPref().indexOf('u') == -1)) return true;
    return false;
  }

  public static boolean isMemberDisabled(Member member) {
    // A member is disabled if not NULL and the 'd' submit pref is set.
    return member != null && member.getSubmitPref() != null && member.getSubmitPref().indexOf('d') != -1;
  }

  /**
   * A null member cannot sign in, because isMemberActivated returns false for it. Otherwise the
   * member must have neither the 'u' nor the 'd' submit preference.
   */
  public static boolean canSignIn(Member member) {
    return isMemberActivated(member) && !isMemberDisabled(member);
  }

  /** @return <code>true</code> if the name is valid; <code>false</code> otherwise. */
  public static boolean isNameValid(String name) {
    if (name == null) return true; // no name can be valid
    int maxLengthForName = 20;
    // The test is strictly less than 20, so 19 characters is the longest accepted name.
    return (name.length() < maxLengthForName);
  }

  /**
   * Returns the full name associated with this member.
   *
   * @param member the member object.
   *
   * @return the full name associated with this member.
   */
  public static String getFullName(Member member) {
    if (member == null) return null;
    StringBuilder fullname = new StringBuilder();
    String firstname = member.getFirstName();
    String surname = member.getSurname();

    if (firstname != null && firstname.length() > 0) {
      fullname.append(firstname);
    }
    // The surname follows a non-empty first name after a space. A member with only a surname gets
    // the surname alone.
    if (surname != null && surname.length() > 0) {
      if (fullname.length() > 0) fullname.append(' ');
      fullname.append(surname);
    }
    return fullname.toString();
  }

  /**
   * Returns the member who has this username or id.
   * 
   * @param db         the connection to the database.
   * @param usernameOrId the username
   *
   * @return the member who has this username or <code>null</code> if not found.
   *
   * @throws QueryFailedException If a query error occurs.
   */
  public static Member getMember(Database db, String usernameOrId) throws QueryFailedException {
    if (usernameOrId == null || usernameOrId.length() == 0)  return null;
    // Any value that Strings.isDigits accepts is looked up as an id, so a username made only of
    // digits is never searched by username.
    boolean isId = Strings.isDigits(usernameOrId);
    // Long.parseLong throws NumberFormatException when the digits exceed the long range, e.g. a
    // 20-digit string.
    return isId ? DatabaseQuery.getMemberById(db, Long.parseLong(usernameOrId))
                : DatabaseQuery.getMemberByUsername(db, usernameOrId);
  }

  /**
   * Generates a new password reset key.
   *
   * <p>Invalidates any previous key.
   *
   * @param member the member object.
   *
   * @return a reset password key for the member.
   *
   * @throws FoundationException any exception while encoding the password
   */
  public static String generateResetPasswordKey(Member member) throws FoundationException {
    // The bound is exclusive, so the value runs from 0 to 2147483646 and its decimal form never
    // has a minus sign.
    Integer randomInt = new SecureRandom().nextInt(Integer.MAX_VALUE); // 0 to Integer.MAX_VALUE exclusive
    // The random value is stored in the bad-logins field. Overwriting it is what stops any earlier
    // key from matching.
    member.setBadLogins(randomInt);
    // Falls back to the email when there is no username. The check must use the same fallback.
    String un = member.getUsername() == null? member.getEmail(): member.getUsername();
    // The key mixes the user name, the stored password and the random value, so changing the
    // password also invalidates a pending key.
    return SecurityUtils.encodePassword(un + member.getPassword(), new String(Base64.encode(randomInt.toString().getBytes(StandardCharsets.US_ASCII))));
  }

  /**
   * Returns <code>true</code> if the specified reset password key is valid for this member.
   *
   * @param member the member object.
   * @param key    the reset password key provided by the user.
   *
   * @return <code>true</code> if the specified reset password key is valid for this member.
   *
   * @throws FoundationException any exception while encoding the password
   */
  public static boolean checkResetPasswordKey(Member member, String key) throws FoundationException {
    if (member == null || key == null) return false;
    // Without a stored random value no key can match.
    Integer randomInt = member.getBadLogins();
    if (randomInt == null) return false;
    String un = member.getUsername() == null? member.getEmail(): member.getUsername();
    // This must rebuild the key exactly as generateResetPasswordKey does. Any change on one side
    // alone breaks every pending key.
    return key.equals(SecurityUtils.encodePassword(un + member.getPassword(),
                            new String(Base64.encode(randomInt.toString().getBytes(StandardCharsets.US_ASCII)))));
  }

}
