/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db;

import com.obvavik.db.model.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.*;

/**
 * The lookups of the stored objects. An XLink belongs to a URI through a Locator (URI and fragment)
 * and a LocatorForXLink; to groups through GroupForXLink; a URI to groups through GroupForURI.
 */
public final class DatabaseQuery {
  private DatabaseQuery() {}

  /** When set, printers log the calls slower than this many milliseconds. */
  public static Long profilingPrinter = null;

  /** A URI ID and a fragment. */
  public record URIFragmentPair(Long uri, String fragment) {
    public Long getUri() { return uri; }
    public String getFragment() { return fragment; }
  }

  private static <T> Stream<T> all(Class<T> c) { return Database.all(c); }
  private static <T> T first(Class<T> c, Predicate<T> p) { return all(c).filter(p).findFirst().orElse(null); }
  private static <T> List<T> list(Class<T> c, Predicate<T> p) { return all(c).filter(p).collect(Collectors.toCollection(ArrayList::new)); }
  private static boolean eq(Object a, Object b) { return Objects.equals(a, b); }
  private static boolean at(URI u, String scheme, String host, Integer port, String path, Predicate<String> p) {
    return eq(u.getScheme(), scheme) && u.getHost() != null && eq(u.getHost().getName(), host) && eq(u.getPort(), port) && u.getPath() != null && p.test(u.getPath());
  }
  private static boolean at(GroupURI u, String scheme, String host, Integer port, Predicate<String> p) {
    return eq(u.getScheme(), scheme) && u.getHost() != null && eq(u.getHost().getName(), host) && eq(u.getPort(), port) && u.getPath() != null && p.test(u.getPath());
  }
  /** The groups of an XLink. */
  static List<Group> groups(XLink x) { return x.getGroupsForXLinkCol().stream().map(GroupForXLink::getGroup).filter(Objects::nonNull).toList(); }
  private static boolean inGroup(XLink x, Long groupId) { return groupId == null || groups(x).stream().anyMatch(g -> groupId.equals(g.getId())); }
  /** The locator-for-XLinks on the locators of a URI (all fragments when fragment is null). */
  private static List<LocatorForXLink> links(URI uri, String fragment) {
    List<LocatorForXLink> out = new ArrayList<>();
    if (uri != null) for (Locator l : uri.getLocatorsCol())
      if (fragment == null || fragment.equals(l.getFragment())) l.getXLinksForLocator().forEachRemaining(out::add);
    return out;
  }
  /** The XLinks on a URI with their fragment. */
  private static Map<XLink, String> xlinks(URI uri) {
    Map<XLink, String> out = new LinkedHashMap<>();
    for (LocatorForXLink lfx : links(uri, null)) if (lfx.getXLink() != null) out.putIfAbsent(lfx.getXLink(), lfx.getLocator().getFragment());
    return out;
  }
  private static boolean before(Date d, Date limit) { return limit == null || d == null || !d.after(limit); }
  private static boolean after(Date d, Date limit) { return limit == null || (d != null && d.after(limit)); }
  /** The creation date, status change date or modification date of an XLink, whichever is latest. */
  private static Date last(XLink x) {
    return Stream.of(x.getDate(), x.getStatusChangedDate(), x.getModifiedDate()).filter(Objects::nonNull).max(Date::compareTo).orElse(null);
  }

  public static Group getAdminGroup(Database db) throws QueryFailedException { return getGroupByName(db, "admin"); }
  public static Group getGroupById(Database db, Long id) throws QueryFailedException { return Database.byId(Group.class, id); }
  public static Group getGroupByName(Database db, String name) throws QueryFailedException { return first(Group.class, g -> eq(g.getName(), name)); }
  public static GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException { return Database.byId(GroupURI.class, id); }
  public static Host getHostById(Database db, Long id) throws QueryFailedException { return Database.byId(Host.class, id); }
  public static Host getHostByName(Database db, String name) throws QueryFailedException { return first(Host.class, h -> eq(h.getName(), name)); }
  public static HostAlias getHostAliasByName(Database db, String name) throws QueryFailedException { return first(HostAlias.class, h -> eq(h.getName(), name)); }
  public static Member getMemberById(Database db, Long id) throws QueryFailedException { return Database.byId(Member.class, id); }
  public static Member getMemberByEmail(Database db, String email) throws QueryFailedException { return first(Member.class, m -> m.getEmail() != null && m.getEmail().equalsIgnoreCase(email)); }
  public static Member getMemberByUsername(Database db, String name) throws QueryFailedException { return first(Member.class, m -> eq(m.getUsername(), name)); }
  public static String getMemberSubmitPref(Database db, Long id) throws QueryFailedException { Member m = getMemberById(db, id); return m == null ? null : m.getSubmitPref(); }
  public static URI getURIById(Database db, Long id) throws QueryFailedException { return Database.byId(URI.class, id); }
  public static XLink getXLinkById(Database db, Long id) throws QueryFailedException { return Database.byId(XLink.class, id); }

