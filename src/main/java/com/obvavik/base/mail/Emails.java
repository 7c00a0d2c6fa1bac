/*
 * Sends the application's notification and system emails. Every sendX method except sendEmail
 * returns early when email is disabled. Each one builds an XML source with a UniversalPrinter
 * describing members, memberships, comments, versions or URIs, then hands it to an EmailSender
 * with a template, a from identity, a subject and recipients. Comment, version and URI
 * notifications split recipients between a plain sender and a clone that also carries file
 * attachments. sendEmail then either sends directly or starts a background thread when the
 * recipient count exceeds a configured threshold. Helpers convert between Markdown text, HTML,
 * XHTML and plain text for message bodies and check addresses against a regular expression.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.tidy.Tidy;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * General utility class to manage email sending.
 */
public final class Emails {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  /**
   * Default value for max email threads
   */
  private static final int DEFAULT_MAX_EMAIL_THREAD = 20;

  /**
   * The whole of dot-atom (excluding dot)
   */
  private static final String DOT_ATOM = "a-z0-9!#\\$%&'*+/=?\\^_`\\{\\|}~-";

  /**
   * Pattern matches local part of email
   */
  private static final String LOCAL_PART_PATTERN = "[" + DOT_ATOM + "]+(?:\\.[" + DOT_ATOM + "]+)*";

  /**
   * Pattern matches email domain
   */
  @SuppressWarnings("nls") // Hard-coded string
  private static final String DOMAIN_PATTERN = "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

  /**
   * Regular expression for email addresses
   */
  private static final Pattern EMAIL = Pattern.compile(LOCAL_PART_PATTERN + "@" + DOMAIN_PATTERN, Pattern.CASE_INSENSITIVE);

  /**
   * Default value for max attachment size
   */
  public static final int DEFAULT_MAX_ATTACHMENT_SIZE = 10000000;


  /**
   * Why a password reset was requested; sendResetPasswordEmail passes the lower-cased constant
   * name, such as "forced", to the template as the "reason" attribute.
   */
  public enum ResetReason { MEMBER, ADMIN, FORCED }

  /**
   * Gets the switch determining whether emails are disabled for this installation.
   *
   * <p>If <code>smtpServerAddress</code> is explicitly set to an empty string, emails should not be sent.
   *
   * @return <code>true</code> is emails are disabled; otherwise <code>false</code>.
   */
  public static boolean areDisabled() {
    // The setting defaults to "localhost" when absent, so only an explicitly empty
    // smtpServerAddress disables email; any other value, including an unreachable host, leaves
    // sending enabled.
    return "".equals(GlobalSettings.get("smtpServerAddress", "localhost"));
  }

  /**
   * Returns true if the specified string is a valid RFC822 email address.
   *
   * @param email The email to evaluate
   *
   * @return <code>true</code> if valid RFC822 email address otherwise.
   */
  public static boolean isAddress(String email) {
    // Null and empty input return false before the pattern runs, so the matcher never receives
    // null.
    if (email == null || email.isEmpty()) return false;
    // Strings without any '@' are rejected cheaply before the full pattern is tried.
    if (email.indexOf('@') < 0) return false;
    return EMAIL.matcher(email).matches();
  }

  /**
   * Private constructor: the class only offers static methods and has no instances.
   */
  private Emails() {
  }

  // Specific methods
  // ----------------------------------------------------------------------------------------------

  public static void sendIncomingMail(MimeMessage incoming, String to, String subjectPrefix) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    // No template is given because the body will be the incoming MIME message itself rather than
    // output rendered from an XML source.
    EmailSender sender = new EmailSender(null);
    sender.setFromSystem();
    sender.addRecipient(to, null, null);
    String subject;
    // A subject that cannot be read falls back to a fixed text, so a malformed incoming message is
    // still forwarded.
    try {
      subject = incoming.getSubject();
    } catch (MessagingException ex) {
      subject = "Unknown incoming subject";
    }
    // A null prefix becomes empty; with prefix "[fwd] " and subject "Hello" the forwarded subject
    // is "[fwd] Hello".
    sender.setContent(incoming, (subjectPrefix != null ? subjectPrefix : "") + subject);

