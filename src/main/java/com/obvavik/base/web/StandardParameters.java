/*
 * Lists the request parameter names that the web layer recognizes, as constants that implement the
 * generator's Parameter contract. Each constant stores the exact name it is matched by, which is
 * either its Java identifier or a string given in its declaration, plus an optional validator.
 * getName reports that stored name, and isValid accepts a value when no validator is set or
 * otherwise defers to the validator.
 */
package com.obvavik.base.web;

import com.obvavik.base.generator.Parameter;
import com.obvavik.base.generator.ParameterValidator;

/**
 * Defines standard parameters names used in Web-application for Page Seeder.
 *
 */
public enum StandardParameters implements Parameter {

  /**
   * Constants with a string argument take that string as their name, because hyphens cannot appear
   * in Java identifiers; for example access_token_max_age reports "access-token-max-age", while
   * accept reports "accept".
   */
  accept, access, access_token_max_age("access-token-max-age"), addmember, admin, after,
  afterfragment, aliasname, allfragments, allgroups, allprojects, app, archived,
  archivedfolders, assignedafter, assignedbefore, assignedto, astask, attachedto,
  attachmentgroup, attachments, author, authoremail, authorname,
  auto_activate("auto-activate"), before,

  beforefragment, body,

  clear, clear_cache("clear-cache"), clear_cache_warning("clear-cache-warning"),
  /**
   * Passing "client" gives the same name the no-argument constructor would give, so this constant
   * behaves like its plain neighbours.
   */
  client("client"), client_id("client-id"), client_identifier("client-identifier"),
  client_secret("client-secret"), client_uri("client-uri"), code,
  comment_groups("comment-groups"), commenting, comments, common, compare, content,
  contents, contentrole, contenttype, context, countonly, created, createdafter,
  createdbefore, createdocuments, createxrefs, current_password("current-password"),

  /**
   * A trailing underscore avoids a Java keyword, and the string argument restores the plain name,
   * so default_ reports "default"; the same holds for for_, new_ and public_.
   */
  date, datetime, days, default_("default"), defaultfield, defaultnotify,
  defaultrole, deleted, deleteoriginal, deregister, deregister_all("deregister-all"),
  descendant_groups("descendant-groups"),
  descendants, description, destination_guri("destination-guri"),
  destination_uri("destination-uri"), detailstype, discussionsize, display,
  displayarchived,

  docid, document_extension("document-extension"), document_type("document-type"),
  documentid,
  documenttoc, documenttype, draft, due, dueafter, duebefore, duplicates,

  editable, editgroups, editid, editurls, email, emaildomain,
  email_attachments("email-attachments"), emails,
  events, excludes, extension, external,

  facets, facetsize, fail_on_error("fail-on-error"), failed, failuresonly,
  flexiblefacets, field, fields, filename, filters, firstname,

  folder, followtypes, for_("for"), force_email_change("force-email-change"),
  /**
   * forward_depth ("forward-depth") and forwarddepth ("forwarddepth") are separate constants with
   * distinct names, so both spellings can be matched; reverse_depth and reversedepth follow the
   * same pattern.
   */
  force_register("force-register"), format, forward, forward_depth("forward-depth"),
  forwarddepth, fragment, fragmentprefix, from,

  grant_type("grant-type"), group, groupid, groupname, groups, guri, guriid,

  host, hostname, hosturl, html,

  id, identifier, ignore_group("ignore-group"),
  image_metadata_only("image-metadata-only"), include, include_descendants("include-descendants"),
  include_info("include-info"), include_logs("include-logs"), includedraft, includes, includetypes,
  index, insecuressl, interval, invitation,

  jobid, key, label, labels, lastmodified, length, level, listed,
  load_alternates("load-alternates"), load_images("load-images"), loadconfigs, location,
  log_level("log-level"),

  markdown, max, max_terms("max-terms"), media, mediatype, member, member_id("member-id"),
  member_password("member-password"), member_role("member-role"),
  member_username("member-username"),
  members, message, metadata_only("metadata-only"), method, mfgid, mode, moderated, moderation,
  movereplies,

  name, nameprefix, new_("new"), new_name("new-name"), newcontent, newproperties,
  newvalue, note, note_labels("note-labels"), note_notify("note-notify"),
  note_title("note-title"), notification,
  notification_content("notification-content"),
  notification_groups("notification-groups"), notification_labels("notification-labels"),
  notification_subject("notification-subject"),
  notify, notify_async("notify-async"),