  public static Long getTotalNumberOfMembers(Database db) throws QueryFailedException { return all(Member.class).count(); }
  /** Projects are the groups without a '-' in their name; archived ones have the flag 'd'. */
  public static Long getTotalNumberOfNonArchivedProjects(Database db) throws QueryFailedException {
    return all(Group.class).filter(g -> g.getName() != null && g.getName().indexOf('-') < 0 && !g.hasFlag('d')).count();
  }
  /** The groups other than the personal member groups (whose control group is "member"). */
  public static Long getTotalNumberOfNonMemberGroups(Database db) throws QueryFailedException {
    return all(Group.class).filter(g -> !"member".equals(g.getControlGroupName())).count();
  }

  /** The latest date of a comment in the group. */
  public static Date getCommentLastmodifiedDate(Database db, Long groupId) throws QueryFailedException {
    return all(XLink.class).filter(x -> inGroup(x, groupId)).map(DatabaseQuery::last).filter(Objects::nonNull).max(Date::compareTo).orElse(null);
  }

  /** The group URI of the group's general discussion folder. */
  public static GroupURI getGeneralDiscussionGroupURI(Database db, Group group) throws QueryFailedException {
    for (Iterator<GroupURI> i = group.getGroupURIs(); i.hasNext();) {
      GroupURI g = i.next();
      if (g.getPath() != null && g.getPath().contains("/com.obvavik.general/")) return g;
    }
    return null;
  }