    // send the email
    sender.send(null, null, false);
  }

  /**
   * Sends an error report when a traceable error occurs.
   *
   * @param db          the JDBC connection to use
   * @param group       the thread group to which the error occured (may be null)
   * @param textContent the text error report
   * @param async       if true, send async
   *
   * @throws EmailException if an error occurs forming the email
   */
  public static void sendErrorReport(Database db, Group group, String textContent, boolean async) throws DatabaseException, EmailException, IOException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    // Group properties take precedence; the projectDefault setting is consulted only when the
    // group defines no errorReportAddress.
    String errorReportAddress = GroupProperties.get(db, group).getProperty("errorReportAddress");
    if (errorReportAddress == null) {
      errorReportAddress = Settings.get("projectDefault", "errorReportAddress");
    }
    // With neither source configured the report has no destination, so the caller gets an
    // EmailException rather than a silent drop.
    if (errorReportAddress == null)
      throw new EmailException("Missing property errorReportAddress");

    // Like sendIncomingMail there is no template: the plain text report is set directly as the
    // content below.
    EmailSender sender = new EmailSender(null);

    // default subject
    if (group == null)
      sender.setDefaultSubject("ObvaVik error report");
    else
      sender.setDefaultSubject(group.getName(), "ObvaVik error report");

    // set from
    sender.setFromObvaVik();

    // set to
    sender.addRecipient(errorReportAddress, null, group);

    // set body
    sender.setContent((String)null, textContent);

    // send the email
    sender.send(db, group, async);
  }

  /**
   * Warns a comment's author that the comment limit was reached, then sends the same message to
   * every admin group member that has an email address; both sends are synchronous.
   */
  public static void sendAutoResponder(Database db, XLink comment) throws DatabaseException, EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    // The main group only affects the subject prefix and the group passed to the sends; a null
    // group gives the plain warning subject.
    Group group = XLinkRule.getMainGroup(comment);
    EmailSender sender = new EmailSender(EmailTemplate.auto_responder);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // The autoresponder object exposes the configured thresholds (defaults 90 minutes, 25, 10 and
    // 5) so the template can quote them, followed by the full comment.
    out.startObject("autoresponder");
    out.field("minutes", TemplateConstants.get("autoResponderMinutes", "90"));
    out.field("limit", TemplateConstants.get("autoResponderLimit", "25"));
    out.field("replylimit", TemplateConstants.get("autoResponderReplyLimit", "10"));
    out.field("warnings", TemplateConstants.get("autoResponderWarnings", "5"));
    out.endObject();
    out.writeComment(comment, db, null, null, true, true, true, true);

    if (group == null)
      sender.setDefaultSubject("WARNING: Comment limit reached");
    else
      sender.setDefaultSubject(group.getName(), "WARNING: Comment limit reached");
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    // The author is the only recipient of the first send; addAuthorEmail returns false when there
    // is no usable address, and that send is then skipped.
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, false);
    }
    // The same sender is reused, so clearing is required; without it the author would also receive
    // the admin copy.
    sender.clearAllRecipients();
    canSend = false;
    // The admin group is found by name; each of its members with an email becomes a recipient, and
    // nothing is sent when none has one.
    Group grp = DatabaseQuery.getGroupByName(db, "admin");
    for (MemberForGroup mfg : grp.getMembersForGroupCol()) {
      Member mem = mfg.getMember();
      if (MemberRule.hasEmail(mem)) {
        sender.addRecipient(mem, group);
        canSend = true;
      }
    }
    if (canSend) {
      sender.send(db, group, false);
    }
  }

  public static void sendOutOfOffice(Database db, Group group, XLink comment, boolean warning) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    // The warning flag picks both template and subject: true reports a detected out-of-office
    // reply, false tells the author their notification option was switched to vacation.
    EmailTemplate template = warning ? EmailTemplate.out_of_office_warning : EmailTemplate.out_of_office_change;
    String subject = warning ? "WARNING: Out Of Office detected" : "WARNING: Your notification options have been set to 'On Vacation'";
    EmailSender sender = new EmailSender(template);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.startObject("outofoffice");
    // The configured phrase (default "out of the office") and limit (default 2) are written ahead
    // of the comment for the template.
    out.field("string", TemplateConstants.get("outOfOfficeString", "out of the office"));
    out.field("limit", TemplateConstants.get("outOfOfficeLimit", "2"));
    out.endObject();
    out.writeComment(comment, db, null, null, true, true, true, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject(subject);
    else
      sender.setDefaultSubject(group.getName(), subject);
    // Only the comment's author is notified; with no member email and a "No Email" author address,
    // nothing is sent.
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, false);
    }
  }

  /**
   * Returns a rejected comment to its author only, with subject "RETURNED: " plus the comment
   * title.
   */
  public static void sendRejectMessage(Database db, XLink comment, Group group) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.reject_comment);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeComment(comment, db, null, null, true, true, true, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject("RETURNED: "+comment.getContentTitle());
    else
        sender.setDefaultSubject(group.getName(), "RETURNED: "+comment.getContentTitle());
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, false);
    }
  }

  public static void sendNewMember(Database db, Member member, Group group, String password, Member from, boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    // Members without an email are skipped silently, before any token is issued.
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.new_member);
    Map<String, String> attributes = new HashMap<>();
    // The encoded password is added as "key" only when a password was supplied; the template
    // always receives a "token".
    if (password != null)
      attributes.put("key", SecurityUtils.encodePasswordForCookie(password));

    // A fresh activation token is issued on each call, using the expiry configured for
    // ACTIVATE_MEMBER tokens, and its actual value is passed as "token".
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.activate_member, null,
            OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // The recipient is written first and the inviter, if any, under an "inviter" element, so the
    // template can name both.
    out.writeMember(member, true);
    if (from != null) {
      out.writeMember(from, false, "inviter", null);
    }
    sender.setXMLSource(out.toString());
    // The mail is from the inviting member when there is one, otherwise from the system identity.
    if (from != null)
      sender.setFromMember(from);
    else
      sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject("Welcome to ObvaVik");
    else
      sender.setDefaultSubject(group.getName(), "Welcome to ObvaVik");
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }


  /**
   * Welcome mail for a member added through a group membership; it renders the membership with the
   * group's detail form configuration instead of just the member.
   */
  public static void sendNewMembershipMember(Database db, MemberForGroup membership, String password, Member from, boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(membership.getMember())) return;
    EmailSender sender = new EmailSender(EmailTemplate.membership_new_member);
    Map<String, String> attributes = new HashMap<>();

    // Unlike sendNewMember, the password is encoded here with no null check.
    attributes.put("key", SecurityUtils.encodePasswordForCookie(password));

    PersistentToken token = PersistentToken.issuePSToken(db, membership.getMember(), PersistentToken.Purpose.activate_member, null,
            OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    MemberDetailsConfig config = null;
    // A details config is loaded only when the group has a details form; a broken config is logged
    // and the email still goes out with a null config.
    if (membership.getGroup().getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(membership.getGroup());
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", membership.getGroup().getName(), ex);
      }
    }
    out.writeMembership(new Membership(membership), config, MemberDetailsConfig.Visibility.MEMBER, db);
    if (from != null) {
      out.writeMember(from, false, "inviter", null);
    }
    sender.setXMLSource(out.toString());
    // Without an inviter the group, rather than the system identity, is the sender.
    if (from != null)
      sender.setFromMember(from);
    else
      sender.setFromGroup();
    if (membership.getGroup() == null)
      sender.setDefaultSubject("Welcome to ObvaVik");
    else
      sender.setDefaultSubject(membership.getGroup().getName(), "Welcome to ObvaVik");
    sender.addRecipient(membership.getMember(), membership.getGroup());
    sender.send(db, membership.getGroup(), async);
  }

  /**
   * Confirms a password change to the member; a null group gives a subject without a group name.
   */
  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, boolean async) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.change_password);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeMember(member, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject("OBVAVIK: Password updated");
    else
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Password updated");
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * Issues a reset_password token bound to the user agent, with the RESET_PASSWORD expiry, plus a
   * reset key from MemberRule, and passes both to the template along with the reason.
   */
  public static void sendResetPasswordEmail(Database db, Group group, Member member, ResetReason reason, String useragent, boolean async) throws FoundationException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.reset_password_confirm);
    Map<String, String> attributes = new HashMap<>();
    // For example ResetReason.ADMIN becomes "admin".
    attributes.put("reason", reason.name().toLowerCase());
    attributes.put("key", MemberRule.generateResetPasswordKey(member));
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.reset_password, useragent,
            OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.RESET_PASSWORD));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeMember(member, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject("OBVAVIK: Password reset");
    else
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Password reset");
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * The hasEmail check applies to the member's current address, while the confirmation is sent to
   * newEmail.
   */
  public static void sendChangeEmail(Database db, Group group, Member member, String newEmail, String key, boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    if (!MemberRule.hasEmail(member)) return;
    EmailSender sender = new EmailSender(EmailTemplate.change_email_confirm);
    Map<String, String> attributes = new HashMap<>();
    if (newEmail != null)
      attributes.put("newemail", newEmail);
    if (key != null)
      attributes.put("key", key);
    // The new address is handed to the token issuer in the argument where the reset flow passes
    // the user agent.
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.change_email, newEmail,
            OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.CHANGE_EMAIL));
    attributes.put("token", token.getActualToken());
    sender.setNotificationAttributes(attributes);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeMember(member, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null)
      sender.setDefaultSubject("ObvaVik email change confirmation");
    else
      sender.setDefaultSubject(group.getName(), "ObvaVik email change confirmation");
    // The display name is first name, space, surname, e.g. "Ana Silva".
    sender.addRecipient(newEmail, member.getFirstName()+" "+member.getSurname(), group);
    sender.send(db, group, async);
  }

  /**
   * Asks the comment's assigned moderator to accept it; unlike most methods here, a missing
   * moderator or moderator email raises EmailException instead of returning quietly.
   */
  public static void sendAcceptComment(Database db, Group group, XLink comment, boolean async) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    Member mod = comment.getAssignedTo();
    if (mod == null) throw new EmailException("No Moderator for comment "+comment.getId());
    if (!MemberRule.hasEmail(mod)) throw new EmailException("Moderator has no email: "+MemberRule.getFullName(mod));
    EmailSender sender = new EmailSender(EmailTemplate.accept_comment);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeComment(comment, db, null, null, true, true, true, true);
    sender.setXMLSource(out.toString());
    // The sender is derived from the comment itself, with false as the modified flag.
    sender.setFromComment(comment, false);
    // The subject is set only when there is a group and carries "*" after the bracketed name, e.g.
    // "[dev]* Build fails".
    if (group != null)
      sender.setDefaultSubject(group.getName(), "["+group.getName()+"]* " + comment.getContentTitle());
    sender.addRecipient(mod, group);
    sender.send(db, group, async);
  }

  /**
   * Sends a registration request to the group's moderator on behalf of the requesting member.
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg, boolean async) throws DatabaseException, EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    // A group without a moderator, or a moderator without email, makes the request fail with
    // EmailException.
    MemberForGroup modmfg = DatabaseQuery.getModeratorByGroupId(db, group.getId());
    if (modmfg == null) throw new EmailException("No Moderator for group: "+group.getName());
    if (!MemberRule.hasEmail(modmfg.getMember())) throw new EmailException("Moderator has no email: "+MemberRule.getFullName(modmfg.getMember()));
    EmailSender sender = new EmailSender(EmailTemplate.membership_accept);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // The moderator is written under "moderator", followed by the requesting membership with
    // member-level visibility.
    out.writeMember(modmfg.getMember(), false, "moderator", null);
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", group.getName(), ex);
      }
    }
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
    sender.setXMLSource(out.toString());
    sender.setFromMember(mem);
    // A project group named "alpha" yields "[alpha] Project registration request"; any other group
    // gets "[alpha] Group registration request".
    sender.setDefaultSubject(group.getName(), "["+group.getName()+"] "+(GroupRule.isProject(group) ? "Project" : "Group") + " registration request");
    sender.addRecipient(modmfg.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Invitation to join a group; skipped when the invited member has no email.
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup membership, Member from, boolean async) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    Group group = membership.getGroup();
    Member mem = membership.getMember();
    if (!MemberRule.hasEmail(mem)) return;
    EmailSender sender = new EmailSender(EmailTemplate.membership_confirm);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    MemberDetailsConfig config = null;
    // A null group is tolerated here: the config stays null and no default subject is set.
    if (group != null && group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", group.getName(), ex);
      }
    }
    out.writeMembership(new Membership(membership), config, MemberDetailsConfig.Visibility.MEMBER, db);
    if (from != null) {
      out.writeMember(from, false, "inviter", null);
    }
    sender.setXMLSource(out.toString());
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    if (group != null)
      sender.setDefaultSubject(group.getName(), "["+group.getName()+"] "+(GroupRule.isProject(group) ? "Project" : "Group") + " invitation");
    sender.addRecipient(membership.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Confirms a completed registration; the attributes tell the template whether the group has a
   * general discussion URI and, when configured, its help URL.
   */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, Member from, boolean async) throws DatabaseException, EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    if (!MemberRule.hasEmail(mem)) return;
    EmailSender sender = new EmailSender(EmailTemplate.membership_complete);
    Map<String, String> attributes = new HashMap<>();
    // Any non-null general discussion URI makes "generalcomments" the string "true".
    boolean generalDiscussion = DatabaseQuery.getGeneralDiscussionGroupURI(db, group) != null;
    attributes.put("generalcomments", String.valueOf(generalDiscussion));
    String helpurl = null;
    // A failure reading group properties only loses the help URL; the email is still sent.
    try {
      helpurl = GroupProperties.get(db, group).getProperty("helpUrl");
    } catch (IOException ex) {
      LOGGER.error("Failed to load help URL for {}", group.getName(), ex);
    }
    if (helpurl != null)
      attributes.put("helpurl", helpurl);
    sender.setNotificationAttributes(attributes);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", group.getName(), ex);
      }
    }
    // This writeMembership overload takes three extra true flags that the other membership emails
    // do not pass.
    out.writeMembership(new Membership(mfg), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
    if (from != null) {
      out.writeMember(from, false, "inviter", null);
    }
    sender.setXMLSource(out.toString());
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    // For a project group "alpha" the subject is "[alpha] Project registration".
    sender.setDefaultSubject(group.getName(), "["+group.getName()+"] "+(GroupRule.isProject(group) ? "Project" : "Group") + " registration");
    sender.addRecipient(mem, group);
    sender.send(db, group, async);
  }

  /**
   * Digest of several comments for several members; returns without sending when either collection
   * is null or empty.
   */
  public static void sendCommentDigest(Database db, Group group, String frequency, Collection<XLink> comments, Collection<Member> members) throws EmailException {
    // Do nothing if email is disabled.
    if (areDisabled()) return;
    if (comments == null || comments.isEmpty() || members == null || members.isEmpty()) return;
    EmailSender sender = new EmailSender(EmailTemplate.comment_digest);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("frequency", frequency);
    sender.setNotificationAttributes(attributes);

    // try-with-resources closes the printer; an IOException from the Markdown conversion is
    // rethrown as EmailException.
    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startCollection("comments");
      for (XLink m : comments) {
        String xhtml = null;
        Iterator<Content> conti = m.getContents();
        // Only the first content of each comment is converted; a comment without content, or with
        // null data, is written with null XHTML.
        if (conti.hasNext()) {
          Content cont = conti.next();
          String text = cont.getData();
          if (text != null) {
            xhtml = textToXHTML(text);
            // Markdown conversion yields a whole document, so only the inner body markup is
            // embedded in the comment.
            xhtml = getXHTMLBodyContent(xhtml);  // keep only the content of the body
          }
        }
        out.writeComment(m, db, null, null, true, true, true, true, xhtml);
      }
      out.endCollection();
      sender.setXMLSource(out.toString());
    } catch (IOException ex) {
      throw new EmailException("Failed to add member to notification XML source: "+ex.getMessage());
    }
    sender.setFromGroup();
    if (group != null)
      sender.setDefaultSubject(group.getName(), "["+group.getName()+"] "+("daily".equals(frequency) ? "Daily" : "Weekly")+" digest");
    boolean atLeastOne = false;
    for (Member m : members) {
      // Members on vacation or not yet activated are left out along with those lacking email; if
      // none remain, nothing is sent.
      if (MemberRule.hasEmail(m) && !MemberRule.onVacation(m) && MemberRule.isMemberActivated(m)) {
        sender.addRecipient(m, group);
        atLeastOne = true;
      }
    }
    // Digests are always sent synchronously, whatever the recipient count allows.
    if (atLeastOne)
      sender.send(db, group, false);
  }

  /**
   * Announces creation or modification of an external URI to its group. It returns true when email
   * is disabled, and otherwise returns sendEmail's result: true when sent directly, false when
   * queued.
   */
  public static boolean sendNewExternalURI(Database db, Member author, GroupForURI gfu, boolean creation, boolean announce, boolean async) throws DatabaseException, EmailException {
    if (areDisabled()) return true;
    URI uri = gfu.getURI();
    // The group-specific title overrides the URI's display title.
    String title = gfu.getTitle() != null ? gfu.getTitle() : uri.getDisplayTitle();
    EmailSender sender = new EmailSender(EmailTemplate.new_uri);
    sender.setFromMember(author);
    sender.setNotificationAttributes(Collections.singletonMap("announcement", String.valueOf(announce)));

    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startObject("message");

      // The creation flag picks the role, title prefix and body wording, e.g. "URL modified:
      // Spec".
      out.field("contentrole", creation ? "URL Creation" : "URL Modification");
      out.field("created", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
      out.field("title", (creation ? "URL created: " : "URL modified: ")+title, OutputPrinter.FieldOption.XML_ELEMENT);

      String labels = gfu.getLabels();
      // Labels on the group link take precedence over the URI's; a list such as "a,b" is split
      // into separate label values.
      if (labels == null) labels = uri.getLabels();
      if (labels != null)
        out.field("labels", Strings.split(labels, ','), OutputPrinter.FieldOption.XML_ELEMENT);
      out.writeMember(author, false, "author", null);
      String content = creation ? "A new URL was created" : "An existing URL was modified";
      String description = uri.getDescription();
      // The group description wins over the URI one; no description gives "A new URL was
      // created.", while "Docs" gives "A new URL was created with the following description:"
      // followed by a blank line and "Docs".
      if (gfu.getDescription() != null) description = gfu.getDescription();
      if (description != null && description.length() > 0)
        content = content + " with the following description:\n\n" + description;
      else
        content = content + ".";

      // The body is written twice, as plain text and below as XHTML, so the template can choose
      // either.
      out.startObject("content");
      out.field("type", "text/plain");
      out.field("content", content, OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();

      String xhtml = Emails.textToXHTML(content);
      // strip head to prevent multiple meta/title
      xhtml = getXHTMLBodyContent(xhtml);

      out.startObject("content");
      out.field("type", "application/xhtml+xml");
      out.field("content", xhtml, OutputPrinter.FieldOption.XML_COPY);
      out.endObject();

      // The external URI with its group link is described in the attachment element; no file is
      // attached to the message.
      out.startObject("attachment");
      out.writeExternalURI(gfu.getURI(), gfu);
      out.endObject();
      out.endObject();

      sender.setXMLSource(out.toString());

    } catch (IOException ex) {
      throw new EmailException("Failed to build email content", ex);
    }

    // Notify people in group of new message
    Collection<Member> members;
    // Announcements reach every group member; otherwise only members whose notification setting is
    // "Immediate" are fetched.
    if (announce) {
      members = DatabaseQuery.getMembersByGroupId(db, gfu.getGroup().getId());
    } else {
      members = DatabaseQuery.getMembersByGroupIdNotification(db, gfu.getGroup().getId(), "Immediate");
    }

    sender.setDefaultSubject(gfu.getGroup().getName(), "[" + gfu.getGroup().getName() + "] URL " + (creation ? "created: " : "modified: ")+  title);

    for (Member mem : members) {
      if (MemberRule.hasEmail(mem)) {
        // Members whose submit preference contains 'v' are skipped; there is no vacation or
        // activation check on this path.
        if (mem.getSubmitPref() == null || mem.getSubmitPref().indexOf('v') == -1) {
          sender.addRecipient(mem.getEmail(), mem.getFirstName() + ' ' + mem.getSurname(), gfu.getGroup());
        }
      }
    }

    // sendEmail runs even when no recipient was added, and its result becomes this method's
    // result.
    return sendEmail(sender, author.getUsername(), gfu.getGroup(), db, async);
  }

  /**
   * Returns true when at least one of its sends was queued to a thread, false when all went out
   * immediately or email is disabled.
   */
  public static boolean sendNewURI(Database db, Member author, String title, String content, String role, String[] labels,
                                   Collection<URI> attachments, Group group, boolean announce, boolean async) throws DatabaseException, EmailException {
    if (areDisabled()) return false;
    EmailSender sender = new EmailSender(EmailTemplate.new_uri);
    sender.setFromMember(author);
    sender.setNotificationAttributes(Collections.singletonMap("announcement", String.valueOf(announce)));

    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startObject("message");
      // With no attached URIs the role is "Comment", whatever role was passed.
      out.field("contentrole", attachments.isEmpty() ? "Comment" : role);  // if no URIs are attached then it is a comment
      out.field("created", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
      out.field("title", title, OutputPrinter.FieldOption.XML_ELEMENT);
      if (labels != null && labels.length > 0)
        out.field("labels", labels, OutputPrinter.FieldOption.XML_ELEMENT);

      // TODO Add parameter for authorName for use with anyone does postmessage with anyone-can-post flag
      out.writeMember(author, false, "author", null);

      out.startObject("content");
      out.field("type", "text/plain");
      out.field("content", content, OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
      String xhtml = Emails.textToXHTML(content);
      // strip head to prevent multiple meta/title
      xhtml = getXHTMLBodyContent(xhtml);

      out.startObject("content");
      out.field("type", "application/xhtml+xml");
      out.field("content", xhtml, OutputPrinter.FieldOption.XML_COPY);
      out.endObject();

      // Each attached URI gets its own attachment element in the XML; actual files are added
      // later, and only to the attachment sender.
      for (URI u : attachments) {
        out.startObject("attachment");
        out.writeURI(u);
        out.endObject();
      }
      out.endObject();

      sender.setXMLSource(out.toString());

    } catch (IOException ex) {
      throw new EmailException("Failed to build email content", ex);
    }

    // Notify people in group of new message
    Collection<Member> members;
    if (announce) {
      members = DatabaseQuery.getMembersByGroupId(db, group.getId());
    } else {
      members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    }

    sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + title);
    // Cloned after the XML, sender and subject are set and before any recipient is added, so both
    // senders share everything except recipients and attachments.
    EmailSender senderWithAttachments = sender.clone();
    boolean sentNow = true;

    for (Member mem : members) {
      if (MemberRule.hasEmail(mem)) {
        if (mem.getSubmitPref() == null || mem.getSubmitPref().indexOf('v') == -1) {
          // A 't' in the submit preference routes the member to the clone that carries file
          // attachments; a 'v' excludes the member entirely.
          if (mem.getSubmitPref() != null && mem.getSubmitPref().indexOf('t') != -1) {
            senderWithAttachments.addRecipient(mem.getEmail(), mem.getFirstName() + ' ' + mem.getSurname(), group);
          } else {
            sender.addRecipient(mem.getEmail(), mem.getFirstName() + ' ' + mem.getSurname(), group);
          }
        }
      }
    }

    // Each sender goes out only if it has recipients; when neither has any, sentNow stays true and
    // the method returns false.
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author.getUsername(), group, db, async);
    }

    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      for (URI uri : attachments) {
        // Files are attached only to the clone, and only when that clone has recipients.
        senderWithAttachments.addAttachment(uri);
      }
      if (!sendEmail(senderWithAttachments, author.getUsername(), group, db, async)) {
        sentNow = false;
      }
    }

    // Inverted so the result means "queued": the plain sender sent directly (true) and the
    // attachment sender queued (false) give sentNow false, so the method returns true.
    return !sentNow;
  }

  public static boolean sendNewComment(Database db, XLink comment, Notify notify, boolean statusChanged, boolean modified, boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return false;

    // Only the first text/plain content is used; it is treated as Markdown and turned into a full
    // XHTML document, which the overload below trims to its body.
    Iterator<Content> contents = comment.getContents(Predicates.predicateContentByContentType(db, "text/plain"));
    String html = null;
    if (contents.hasNext()) {
      try {
        html = textToXHTML(contents.next().getData());
      } catch (IOException ex) {
        throw new EmailException("Unable to parse text as markdown: "+ex.getMessage(), ex);
      }
    }
    // send the email(s)
    return sendNewComment(db, comment, null, html, notify, statusChanged, modified, async);
  }

  /**
   * Send email notify emails for comment
   *
   * @param db             DB
   * @param comment        Comment to notify
   * @param recipients     Map of the recipients by type (cc, to, bcc), each mapping email to name
   * @param XHTMLContent   XHTML content for the body
   * @param notify         Notification setting
   * @param statusChanged  Indicate whether status changed
   * @param modified       Whether this comment has been modified
   * @param async          Send email asynchronously o.w. send immediately
   * @throws EmailException         Error with sending email
   * @throws DatabaseException      Error with database
   *
   * @return <code>true</code> if emails are queued, <code>false</code> if emails are sent immediately
   */
  public static boolean sendNewComment(Database db, XLink comment, Map<String, Map<String, String>> recipients,
          @Nullable String XHTMLContent, Notify notify, boolean statusChanged, boolean modified, boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return false;

    // The attributes drive template wording: "taskchanged" is true only when statusChanged is set
    // and the comment has a status-change or modified date.
    Map<String, String> attributes = new HashMap<>();
    attributes.put("modified", String.valueOf(modified));
    attributes.put("taskchanged", String.valueOf(statusChanged && (comment.getStatusChangedDate() != null || comment.getModifiedDate() != null)));
    attributes.put("announcement", Boolean.toString(notify == Notify.ANNOUNCE));
    // send to email
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // Add recipients
    if (recipients != null) {
      // Each recipient becomes an element with its type key (for example "cc"), its email, and a
      // name only when that name is non-empty.
      out.startCollection("recipients");
      for (Map.Entry<String, Map<String, String>> recipient : recipients.entrySet()) {
        String type = recipient.getKey();
        Map<String, String> tos =recipient.getValue();
        for (Map.Entry<String, String> to : tos.entrySet()) {
          String email = to.getKey();
          String name = to.getValue();
          out.startObject("recipient");
          out.field("type", type);
          out.field("email", email);
          if (!Strings.isEmpty(name)) {
            out.field("name", name);
          }
          out.endObject();
        }
      }
      out.endCollection();
    }
    if (XHTMLContent != null) {
      // The caller may pass a whole document; only the inner body markup goes into the comment
      // element.
      XHTMLContent = getXHTMLBodyContent(XHTMLContent);  // keep only the content of the body
    }
    out.writeComment(comment, db, null, null, true, true, true, true, XHTMLContent);

    EmailSender sender = new EmailSender(EmailTemplate.new_comment);
    sender.setNotificationAttributes(attributes);
    sender.setXMLSource(out.toString());
    // The modified flag is passed to setFromComment, as it is to the template attributes.
    sender.setFromComment(comment, modified);

    // Cloned before any recipient is added so addRecipients can place members in either copy.
    EmailSender senderWithAttachments = sender.clone();
    boolean sentNow = true;

    // The list is shared across every group, so a member belonging to several of the comment's
    // groups is added only once.
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);
    for (Group group : groups) {
      // Admin and public groups never produce recipients or subjects.
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        sender.setDefaultSubject(group.getName(), "["+group.getName()+"] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, notify, false, statusChanged);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(comment);
    // The author is the member's username, or the free-text author name for comments posted
    // without a member; it names any queued thread.
    String author = comment.getMember() != null ? comment.getMember().getUsername() : comment.getAuthorName();
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, async);
    }

    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, async)) {
        sentNow = false;
      }
    }

    return !sentNow;
  }

  /**
   * Notifies about a comment created from incoming mail, using the preserved multipart and subject
   * as the body. Both sends are synchronous, and the result is true when either was queued.
   */
  public static boolean sendPreservedIncomingMailComment(Database db, MessageReceived mail,
                                                         XLink comment) throws EmailException, DatabaseException {
    if (areDisabled()) return false;

    // When the global product key setting equals "eval", comment ids outside 0 to 100 raise
    // EmailException before any sender is created.
    long limit = 200;
    String p = "p", e = "e";

    String productKey = GlobalSettings.get(p+"roductKey");
    if ((e+"val").equals(productKey)) {
      if (comment.getId() < 0 || comment.getId() > 100)
        throw new EmailException("Failed evaluation max nb of comments: "+limit);
    }

    EmailSender sender = new EmailSender(EmailTemplate.new_comment);
    // The body is the original multipart with its preserved subject rather than template output
    // rendered from XML.
    sender.setContent(mail.getMultipart(), mail.getPreserveSubject());
    sender.setFromComment(comment, false);

    EmailSender senderWithAttachments = sender.clone();
    boolean sentNow = true;

    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        sender.setDefaultSubject(group.getName(), "["+group.getName()+"] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        // Announced mail maps to ANNOUNCE, tasks (non-null status) to MINIMAL so only the assignee
        // and thread participants hear, and anything else to NORMAL; preserve is true and
        // statusChanged false.
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, mail.isAnnounce() ? Notify.ANNOUNCE : (comment.getStatus() != null ? Notify.MINIMAL : Notify.NORMAL), true, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(comment);
    String author = comment.getMember() != null ? comment.getMember().getUsername() : comment.getAuthorName();
    if (!sender.getRecipientTos().isEmpty()) {
      // The async flag is always false here, so a below-threshold send completes before the method
      // returns.
      sentNow = sendEmail(sender, author, threadGroup, db, false);
    }

    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, false)) {
        sentNow = false;
      }
    }

    return !sentNow;
  }

  /**
   * Notifies about a new version of a URI to the non-admin, non-public groups of the version; the
   * result is true when any send was queued.
   */
  public static boolean sendNewVersion(Database db, XLink version, URI uri, Notify notify,
          boolean async) throws EmailException, DatabaseException {
    // Do nothing if email is disabled.
    if (areDisabled()) return false;

    long limit = 200;
    String p = "p", e = "e";

    // The same evaluation check as for incoming mail applies, using the version's id.
    String productKey = GlobalSettings.get(p+"roductKey");
    if ((e+"val").equals(productKey)) {
      if (version.getId() < 0 || version.getId() > 100)
        throw new EmailException("Failed evaluation max nb of comments: "+limit);
    }

    // send to email
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    // The XML is the version followed by its URI; no comment body is written.
    out.writeVersion(version);
    out.writeURI(uri);

    Map<String, String> attributes = Collections.singletonMap("announcement", Boolean.toString(notify == Notify.ANNOUNCE));
    EmailSender sender = new EmailSender(EmailTemplate.new_version);
    sender.setNotificationAttributes(attributes);
    sender.setXMLSource(out.toString());
    sender.setFromComment(version, false);

    EmailSender senderWithAttachments = sender.clone();
    boolean sentNow = true;

    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(version);
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        // For URI display title "Spec" and version title "2" in group "dev", the subject is "[dev]
        // Spec version 2".
        sender.setDefaultSubject(group.getName(), "["+group.getName()+"] " + uri.getDisplayTitle() + " version " + version.getContentTitle());
        // statusChanged is false, so approvers are never added for versions, and the version check
        // inside addRecipients also skips assignee and thread steps.
        addRecipients(sender, senderWithAttachments, db, version, group, addedEmails, notify, false, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(version);
    String author = version.getMember() != null ? version.getMember().getUsername() : version.getAuthorName();
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, async);
    }

    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, async)) {
        sentNow = false;
      }
    }

    return !sentNow;
  }

  /**
   * Adds <code>recipient</code> elements to the specified email sender based on the provided notify setting.
   *
   * @param sender                the sender with no attachments
   * @param senderWithAttachments the sender with attachments
   * @param db                    the JDBC connection to use
   * @param xlink                 the xlink to process
   * @param group                 the group to use
   * @param emailsAdded           the emails already added as recipients
   * @param notify                the notify setting
   * @param preserve              whether the email is preserved from the user (preserveEmails=true)
   * @param statusChanged         set to <code>true</code> if the status of the task for which we are adding recipients just
   *                              changed.
   *
   * @throws QueryFailedException if an error occurs adding the recipients
   */
  private static void addRecipients(EmailSender sender, EmailSender senderWithAttachments, Database db, XLink xlink, Group group, Collection<String> emailsAdded, Notify notify, boolean preserve, boolean statusChanged) throws QueryFailedException {
    // The log message still uses the "sendXLink" label.
    LOGGER.debug("sendXLink: group={}, notify={}, preserve={}, statusChanged={}", group.getName(), notify, preserve, statusChanged);

    Collection<Member> memsWithAttachs = new ArrayList<>();

    // Notify all members in this group
    if (notify == Notify.NORMAL || notify == Notify.ANNOUNCE) {
      Collection<Member> members;
      if (notify == Notify.ANNOUNCE) {
        // For announcements we ignore the user notification preference
        members = DatabaseQuery.getMembersByGroupId(db, group.getId());
      } else {
        members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
      }
      for (Member mem : members) {
        // The email is recorded before routing, so later steps and later groups skip this member.
        if (MemberRule.hasEmail(mem) && !emailsAdded.contains(mem.getEmail()) && !MemberRule.onVacation(mem) && MemberRule.isMemberActivated(mem)) {
          emailsAdded.add(mem.getEmail());
          // With preserve set, members preferring attachments stay in the plain sender, whose body
          // is the preserved multipart.
          if (mem.getSubmitPref() != null && mem.getSubmitPref().indexOf('t') != -1 && !preserve) {
            memsWithAttachs.add(mem);
          } else {
            sender.addRecipient(mem, group);
          }
        }
      }
    }

    // Load the group properties
    String statuses;
    try {
      Properties grpProps = GroupProperties.get(db, group);
      // A trailing comma lets each status be matched with its following comma: "Closed,Approved"
      // becomes "Closed,Approved," and status "Approved" matches "Approved,".
      statuses = grpProps.getProperty("statusBroadcastApprovers")+',';
    } catch (IOException ex) {
      LOGGER.error("Failed to load group properties for {}", group.getName(), ex);
      // With unreadable properties the string is empty, so the approver step below never fires.
      statuses = "";
    }

    String status = xlink.getStatus();
    // Versions and SILENT notifications skip the assignee and thread-participant steps.
    if (!XLinks.isVersion(xlink) && notify != Notify.SILENT) {
      // For comments, notify the assignee, the original poster and all previous replies
      // But NOT the thread members if the post is a workflow
      addMemberToRecipients(db, xlink.getAssignedTo(), sender, group, emailsAdded, memsWithAttachs);
      // Workflow posts notify only the assignee, not earlier thread participants.
      if (!"Workflow".equals(xlink.getContentRole())) {
        XLink threadRoot = XLinks.getThreadRoot(xlink);
        // The root is added to its reply collection so its author is notified along with every
        // replier.
        Collection<XLink> threadXLinks = threadRoot.getRepliesCol();
        threadXLinks.add(threadRoot);
        for (XLink threadXLink : threadXLinks) {
          Member mem = threadXLink.getMember();
          // Replies without a member, such as anonymous ones, have no member to notify and are
          // skipped.
          if (mem != null) {
            addMemberToRecipients(db, mem, sender, group, emailsAdded, memsWithAttachs);
          }
        }
      }
    }

    // Approvers are added only when the status just changed, notify is not SILENT, and the status
    // is listed in statusBroadcastApprovers.
    if (statusChanged && status != null && notify != Notify.SILENT && statuses.contains(status+",")) {
      // For "interesting" notifications we send them to the check-and-balance as well
      Collection<Member> mems = DatabaseQuery.getMembersByGroupIdApprover(db, group.getId());
      for (Member member : mems) {
        addMemberToRecipients(db, member, sender, group, emailsAdded, memsWithAttachs);
      }
    }

    // Find attachments to send as well
    List<URI> attachments = findAttachments(db, xlink);
    // Files are attached only when at least one member in this call prefers attachments;
    // attachments accumulate on the clone for each group processed.
    if (!memsWithAttachs.isEmpty()) {
      for (Member member : memsWithAttachs) {
        senderWithAttachments.addRecipient(member, group);
      }
      if (!attachments.isEmpty()) {
        for (URI u : attachments) {
          senderWithAttachments.addAttachment(u);
        }
      }
    }
  }

  /**
   * @param xhtml  The XHTML to strip
   *
   * @return The body content of the XHTML
   */
  private static String getXHTMLBodyContent(String xhtml) {
    // Requires "<body" followed by '>' or a non-word character, so "<body>" and "<body class='x'>"
    // match but a tag such as "<bodyx>" does not.
    Matcher bodyStart = Pattern.compile("<body(>|\\W)").matcher(xhtml);
    // First find start of body tag only
    if (bodyStart.find()) {
      // find end of body tag
      int bodyEnd = xhtml.indexOf("</body>", bodyStart.start()+1);
      // Without a closing tag, everything after the body start tag is kept. With one, "<html><body
      // class='x'><p>Hi</p></body></html>" becomes "<p>Hi</p>". Input without a body tag is
      // returned unchanged.
      if (bodyEnd == -1) {
        // The </body> may have gotten lost?
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start()) + 1);
      } else {
        // find end of the start body
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start()) + 1, bodyEnd);
      }
    }
    return xhtml;
  }

  /**
   * @return If the number of email recipients is more than threshold, this method will queue the email and return false.
   *         Otherwise the method will send the email directly and return true.
   *
   * @throws EmailException if an error occurs
   */
  public static boolean sendEmail(EmailSender sender, String author, Group threadGroup, Database db, boolean async) throws EmailException {
    // The threshold defaults to 20 and only To recipients are counted: 21 recipients start a
    // NotificationSenderThread and return false, while 20 or fewer are sent at once and return
    // true.
    int emailMaxThreadMessages = GlobalSettings.get("emailMaxThreadMessages", DEFAULT_MAX_EMAIL_THREAD);
    if (sender.getRecipientTos().size() > emailMaxThreadMessages) {
      // The thread is named from the author and template and is given the sender; the async flag
      // has no effect on this path.
      NotificationSenderThread thread = NotificationSenderThread.newInstance(author,
              "Notification "+sender.getTemplate(), threadGroup);
      thread.setSender(sender);
      ProcessManager.getInstance().start(thread);
      return false;
    } else {
      sender.send(db, threadGroup, async);
      return true;
    }
  }

  /**
   * Adds one member under stricter rules than the group loop: besides email, vacation and
   * activation checks, the member needs a membership in the group whose notification is not NONE.
   */
  private static void addMemberToRecipients(Database db, Member member, EmailSender sender, Group group, Collection<String> addedEmails, Collection<Member> includeAttachment) throws QueryFailedException {
    if (member == null
        || !MemberRule.hasEmail(member)
        || addedEmails.contains(member.getEmail())
        || MemberRule.onVacation(member)
        || !MemberRule.isMemberActivated(member)) return;
    // A null membership means the member is not in this group, so the member is not added.
    Membership membership = MemberForGroupRule.getMembership(group, member, true, false, db);
    if (membership != null) {
      if (membership.getNotification() == Notification.NONE) return;
    } else {
      // not a member of the group
      return;
    }
    // The email is recorded only after all checks pass, so a member rejected for one group can
    // still be added through another.
    addedEmails.add(member.getEmail());
    // Unlike the group loop in addRecipients, preserve is not considered: a 't' preference always
    // routes the member to the attachment list.
    if (member.getSubmitPref() != null && member.getSubmitPref().indexOf('t') != -1) {
      includeAttachment.add(member);
    } else {
      sender.addRecipient(member, group);
    }
  }

  private static List<URI> findAttachments(Database db, XLink comment) {
    // The limit defaults to 10,000,000 bytes; the strict comparison below excludes a file of
    // exactly that size.
    long maxSize = GlobalSettings.get("maxAttachmentSize", DEFAULT_MAX_ATTACHMENT_SIZE);
    List<URI> attachments = new ArrayList<>();
    // The database predicate and the startsWith check both restrict to locator roles beginning
    // with "file-".
    Iterator<LocatorForXLink> locs = comment.getLocatorsForXLink(Predicates.predicateXLinkForLocatorRoleContains(db, "file-"));
    while (locs.hasNext()) {
      LocatorForXLink lfx = locs.next();
      if (lfx.getRole().startsWith("file-")) {
        // Each locator is resolved to its URI; generated _message.htm copies, folders and external
        // URIs are then excluded.
        URI temp_uri = URIRule.getURIByLocator(db, lfx.getLocator());
        // Don't include _message.htm file as this is effectively the same as what is in the email;
        // also folders and external URIs
        if (!temp_uri.getPath().endsWith("_message.htm") && !"folder".equals(temp_uri.getType()) && !temp_uri.getExternal()) {
          // The size is read from the file on disk at the URI's real path.
          File actualFile = new File(URIRule.getRealPath(temp_uri.getPath()));
          if (actualFile.length() < maxSize) {
            attachments.add(temp_uri);
          }
        }
      }
    }
    return attachments;
  }

  /**
   * Adds the comment's author as a recipient and reports whether one was added, so callers can
   * skip an empty send.
   */
  private static boolean addAuthorEmail(XLink comment, Group group, EmailSender sender) {

    boolean canSend = false;

    // get the Auth username from the comment
    Member auth = comment.getMember();
    // no member: use the author email stored on the comment
    if (auth == null) {
      String auth_email = comment.getAuthorEmail();
      // Comments without a member keep an author email, and the literal "No Email" marks that none
      // was given.
      if (!"No Email".equals(auth_email)) {
        sender.addRecipient(auth_email, comment.getAuthorName(), group);
        canSend = true;
      }
    } else {
      // For members, the stored member email is used only when hasEmail accepts it.
      if (MemberRule.hasEmail(auth)) {
        sender.addRecipient(auth, group);
        canSend = true;
      }
    }
    return canSend;

  }

  /**
   * Converts text to XHTML
   *
   * @param text    the plain text
   *
   * @return the text as xhtml
   *
   * @throws IOException If thrown by the parser
   */
  static String textToXHTML(String text) throws IOException {
    // A null text is parsed as empty, so the result is still a document.
    MarkdownParser parser = new MarkdownParser();
    if (text == null)
      text = "";
    HTMLElement html = parser.parseToHTML(new StringReader(text));
    // A writer that is not namespace-aware emits plain element names; the output is a whole HTML
    // document, which is why callers trim it to the body.
    XMLWriter xhtml = new XMLStringWriter(XML.NamespaceAware.No);
    html.toXML(xhtml);
    return xhtml.toString();
  }

  /**
   * Converts HTML to valid XHTML.
   *
   * @param html The HTML to convert
   *
   * @return the converted XHTML or <code>null</code> if the HTML is invalid
   */
  static String htmlToXHTML(String html) {
    // Tidy is set to emit XHTML without quoting non-breaking spaces, line wrapping (length 0) or a
    // DOCTYPE, in UTF-8, with errors captured in a string instead of printed.
    Tidy tidy = new Tidy();
    tidy.setXHTML(true);
    tidy.setQuoteNbsp(false);
    tidy.setWraplen(0);
    tidy.setDocType("omit");
    tidy.setOutputEncoding("utf-8");
    StringWriter errorsWriter = new StringWriter();
    tidy.setErrout(new PrintWriter(errorsWriter));
    StringWriter output = new StringWriter();
    tidy.parse(new StringReader(html), output);
    String xhtml = output.toString();
    String errors = errorsWriter.toString();
    // A second parse in Word 2000 mode is tried only when Tidy produced nothing and reported
    // errors, and only if the input contains the office schema reference after its first
    // character.
    if (Strings.isEmpty(xhtml) && !Strings.isEmpty(errors)) {
      // might be a microsoft word doc
      if (html.indexOf("http://schemas.microsoft.com/office/") > 0) {
        errorsWriter = new StringWriter();
        tidy.setErrout(new PrintWriter(errorsWriter));
        tidy.setWord2000(true);
        tidy.parse(new StringReader(html), output);
        xhtml = output.toString();
        errors = errorsWriter.toString();
      }
      // Output that is still empty is logged together with the input and the errors, then passed
      // on as it is.
      if (Strings.isEmpty(xhtml) && !Strings.isEmpty(errors)) {
        // Failed to create XHTML, although errors may be false alarms
        LOGGER.error("Failed to create XHTML from HTML");
        LOGGER.error("HTML was : {}", html);
        LOGGER.error("errors were : {}", errors);
      }
    }
    // Remove elements with namespace prefixes, keeping their content
    xhtml = stripElementsWithNamespace(xhtml);

    // Non-empty output is checked for well-formedness; any reported error, or an exception during
    // the check, makes the method return null.
    if (!Strings.isEmpty(xhtml)) {
      try {
        List<String> wfErrors = XMLHelpers.validateWellFormednessReturnErrors(xhtml);
        if (wfErrors != null && !wfErrors.isEmpty()) {
          LOGGER.error("XHTML created from HTML is not well-formed:");
          LOGGER.error("HTML was: {}", html);
          LOGGER.error("XHTML was: {}", xhtml);
          LOGGER.error("errors were:");
          for (String err : wfErrors) {
            LOGGER.error(err);
          }
          xhtml = null;
        }
      } catch (SAXException | IOException ex) {
        LOGGER.error("Failed to validate XHTML well-formedness: {}", ex.getMessage(), ex);
        LOGGER.error("HTML was: {}", html);
        LOGGER.error("XHTML was: {}", xhtml);
        xhtml = null;
      }
    }

    return xhtml;
  }

  /**
   * Converts from valid XHTML to plain text.
   *
   * @param xhtml The XHTML to convert
   *
   * @return the plain text produced or <code>null</code> if the XHTML is invalid
   */
  static String xhtmlToText(String xhtml) {
    // The handler collects only text inside the body, adding line breaks after block elements.
    XHTMLToTextHandler handler = new XHTMLToTextHandler();
    try {
      // The string is parsed as UTF-8 bytes; a parse failure, reported as FoundationException, is
      // logged and yields null.
      XMLHelpers.parse(new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to create text content from HTML email", ex);
      return null;
    }
    return handler.text.toString();
  }

  /**
   * Matches an opening tag with a prefixed name, such as "<o:p>" or "<o:p class='a'>", capturing
   * "o:p" as group 1; the lazy attribute part stops at the first '>'.
   */
  private static final Pattern ELEMENT_WITH_NAMESPACE = Pattern.compile("<(\\w+:\\w+)(\\s+.*?)?>");

  static String stripElementsWithNamespace(String original) {
    Matcher matcher = ELEMENT_WITH_NAMESPACE.matcher(original);
    // Input with no prefixed tag left is returned as it is, which ends the recursion.
    if (!matcher.find()) return original;
    // The first matching closing tag after the start is used; "a<o:p>b</o:p>c" becomes "abc",
    // keeping the inner content.
    String endTag = "</"+matcher.group(1)+">";
    int end = original.indexOf(endTag, matcher.start());
    if (end > 0) {
      original = original.substring(0, matcher.start())+original.substring(matcher.end(), end)+original.substring(end+endTag.length());
    } else {
      // no end tag: remove the start tag only
      original = original.substring(0, matcher.start())+original.substring(matcher.end());
    }
    // One recursive call per stripped start tag, until no prefixed start tag remains.
    return stripElementsWithNamespace(original);
  }

  // Inner class to serialise HTML to text
  private static final class XHTMLToTextHandler extends DefaultHandler {

    /**
     * Accumulates the plain text produced while inside the body.
     */
    private final StringWriter text = new StringWriter();

    /**
     * Starts ignoring so head text such as the title is skipped until the body opens.
     */
    private boolean ignore = true;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Opening the body element turns text collection on.
      if ("body".equals(localName))
        ignore = false;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      // Closing the body turns collection off, and the body end tag itself adds no newline.
      if ("body".equals(localName))
        ignore = true;
      if (ignore)
        return;

      // Lower-casing lets "P" and "p" both count as block elements.
      String element = localName.toLowerCase();
      // Each closing block element or br emits one newline, so "<p>a</p><p>b</p>" gives "a\nb\n".
      if ("p".equals(element) ||
          "h1".equals(element) ||
          "h2".equals(element) ||
          "h3".equals(element) ||
          "h4".equals(element) ||
          "h5".equals(element) ||
          "h6".equals(element) ||
          "li".equals(element) ||
          "div".equals(element) ||
          "br".equals(element))
        text.write('\n');
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (ignore)
        return;

      // Chunks made only of whitespace, such as indentation between elements, are dropped; any
      // other chunk is written verbatim, including its spaces.
      boolean onlySpaces = true;
      for (int i=start; onlySpaces && i<start+length; i++) {
        if (!Character.isWhitespace(ch[i]))
          onlySpaces = false;
      }
      if (!onlySpaces)
        text.write(ch, start, length);
    }
  }

}