  object, old, oldcontent, oldvalue, on_vacation("on-vacation"), output, overwrite,
  overwrite_properties("overwrite-properties"), owned, owner,

  pack, page, pagesize, parentfolder, parenturl,
  password_email("password-email"), path, paths,
  personal_group("personal-group"),
  perspective, port,
  position, predicate, prefix, priorities, priority, project, projectgroups, projectname,
  projects, properties, publicationid, publicationtype, public_("public"),

  question, questionfields,

  ranges, recipients, redirect_uri("redirect-uri"), refresh_publisher("refresh-publisher"),
  refresh_token_max_age("refresh-token-max-age"), register, registration, relatedurl,
  /**
   * These names are kept exactly as written, mixed case included, so getName returns "releaseID"
   * and "releaseStatus" rather than lower-case forms.
   */
  relationship, release, releaseID("releaseID"), releaseStatus("releaseStatus"),

  reload, reply, reset, resolve_images("resolve-images"), restart_email("restart-email"),
  results, resultsize, returngroups, reverse, reverse_depth("reverse-depth"), reversedepth, role,
  rootonly,

  schema, scheme, scope, searchgroups, section, send_email("send-email"),
  server, sharing, shortname, since, single_day("single-day"), size, sortfields, stacktraces,
  standalone, start_thread("start-thread"), status, statuses,
  subgroup, subgroups, subject, suggestsize, summary, surname, synonyms,

  target, targeturi, task,
  tasksize, template, term, text, thread, threadid, threadtime, ticket, tidy, time, timezone,
  title, titleprefix, to, token, tokenid, token_type("token-type"), transclude,
  transclusions, translate, type, types,

  uploadid, upto, uri, uriid, uris, url, urls, use_default("use-default"),
  username, usernames,

  validate, validateonly, version, versionid, visibility,

  webhook, webhook_secret("webhook-secret"), welcome_email("welcome-email"), with,
  workflow_labels("workflow-labels"), workflow_notify("workflow-notify"),

  xl, xlink, xlinkid, xmlspec, xref_types("xref-types"), xrefid, xrefsize,

  zones
  ;

  /**
   * The parameter name.
   */
  private final String _name;

  /**
   * The associated validator (optional).
   */
  private final ParameterValidator _validator;

  /**
   * Creates a standard parameter for which the tag name is the same as the 'constant' name.
   */
  StandardParameters() {
    // name() is the declared identifier, so the constant page reports "page"; an identifier is
    // used unchanged, with no mapping from underscores to hyphens.
    this._name = name();
    this._validator = null;
  }

  /**
   * Creates a standard parameter for which the tag name is defined.
   *
   * @param name The parameter name.
   */
  StandardParameters(String name) {
    // Used when the name differs from the identifier; the string is stored as given and is not
    // checked or normalised.
    this._name = name;
    this._validator = null;
  }

  /**
   * Creates a standard parameter for which the tag name is the same as the 'constant' name.
   *
   * @param validator The validator for valid parameter values.
   */
  StandardParameters(ParameterValidator validator) {
    // Takes its name from the identifier like the no-argument form, and keeps the validator that
    // isValid consults.
    this._name = name();
    this._validator = validator;
  }

  /**
   * Creates a standard parameter for which the tag name is defined.
   *
   * @param name      The parameter name.
   * @param validator The validator for valid parameter values.
   */
  StandardParameters(String name, ParameterValidator validator) {
    // Takes both an explicit name and a validator, for a parameter whose name cannot be a Java
    // identifier and whose values must be checked.
    this._name = name;
    this._validator = validator;
  }

  /**
   * @see com.obvavik.base.generator.Parameter#getName()
   */
  @Override
  public String getName() {
    // Returns the stored name rather than name(), so hyphenated and keyword-escaped constants
    // report their wire form.
    return this._name;
  }

  /**
   * @see com.obvavik.base.generator.Parameter#isValid(String)
   */
  @Override
  public boolean isValid(String value) {
    // A constant without a validator accepts every value, null included; otherwise the result is
    // whatever the validator returns for that value.
    if (this._validator == null) return true;
    return this._validator.isValid(value);
  }
}