  public static GroupForURI getGroupForURI(Database db, String groupName, Long uriId) throws QueryFailedException {
    return first(GroupForURI.class, g -> g.getURI() != null && eq(g.getURI().getId(), uriId) && g.getGroup() != null && eq(g.getGroup().getName(), groupName));
  }
  public static GroupForURI getGroupForURI(Database db, Long groupId, Long uriId) throws QueryFailedException {
    return first(GroupForURI.class, g -> g.getURI() != null && eq(g.getURI().getId(), uriId) && g.getGroup() != null && eq(g.getGroup().getId(), groupId));
  }
  public static long getGroupForURICount(Database db, Long uriId) throws QueryFailedException {
    return all(GroupForURI.class).filter(g -> g.getURI() != null && eq(g.getURI().getId(), uriId)).count();
  }
  public static Collection<GroupForURI> getGroupForURIs(Database db, Long uriId, Collection<String> groupNames) throws QueryFailedException {
    return list(GroupForURI.class, g -> g.getURI() != null && eq(g.getURI().getId(), uriId) && g.getGroup() != null && groupNames.contains(g.getGroup().getName()));
  }
  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriId) throws QueryFailedException {
    return all(GroupForURI.class).filter(g -> g.getURI() != null && eq(g.getURI().getId(), uriId)).map(GroupForURI::getGroup).distinct().collect(Collectors.toCollection(ArrayList::new));
  }
  public static PSQuery<Group> queryGroupsByURIIdCol(Database db, URI uri) { return new PSQuery<>(() -> list(Group.class, g -> all(GroupForURI.class).anyMatch(x -> x.getGroup() == g && x.getURI() == uri))); }
  public static PSQuery<Group> queryGroupsByGroupURIIdCol(Database db, Long guriId) { return new PSQuery<>(() -> { GroupURI g = Database.byId(GroupURI.class, guriId); return g == null ? List.of() : g.getGroupsCol(); }); }
  /** The links that make the group a subgroup of others. */
  public static Collection<GroupForGroup> getGroupForGroupsByMemberGroupId(Database db, Long groupId) throws QueryFailedException { return list(GroupForGroup.class, g -> g.getMemberGroup() != null && eq(g.getMemberGroup().getId(), groupId)); }
  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group group) throws QueryFailedException { return list(GroupForXLink.class, g -> g.getGroup() == group); }

  public static GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    return first(GroupURI.class, g -> at(g, scheme, host, port, path::equals));
  }
  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    return list(GroupURI.class, g -> at(g, scheme, host, port, p -> p.startsWith(path)));
  }
  /** The links between groups and the group URIs of the URI. */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri) throws QueryFailedException {
    List<GroupURI> guris = new ArrayList<>(); uri.getGroupURIs().forEachRemaining(guris::add);
    return list(GroupURIForGroup.class, g -> guris.contains(g.getGroupURI()));
  }
  public static Collection<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group) throws QueryFailedException {
    List<GroupURI> out = new ArrayList<>();
    for (Iterator<GroupURI> i = uri.getGroupURIs(); i.hasNext();) { GroupURI g = i.next(); if (g.getGroupsCol().contains(group)) out.add(g); }
    return out;
  }

  public static MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupId, Long memberId) throws QueryFailedException {
    return first(MemberForGroup.class, m -> m.getGroup() != null && eq(m.getGroup().getId(), groupId) && m.getMember() != null && eq(m.getMember().getId(), memberId));
  }
  public static Collection<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return list(MemberForGroup.class, m -> m.getGroup() != null && eq(m.getGroup().getId(), groupId) && m.getMember() != null);
  }
  private static Collection<Member> members(Database db, Long groupId, Predicate<MemberForGroup> p) throws QueryFailedException {
    return getMemberForGroupsByGroupId(db, groupId).stream().filter(p).map(MemberForGroup::getMember).distinct().collect(Collectors.toCollection(ArrayList::new));
  }
  public static Collection<Member> getMembersByGroupId(Database db, Long groupId) throws QueryFailedException { return members(db, groupId, m -> true); }
  public static Collection<Member> getMembersByGroupIdNotification(Database db, Long groupId, String notification) throws QueryFailedException {
    return members(db, groupId, m -> notification.equalsIgnoreCase(m.getNotification()));
  }
  /** The members whose editor flags hold the approver flag 'a'. */
  public static Collection<Member> getMembersByGroupIdApprover(Database db, Long groupId) throws QueryFailedException {
    return members(db, groupId, m -> m.getEditorFlags() != null && m.getEditorFlags().indexOf('a') >= 0);
  }
  /** The membership whose editor flags hold the moderator flag 'm'. */
  public static MemberForGroup getModeratorByGroupId(Database db, Long groupId) throws QueryFailedException {
    return getMemberForGroupsByGroupId(db, groupId).stream().filter(m -> m.getEditorFlags() != null && m.getEditorFlags().indexOf('m') >= 0).findFirst().orElse(null);
  }
  /** The details of the member in the group of the owner whose details form is the given one. */
  public static MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memberId, String owner, String form) throws QueryFailedException {
    return all(MemberForGroup.class).filter(m -> m.getMember() != null && eq(m.getMember().getId(), memberId) && m.getGroup() != null
        && eq(m.getGroup().getOwner(), owner) && eq(m.getGroup().getDetailsForm(), form) && m.getMemberGroupDetails() != null)
        .map(MemberForGroup::getMemberGroupDetails).findFirst().orElse(null);
  }

  public static URI getURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    return first(URI.class, u -> at(u, scheme, host, port, path, path::equals));
  }
  public static Collection<URI> getURIsBySchemeHostPortPathCol(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    return list(URI.class, u -> at(u, scheme, host, port, path, path::equals));
  }
  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    return list(URI.class, u -> at(u, scheme, host, port, path, p -> p.startsWith(path)));
  }
  /** The URIs right inside the folder path, optionally of the media type and document type (behavior). */
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host, Integer port, String folder, String media, String doctype) throws QueryFailedException {
    return list(URI.class, u -> at(u, scheme, host, port, folder, p -> p.startsWith(folder) && p.length() > folder.length() && p.indexOf('/', folder.length()) < 0)
        && (media == null || media.equals(u.getType())) && (doctype == null || doctype.equals(u.getBehavior())));
  }
  public static Collection<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    return list(URI.class, u -> { for (Iterator<GroupURI> i = u.getGroupURIs(); i.hasNext();) if (i.next() == guri) return true; return false; });
  }
  public static URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
    return first(URI.class, u -> u.getHost() != null && eq(u.getHost().getName(), host) && eq(u.getDocID(), docid));
  }
  /** The URIs that the XLinks on the URI point to (locators with a role are the targets). */
  public static Collection<URI> getURIsByURIXRefsAllGroups(Database db, URI uri) throws QueryFailedException {
    Set<URI> out = new LinkedHashSet<>();
    for (XLink x : xlinks(uri).keySet()) for (LocatorForXLink lfx : x.getLocatorsForXLinkCol())
      if (lfx.getLocator() != null && lfx.getLocator().getURI() != uri && lfx.getLocator().getURI() != null) out.add(lfx.getLocator().getURI());
    return new ArrayList<>(out);
  }

  /** The publication with the ID (title of an XLink of content role "publication") on a URI of the host. */
  public static Publication getPublicationByPublicationIDHost(Database db, String id, Host host) throws QueryFailedException {
    return publications(x -> eq(x.getContentTitle(), id), u -> u.getHost() == host).stream().findFirst().orElse(null);
  }
  /** The publications rooted at the URI that belong to one of the groups (by name). */
  public static Collection<Publication> getPublicationsByRootURIGroups(Database db, Long uriId, List<String> groupNames) throws QueryFailedException {
    return publications(x -> groups(x).stream().anyMatch(g -> groupNames.contains(g.getName())), u -> eq(u.getId(), uriId));
  }
  private static List<Publication> publications(Predicate<XLink> px, Predicate<URI> pu) {
    List<Publication> out = new ArrayList<>();
    for (URI u : list(URI.class, u -> u.getXLink() != null && pu.test(u))) for (XLink x : u.getXLink().getRepliesCol())
      if ("publication".equals(x.getContentRole()) && px.test(x)) {
        List<Group> gs = groups(x);
        out.add(new Publication(x, u, gs.isEmpty() ? null : gs.get(0)));
      }
    return out;
  }

  /** The XLinks that have the XLink attached. */
  public static Collection<XLink> getXLinksByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return getXLinksForAttachedByAttachedTo(db, xlinkId).stream().map(XLinkForAttachedXLink::getXLink).filter(Objects::nonNull).distinct().toList();
  }
  public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkId) throws QueryFailedException {
    return list(XLinkForAttachedXLink.class, a -> a.getAttachedXLink() != null && eq(a.getAttachedXLink().getId(), xlinkId));
  }

  /** The release XLinks ("Documentation-Release") on the URI created after the date, of any group. */
  public static Collection<XLink> getReleaseXLinksByDateAllGroups(Database db, URI uri, Date date) throws QueryFailedException {
    return xlinks(uri).keySet().stream().filter(x -> "Documentation-Release".equals(x.getContentRole()) && after(x.getDate(), date)).toList();
  }
  /** The latest structure XLink ("Documentation-Structure") of the URI in the group, created up to the revision date. */
  public static XLink getXLinkURIStructure(Database db, URI uri, Group group, Date revision) throws QueryFailedException {
    return xlinks(uri).keySet().stream().filter(x -> "Documentation-Structure".equals(x.getContentRole()) && inGroup(x, group == null ? null : group.getId())
        && before(x.getDate(), revision)).max(Comparator.comparing(x -> x.getDate() == null ? new Date(0) : x.getDate())).orElse(null);
  }
  /** The replies to the XLink in the group with one of the content roles, created between the dates, by the member when given. */
  public static Collection<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, Long groupId, String[] roles, Date from, Date to, Long memberId) throws QueryFailedException {
    return xl.getRepliesCol().stream().filter(x -> inGroup(x, groupId) && (roles == null || Arrays.asList(roles).contains(x.getContentRole()))
        && after(x.getDate(), from) && before(x.getDate(), to) && (memberId == null || (x.getMember() != null && memberId.equals(x.getMember().getId())))).toList();
  }
  /** The replies to the XLink in one of the groups, archived or not, accepted or not. */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, List<String> groupNames, boolean archived, boolean accepted) throws QueryFailedException {
    return xl.getRepliesCol().stream().filter(x -> groups(x).stream().anyMatch(g -> groupNames.contains(g.getName()))
        && "Archive".equals(x.getContentRole()) == archived && x.isAccepted() == accepted).toList();
  }

  /**
   * The last edit ("Documentation-Edit", or a draft when asked: status "Documentation-Draft" by the
   * member, or by anyone) of the fragment of the URI in the group, created up to the date.
   */
  public static XLink getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db, URI uri, Group group, String fragment,
      boolean lastEdit, boolean anyDraft, Long draftMemberId, Date createdBefore, Date statusChangedAfter) throws QueryFailedException {
    Stream<XLink> s = links(uri, fragment).stream().map(LocatorForXLink::getXLink).filter(x -> x != null && inGroup(x, group == null ? null : group.getId())
        && "Documentation-Edit".equals(x.getContentRole()) && before(x.getDate(), createdBefore)
        && (!"Documentation-Draft".equals(x.getStatus()) || anyDraft || (draftMemberId != null && x.getMember() != null && draftMemberId.equals(x.getMember().getId()))));
    Comparator<XLink> c = Comparator.comparing(x -> x.getDate() == null ? new Date(0) : x.getDate());
    return (lastEdit ? s.max(c) : s.min(c)).orElse(null);
  }
  /** The notes ("Documentation-Note") of the URI in the group created between the dates, by fragment. */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(Database db, URI uri, Long groupId, Date start, Date end) throws QueryFailedException {
    Map<String, List<XLink>> out = new LinkedHashMap<>();
    xlinks(uri).forEach((x, f) -> {
      if ("Documentation-Note".equals(x.getContentRole()) && inGroup(x, groupId) && after(x.getDate(), start) && before(x.getDate(), end))
        out.computeIfAbsent(f, k -> new ArrayList<>()).add(x);
    });
    return out;
  }
  /** The IDs of the cross-reference XLinks (role "XRef-" and the display) of the URI in the group, by fragment of the URI. */
  public static Map<String, Collection<Long>> getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(Database db, URI uri, Group group, Date createdBefore, Date changedAfter) throws QueryFailedException {
    Map<String, Collection<Long>> out = new LinkedHashMap<>();
    xlinks(uri).forEach((x, f) -> {
      if (isXRef(x, group, createdBefore)) out.computeIfAbsent(f, k -> new ArrayList<>()).add(x.getId());
    });
    return out;
  }
  private static boolean isXRef(XLink x, Group group, Date createdBefore) {
    return x.getContentRole() != null && x.getContentRole().startsWith("XRef") && inGroup(x, group == null ? null : group.getId()) && before(x.getDate(), createdBefore);
  }
  /**
   * The IDs of the cross-reference XLinks of other URIs that point to the URI (through a locator
   * with a role), by fragment of the URI; at most limit in all.
   */
  public static ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(Database db, URI uri, Group group, Date createdBefore, Date changedAfter, int minimum, int limit) throws QueryFailedException {
    ReverseXRefs out = new ReverseXRefs(limit);
    for (LocatorForXLink lfx : links(uri, null))
      if (lfx.getRole() != null && lfx.getXLink() != null && isXRef(lfx.getXLink(), group, createdBefore)) out.add(lfx.getLocator().getFragment(), lfx.getXLink().getId());
    return out;
  }
  /** The URIs and fragments of the XLinks of the given types that point to the URI and fragment. */
  public static Collection<URIFragmentPair> getXLinksByReverseXRefsURITypeAllGroups(Database db, Long uriId, String fragment, Collection<String> types) throws QueryFailedException {
    List<URIFragmentPair> out = new ArrayList<>();
    URI uri = getURIById(db, uriId);
    for (LocatorForXLink target : links(uri, fragment)) {
      XLink x = target.getXLink();
      if (target.getRole() == null || x == null || (types != null && !types.contains(x.getType()))) continue;
      for (LocatorForXLink source : x.getLocatorsForXLinkCol())
        if (source != target && source.getLocator() != null && source.getLocator().getURI() != null)
          out.add(new URIFragmentPair(source.getLocator().getURI().getId(), source.getLocator().getFragment()));
    }
    return out;
  }
}
