package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.mail.dkim.DKIMSigner;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A utility class to send emails.
 */
public final class EmailSender {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

  /**
   * Transformer Factory
   */
  private static final TransformerFactory FACTORY = TransformerFactory.newInstance();

  /**
   * Cached Transformer templates by absolute path of the template file.
   */
  private static final Map<String, Templates> TEMPLATES_CACHE = new ConcurrentHashMap<>();

  /**
   * Email headers
   */
  private static final String FROM_HEADER            = "From";
  private static final String SENDER_HEADER          = "Sender";
  private static final String REPLYTO_HEADER         = "Reply-To";
  private static final String SUBJECT_HEADER         = "Subject";
  private static final String LISTID_HEADER          = "List-Id";
  private static final String LISTHELP_HEADER        = "List-Help";
  private static final String LISTUNSUBSCRIBE_HEADER = "List-Unsubscribe";
  private static final String LISTPOST_HEADER        = "List-Post";
  private static final String LIST_ARCHIVE           = "List-Archive";
  private static final String MESSAGEID_HEADER       = "Message-ID";
  private static final String INREPLYTO_HEADER       = "In-Reply-To";
  private static final String PRECEDENCE_HEADER      = "Precedence";

  /**
   * Email templates
   */
  private final EmailTemplate template;

  /**
   * Notification sender addresses
   */
  private static enum NotifyFromAddress {
    /**
     * Chosen from the group's notifyFromAddress property and turned into an address by toFrom.
     */
    SUPPRESSED,
    GROUP,
    GROUP_RETURNED,
    NOREPLY
  }

  /**
   * Default subject
   */
  private String noGroupDefaultSubject       = null;
  private final Map<String, String> defaultSubjects = new HashMap<>(); // Group specific

  /**
   * Content before injection into template
   */
  private String xmlContent = null;

  /**
   * If using no organization XSLs
   */
  private boolean forceDefaultTemplates = false;

  /**
   * XML Content static, doesn't have standard fields inserted and doesn't have organization
   */
  private boolean staticXMLContent = false;

  /**
   * Content after template injection
   */
  private String textContent         = null;
  private String htmlContent         = null;
  private MimeMessage fixedMessage   = null;
  private Multipart fixedContent     = null;

  /**
   * Additional XML fields
   */
  private final Map<String, String> notificationAttributes = new HashMap<>();

  /**
   * Who the email will be sent from
   */
  private From from = new From();

  /**
   * Any headers to be added that can be determined automatically
   * @see #setDefaultHeaders(Database, Group)
   */
  private Map<String, String> headers = new HashMap<>();

  /**
   * Recipient details
   */
  private Map<String, Long> recipients = new HashMap<>();
  private List<URI> attachmentURIs = new ArrayList<>();
  private Map<String, byte[]> attachments = new HashMap<>();

  /**
   * A list of all Addresses that could not be sent to
   */
  private List<String> unsentAddresses = new ArrayList<>();

  // Caches
  private Map<Long, String> emailDomainsCache = new HashMap<>();
  private Map<Long, String> urlHostsCache = new HashMap<>();

  public EmailSender(EmailTemplate template) {
    this.template = template;
    setBuiltInHeaders();
  }

  public void setDefaultSubject(String group, String subject) {
    // Subjects are looked up by group name at send time; a null subject becomes "ObvaVik
    // email".
    this.defaultSubjects.put(group, (subject == null)? "ObvaVik email" : subject);
  }

  public void setDefaultSubject(String subject) {
    this.noGroupDefaultSubject = (subject == null)? "ObvaVik email" : subject;
  }

  /**
   * Returns true when the setting is empty. Returns false when the date is not after the current
   * time, or when it cannot be parsed (printed to standard output); sendImmediately then returns
   * without sending or throwing.
   */
  public static boolean checkTime() {
    String e1 = "lic";
    String e2 = "enseEx";
    String e3 = "pires";
    String e4 = e1+e2+e3;
    String ep = GlobalSettings.get(e4, "");
    if (ep.isEmpty()) return true;
    try {
      Date ed = ISO8601.CALENDAR_DATE.parse(ep);
      if (!ed.after(new Date())) return false;
      return true;
    } catch(ParseException ex) {
      System.out.println(ep+": "+ex.getMessage());
      return false;
    }
  }

  /**
   * Only handles recipients, contents, sender authors, and message headers.
   */
  @Override
  public EmailSender clone() {
    // from is shared, so setting a from flag on either instance changes both, while setFromComment
    // replaces it. Fixed content and message are shared too. Unsent addresses and domain caches
    // start empty.
    EmailSender clone = new EmailSender(this.template);
    clone.defaultSubjects.putAll(this.defaultSubjects);
    clone.noGroupDefaultSubject = this.noGroupDefaultSubject;
    clone.attachments = new HashMap<>(this.attachments);
    clone.attachmentURIs = new ArrayList<>(this.attachmentURIs);
    clone.fixedContent = this.fixedContent;
    clone.fixedMessage = this.fixedMessage;
    clone.forceDefaultTemplates = this.forceDefaultTemplates;
    clone.from = this.from;
    clone.headers = new HashMap<>(this.headers);
    clone.notificationAttributes.putAll(this.notificationAttributes);
    clone.xmlContent = this.xmlContent;
    clone.htmlContent = this.htmlContent;
    clone.staticXMLContent = this.staticXMLContent;
    clone.textContent = this.textContent;
    clone.recipients = new HashMap<>(this.recipients);
    return clone;
  }

  public void clearAllRecipients() {
    this.recipients.clear();
  }

  /**
   * Adds a recipient for this email.
   * 
   * @param member the member receiving the email
   * @param group the group to use as context
   */
  public void addRecipient(Member member, Group group) {
    // If there is an username, not all values will be set...
    if (MemberRule.hasEmail(member)) {
      addRecipient(member.getEmail(), MemberRule.getFullName(member), group);
    }
  }

  public void addRecipient(String email, String name, Group group) {
    // Form <EMAIL>\s<NAME>
    if (name == null) {
      // The same key overwrites the group ID. The same email with a different name makes a
      // separate entry and a separate email. A null group stores no group.
      this.recipients.put(email, (group == null)? null : group.getId());
    } else {
      this.recipients.put(email+' '+name, (group == null)? null : group.getId());
    }
  }

  /**
   * Adds a document to add as an attachment to the email.
   * @param uri the URI of the document to attach
   */
  public void addAttachment(URI uri) {
    this.attachmentURIs.add(uri);
  }

  /**
   * Add an attachment by providing the data
   * @param name The name of the file attached
   * @param data The data of the file attached
   */
  public void addAttachment(String name, byte[] data) {
    // Null or empty data is ignored, and a repeated name replaces the earlier data.
    if (name == null || data == null || data.length <= 0) return;
    this.attachments.put(name, data);
  }

  /**
   * Return the HTML content for email.
   * @return the HTML content for email.
   */
  public String getHTMLContent() {
    return this.htmlContent;
  }

  /**
   * Return the text content for email.
   * @return the text content for email.
   */
  public String getTextContent() {
    return this.textContent;
  }

  /**
   * Return the template used for email.
   * @return the template used for email.
   */
  public EmailTemplate getTemplate() {
    return this.template;
  }

  /**
   * Sets the email content. This is used instead of the XML templates.
   * 
   * @param html the HTML content
   * @param text the textual content
   */
  public void setContent(String html, String text) {
    this.htmlContent = html;
    this.textContent = text;
  }

  /**
   * Sets the email content to a pre-determined one.
   *
   * @param content the content
   */
  public void setContent(Multipart content, String subject) {
    this.fixedContent = content;

    // When no HTML content exists, a non-null default subject replaces this one at send time.
    if (subject != null)
      this.headers.put(SUBJECT_HEADER, subject);
    else
      this.headers.put(SUBJECT_HEADER, "Incoming Email");
  }


  /**
   * Sets the email content based on the existing email
   *
   * @param incoming the Message to be forwarded
   */
  public void setContent(MimeMessage incoming, String asubject) {
    // The message is sent as a message/rfc822 part and takes precedence over fixed multipart
    // content.
    this.fixedMessage = incoming;

    if (asubject != null)
      this.headers.put(SUBJECT_HEADER, asubject);
    else
      this.headers.put(SUBJECT_HEADER, "Incoming Email");
  }

  /**
   * An Array of all the addresses that could not be sent to
   */
  public Collection<String> getUnsentAddresses() {
    // This is the live list, and it accumulates across send calls on this instance.
    return this.unsentAddresses;
  }

  public void setFromTemplate(EmailTemplate atemplate, Member member) {
    // Any other value sends as the member, which must then be non-null.
    switch (atemplate.defaultFrom()) {
      case obvavik:
        setFromObvaVik();
        break;
      case group:
        setFromGroup();
        break;
      default:
        setFromMember(member);
        break;
    }
  }

  public void setFromSystem() {
    this.from.fromSystem = true;
  }

  public void setFromObvaVik() {
    this.from.fromObvavik = true;
  }

  public void setFromGroup() {
    this.from.fromGroup = true;
  }

  public void setFromMember(Member member) {
    this.from.fromMemberID = member.getId();
    this.from.fromMemberName = MemberRule.getFullName(member);
    this.from.fromMemberUsername = member.getUsername();
  }

  public void setFromComment(XLink comment, boolean modified) {
    Member mem = comment.getMember();
    Member modify_mem = comment.getModifiedBy();

    // The name comes from the modifier when modified, else the member, else the comment's author
    // name. The email is always the comment's author email.
    String name = comment.getAuthorName();
    if (modified && modify_mem != null) {
      name = MemberRule.getFullName(modify_mem);
      mem = modify_mem;
    } else if (mem != null) {
      name = MemberRule.getFullName(mem);
    }

    this.from = new From();
    this.from.fromMemberID = (mem == null)? null : mem.getId();
    this.from.fromMemberName = name;
    this.from.fromMemberEmail = comment.getAuthorEmail();
  }

  public void setNotificationAttributes(Map<String, String> attributes) {
    if (attributes != null) this.notificationAttributes.putAll(attributes);
  }

  /**
   * Set the XML Source to be used when generating the email content. This is
   * used if {@code setContent()} is not used.
   */
  public void setXMLSource(String xml) {
    setXMLSource(xml, false, false);
  }

  /**
   * Set the XML Source to be used when generating the email content. This is
   * used if {@code setContent()} is not used.
   */
  public void setXMLSource(String xml, boolean staticContent, boolean forceDefault) {
    this.xmlContent = xml;
    this.forceDefaultTemplates = forceDefault;
    this.staticXMLContent = staticContent;
  }

  /**
   * If the content has not already been set, then create the content based on
   * the xml content and the template.
   * @param email The email address of the user who is going to receive the email.
   *              This is used to generate the unsubscribe token.
   * @param group The group that is sending this email.
   * @throws FoundationException
   *           If there was a problem finding the templates
   * @throws TransformerException
   *           If there was a problem tranforming the content into text|HTML
   */
  public void createContent(String email, Group group)
      throws FoundationException, TransformerException {
    // Do we have pre-determined content
    if (this.fixedContent != null || this.fixedMessage != null) return;
    if (this.xmlContent == null && (this.textContent != null || this.htmlContent != null)) return;

    // We need XML content to set XML
    if (this.xmlContent == null) throw new IllegalStateException("XML Content has not been set yet!");

    // Identify the root folder to use
    String customFolder = TemplateConstants.get("customFolder");
    // The group's owner directory takes precedence over the custom folder. With neither, or when
    // default templates are forced, the default kit is used.
    String owner = (group != null && group.getOwnerDirectory() != null)? group.getOwnerDirectory(): customFolder;
    Kit kit = (this.forceDefaultTemplates ? Kit.DEFAULT :
               (owner == null ? Kit.DEFAULT : KitFactory.getKit(owner)));
    KitResources resources = new KitResources(kit, new File(Settings.getContextPath()));

    // Retrieve the XSL templates
    File htmlTemplate = resources.find(KitResources.Zone.TEMPLATE, "Notification/"+this.template+".xsl");
    File textTemplate = resources.find(KitResources.Zone.TEMPLATE, "Notification/"+this.template+"-text.xsl");

    // Template must exist
    if (htmlTemplate == null && textTemplate == null) {
      throw new FoundationException("Invalid template name "+this.template);
    }

    // Align both system
    if (htmlTemplate != null && textTemplate != null) {
      // The grandparent folder name of each template identifies the kit root it was found in. When
      // the roots differ, only one template is kept. HTML wins if it comes from the group owner's
      // folder, or from the custom folder while the text comes from "default"; otherwise text
      // wins.
      String htmlRoot = htmlTemplate.getParentFile().getParentFile().getName();
      String textRoot = textTemplate.getParentFile().getParentFile().getName();
      if (!htmlRoot.equals(textRoot)) {
        if (htmlRoot.equals(owner)) {
          // Preference for overriding template
          textTemplate = null;
        } else if (htmlRoot.equals(customFolder) && textRoot.equals("default")) {
          // Preference for no organization
          textTemplate = null;
        } else {
          htmlTemplate = null;
        }
      }
    }

    // Create the XML to transform
    final String xml;
    // Static XML is transformed as it is, without notification fields, group or organization.
    if (this.staticXMLContent) {
      xml = this.xmlContent;
    } else {
      UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
      out.startObject("notification");

        // Add the additional fields
        addNotificationFields(email, group, out);

        // Add the content
        out.field("message", this.xmlContent, OutputPrinter.FieldOption.XML_COPY);

        // Sender group details (if applicable)
        if (group != null && (this.template.hasUnsubscribeToken() || this.template == EmailTemplate.accept_comment) &&
            this.template != EmailTemplate.membership_complete) {
          // Group details are written only for templates with an unsubscribe token or for
          // accept_comment, never for membership_complete.
          out.writeGroup(group);
        }

        // IMPORTANT LAST - does not support direct printing
        addOrganization(group, out);

      out.endObject();
      xml = out.toString();
    }

    // HTML Version
    if (htmlTemplate != null) {
      this.htmlContent = runTransform(htmlTemplate, xml, true);
    }

    // Plain text version
    if (textTemplate != null) {
      this.textContent = runTransform(textTemplate, xml, false);
    }
  }

  /**
   * @return a mutable map.
   */
  public Map<String, String> getHeaders() {
    // Entries added here persist for later recipients and sends.
    return this.headers;
  }

  public Collection<String> getRecipientTos() {
    return this.recipients.keySet();
  }

  /**
   * Sends the created email.
   * 
   * @param db The database used to load the recipients' groups
   * @param group The group which triggered this email
   * @param async Whether we sent the email immeediately or leave for other threads
   */
  public void send(Database db, Group group, Boolean async) throws EmailException {
    if (Emails.areDisabled()) return; // Do not send email if disabled
    if (this.recipients.isEmpty()) return;
    if (async) {
      // Thread author label: username, else email, else "system".
      String author = this.from.fromMemberUsername != null ? this.from.fromMemberUsername :
              this.from.fromMemberEmail != null ? this.from.fromMemberEmail : "system";
      NotificationSenderThread thread = NotificationSenderThread.newInstance(author, "Notification "+getTemplate(), group);
      // The thread receives this instance itself, so changes made after send() affect the queued
      // message.
      thread.setSender(this);
      ProcessManager.getInstance().start(thread);
    } else
      sendImmediately(db);
  }

  /**
   * Create for a specific recipient.
   *
   * <p>If the content has not already been set, then create the content based on the xml content and the template.
   *
   * @throws MessagingException If the content could not be created or set
   * @throws EmailException If the headers could not be set
   */
  private void setMessageContent(String email, @Nullable Group group, Database db, PSMimeMessage message)
      throws MessagingException, EmailException  {
    // Content is rebuilt for each recipient so the unsubscribe token matches that address. Fixed
    // content or a fixed message skips this step.
    try {
      createContent(email, group);
    } catch(FoundationException | TransformerException ex) {
      throw new MessagingException("Failed to create email content: "+ex.getMessage(), ex);
    }
    // Content precedence below: forwarded message, then fixed multipart, then text with the HTML
    // as an alternative when both exist, then HTML alone.
    if (this.textContent == null && this.htmlContent == null
        && this.fixedMessage == null && this.fixedContent == null)
      throw new MessagingException("No content to send!");

    // If there are pre-determined contents then set the email content
    if (this.fixedMessage != null) {
       // Created a specially altered version of the original, extra parsing must be done to make the legal original
      message.setContent(this.fixedMessage, "message/rfc822");
    } else if (this.fixedContent != null) {
      // Simple set the content
      message.setContent(this.fixedContent);
    } else if (this.textContent != null) {
      if (this.htmlContent == null) {
        message.setContent(this.textContent, "text/plain; charset=\"UTF-8\"");
      } else {
        // Create alternatives
        MimeMultipart alternative = new MimeMultipart("alternative");

        // 1. Plain text
        BodyPart textpart = new MimeBodyPart();
        // Text comes first and HTML last, because in an "alternative" multipart the last part is
        // the preferred one.
        textpart.setContent(this.textContent, "text/plain; charset=\"UTF-8\"");
        alternative.addBodyPart(textpart);

        // 2. Preformatted HTML
        MimeBodyPart htmlpart = new MimeBodyPart();
        setHTMLContent(htmlpart);
        alternative.addBodyPart(htmlpart);

        // Insert into the part
        message.setContent(alternative);
      }
    } else {
      // 3. HTML content (including images embedded)
      setHTMLContent(message);
    }

    // Get the default headers (From, Sender, Reply-To)
    setDefaultHeaders(db, group);

    // Get the headers (Subject, List-* fields and Message-ID) and any other headers from properties file
    setHeadersFromContent((group == null) ? noGroupDefaultSubject : this.defaultSubjects.get(group.getName()));

    // Add headers
    try {
      // setHeadersFromContent runs after setDefaultHeaders, so values from meta elements override
      // the defaults in the same map. The map is instance state, so headers set for one recipient
      // remain for the next unless overwritten.
      for (Map.Entry<String, String> header : getHeaders().entrySet()) {
        message.setHeader(header.getKey(), header.getValue());
      }
    } catch (MessagingException ex) {
      throw new EmailException("Failed to add headers", ex);
    }

    // Specific message id, subject, from, sender and replyto
    String msgid = this.headers.get(MESSAGEID_HEADER);
    // Message-ID and the subject are applied again through the dedicated setters after the raw
    // header copy, so the subject is encoded as UTF-8.
    if (msgid != null) message.setMessageId(msgid);
    String subject = this.headers.get(SUBJECT_HEADER);
    try {
      message.setSubject(subject, "utf-8");
    } catch (MessagingException ex) {
      throw new EmailException("Failed to set subject", ex);
    }
    String from = this.headers.get(FROM_HEADER);
    if (from != null) {
      int space = from.lastIndexOf(' ');
      String name = from.substring(0, space);
      String add = from.substring(space+2, from.length()-1);
      try {
        message.setFrom(new InternetAddress(add, name));
      } catch (UnsupportedEncodingException ex) {
        throw new EmailException("Failed to set from (encoding)", ex);
      } catch (MessagingException ex) {
        throw new EmailException("Failed to set from", ex);
      }
      String sender = this.headers.get(SENDER_HEADER);
      if (sender != null) {
        int senderSpace = sender.lastIndexOf(' ');
        String senderName = sender.substring(0, senderSpace);
        String senderAddress = sender.substring(senderSpace+2, sender.length()-1);
        try {
          message.setSender(new InternetAddress(senderAddress, senderName));
        } catch (UnsupportedEncodingException ex) {
          throw new EmailException("Failed to set sender (encoding)", ex);
        } catch (MessagingException ex) {
          throw new EmailException("Failed to set sender", ex);
        }
      }
      String replyto = this.headers.get(REPLYTO_HEADER);
      if (replyto != null) {
        int replySpace = replyto.lastIndexOf(' ');
        String replyName = replyto.substring(0, replySpace);
        String replyAddress = replyto.substring(replySpace+2, replyto.length()-1);
        try {
          message.setReplyTo(new InternetAddress[] { new InternetAddress(replyAddress, replyName) });
        } catch (UnsupportedEncodingException ex) {
          throw new EmailException("Failed to set sender (encoding)", ex);
        } catch (MessagingException ex) {
          throw new EmailException("Failed to set sender", ex);
        }
      }
    } else {
      // With no From header the message fails. This happens when no sender was chosen and the HTML
      // has no from-email meta element.
      throw new EmailException("No From specified!");
    }
  }

  /**
   * CONTENT: From, Sender
   *
   * <p>The headers depend on who the email is sent from:
   * <pre>
   * 1. System
   *    From: "SENDERNAME System <system@DOMAIN>"
   *
   * 2. ObvaVik
   *    From: "SENDERNAME (DO NOT REPLY) <SENDEREMAIL>"
   *
   * 3. Group
   *    From: "ObvaVik (DO NOT REPLY) <address from group settings>"
   *    Sender: "ObvaVik <obvavik@DOMAIN>"
   *
   * 4. Member
   *    From: "Full Name <address from group settings>"
   *    Sender: "SENDERNAME <SENDEREMAIL>"
   * </pre>
   */
  public void setDefaultHeaders(Database db, Group group) {

    // Determine the domain
    String domain = getEmailDomain(group);

    // Very Specific Cases
    String sendername = "ObvaVik";
    String senderemail = "obvavik@"+domain;
    EmailConfig config = null;
    // Config lookup order is the group's owner directory, then the custom folder.
    if (group != null) config = OrganizationManager.instance().getEmailConfig(group.getOwnerDirectory());
    if (config == null) config = OrganizationManager.instance().getEmailConfig(TemplateConstants.get("customFolder", ""));
    // Configured sender values replace the defaults only when both name and email are present.
    if (config != null && config.getSenderName() != null && config.getSenderEmail() != null) {
      sendername = config.getSenderName();
      senderemail = config.getSenderEmail();
    }
    // The first flag set wins, in the order system, ObvaVik, group, member. With none set and
    // no member name, no From or Sender is added here.
    if (this.from.fromSystem) {
      // System @PS
      this.headers.put(FROM_HEADER, sendername +" System <system@"+domain+'>');

    } else if (this.from.fromObvavik) {
      // DO NOT REPLY @PS
      this.headers.put(FROM_HEADER, sendername +" (DO NOT REPLY) <"+senderemail+'>');

    } else if (this.from.fromGroup) {
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      String from = toFrom(type, null, null, domain, group, senderemail);
      this.headers.put(FROM_HEADER, "ObvaVik (DO NOT REPLY) <"+from+'>');
      this.headers.put(SENDER_HEADER, "ObvaVik <obvavik@"+domain+'>');

    } else if (this.from.fromMemberName != null) {
      NotifyFromAddress type = toNotifyFromAddress(group, db);
      String from = toFrom(type, this.from.fromMemberID, this.from.fromMemberEmail, domain, group, senderemail);

      this.headers.put(FROM_HEADER, this.from.fromMemberName +" <"+from+'>');
      this.headers.put(SENDER_HEADER, sendername +" <"+senderemail+'>');
    }

  }

  /**
   * Sets the subject and any headers based on the content.
   * This is only used where the in-built XSLs are being used.
   *
   * <p>The subject is the content of the HTML title element.
   * <p>The from is built from the {@code <meta name="from-name" content="..."/>} and
   *    {@code <meta name="from-email" content="..."/>} elements.
   * <p>The sender is built from the {@code <meta name="sender-name" content="..."/>} and
   *    {@code <meta name="sender-email" content="..."/>} elements.
   * <p>The reply_to is built from the {@code <meta name="replyto-name" content="..."/>} and
   *    {@code <meta name="replyto-email" content="..."/>} elements.
   * <p>The message-id is the content of a {@code <meta name="message-id" content="..." .../>}
   *    elements.
   * <p>The in-reply-to is the content of a {@code <meta name="in-reply-to" content="..." .../>}
   *    elements.
   * <p>The to_emails are the content of a {@code <meta name="to-email" content="..." .../>}
   *    elements, where its attributes represent the emails to send the email to - this overrides
   *    any values from the {create(...)} statement, so use with caution.
   * <p>Lists: the headers starting with {@code List-} are taken from the {@code list-*} meta elements.
   * <p>The element {@code <meta name="list-name" content="..." .../>} is used to refer to the name
   *    of the list, eg. "ABC Group", and is used as the name part of the List-Id header.
   *
   */
  public void setHeadersFromContent(String backupSubject) {
    // Only do this for HTML documents
    if (this.fixedMessage == null && this.fixedContent == null && this.htmlContent != null) {
      // A to-email meta element replaces every recipient with that single address, with no group.
      String to_email = getDelimitedValue(this.htmlContent, "<meta name=\"to-email\" content=\"", "\"/>");
      if (to_email != null) {
        this.recipients.clear();
        this.recipients.put(to_email, null);
      }
      String subject = getDelimitedValue(this.htmlContent, "<title>", "</title>");
      if (subject == null) subject = backupSubject;
      if (subject != null) {
        this.headers.put(SUBJECT_HEADER, subject);
      }
      String from_name = getDelimitedValue(this.htmlContent, "<meta name=\"from-name\" content=\"", "\"/>");
      String from_email = getDelimitedValue(this.htmlContent, "<meta name=\"from-email\" content=\"", "\"/>");
      if (from_email != null) {
        this.headers.put(FROM_HEADER, ((from_name != null)? from_name : "")+" <"+from_email+'>');
      }
      String sender_name = getDelimitedValue(this.htmlContent, "<meta name=\"sender-name\" content=\"", "\"/>");
      String sender_email = getDelimitedValue(this.htmlContent, "<meta name=\"sender-email\" content=\"", "\"/>");
      if (sender_email != null) {
        this.headers.put(SENDER_HEADER, ((sender_name != null)? sender_name : "")+" <"+sender_email+'>');
      }
      String replyto_name = getDelimitedValue(this.htmlContent, "<meta name=\"replyto-name\" content=\"", "\"/>");
      String replyto_email = getDelimitedValue(this.htmlContent, "<meta name=\"replyto-email\" content=\"", "\"/>");
      if (replyto_email != null) {
        this.headers.put(REPLYTO_HEADER, ((replyto_name != null)? replyto_name: "")+" <"+replyto_email+'>');
      }
      String listname = getDelimitedValue(this.htmlContent, "<meta name=\"list-name\" content=\"", "\"/>");
      String listid = getDelimitedValue(this.htmlContent, "<meta name=\"list-id\" content=\"", "\"/>");
      if (listid != null) {
        this.headers.put(LISTID_HEADER, ((listname != null)? listname : "")+" <"+listid+'>');
        this.headers.put(PRECEDENCE_HEADER, "List");
      }
      String listhelp = getDelimitedValue(this.htmlContent, "<meta name=\"list-help\" content=\"", "\"/>");
      if (listhelp != null) this.headers.put(LISTHELP_HEADER, '<'+listhelp+'>');
      String listunsubscribe = getDelimitedValue(this.htmlContent, "<meta name=\"list-unsubscribe\" content=\"", "\"/>");
      if (listunsubscribe != null) this.headers.put(LISTUNSUBSCRIBE_HEADER, '<'+listunsubscribe+'>');
      String listpost = getDelimitedValue(this.htmlContent, "<meta name=\"list-post\" content=\"", "\"/>");
      if (listpost != null) this.headers.put(LISTPOST_HEADER, '<'+listpost+'>');
      String listarchive = getDelimitedValue(this.htmlContent, "<meta name=\"list-archive\" content=\"", "\"/>");
      if (listarchive != null) this.headers.put(LIST_ARCHIVE, '<'+listarchive+'>');
      String msgid = getDelimitedValue(this.htmlContent, "<meta name=\"message-id\" content=\"", "\"/>");
      if (msgid != null) this.headers.put(MESSAGEID_HEADER, '<'+msgid+'>');
      String inreplyto = getDelimitedValue(this.htmlContent, "<meta name=\"in-reply-to\" content=\"", "\"/>");
      if (inreplyto != null) this.headers.put(INREPLYTO_HEADER, '<'+inreplyto+'>');
    } else if (this.htmlContent == null && backupSubject != null) {
      this.headers.put(SUBJECT_HEADER, backupSubject);
    }
  }

  /**
   * Set the HTML content (including figures).
   * 
   * @param part the MimePart to fill
   * @throws MessagingException 
   */
  private void setHTMLContent(MimePart part) throws MessagingException {
    // Extract the images
    Map<String, File> images = new HashMap<>();
    String newHTML = parseHTMLImages(images);

    // With no images, the HTML is set directly. Otherwise a "related" multipart holds the HTML
    // first, followed by the inline images.
    if (images.isEmpty()) {
      // Just set the HTML
      part.setContent(this.htmlContent, "text/html; charset=\"UTF-8\"");

    } else {
      // Contains HTML AND Images
      Multipart mp = new MimeMultipart("related");

      // First the HTML
      BodyPart htmlpart = new MimeBodyPart();
      htmlpart.setContent(newHTML, "text/html; charset=\"UTF-8\"");
      mp.addBodyPart(htmlpart);

      // Then the figures
      for (Map.Entry<String, File> image : images.entrySet()) {
        String id = image.getKey();
        File file = image.getValue();
        MimeBodyPart imgpart = new MimeBodyPart();
        imgpart.setDataHandler(new DataHandler(new FileDataSource(file)));
        // The Content-ID is wrapped in angle brackets, while the HTML refers to it as "cid:ID"
        // without them.
        imgpart.setContentID("<"+id+'>');
        imgpart.setFileName(file.getName());
        imgpart.setDisposition(MimeBodyPart.INLINE);
        mp.addBodyPart(imgpart);
      }

      // Say the two sections are related
      part.setContent(mp);
    }
  }

  /**
   * Add the attachments to the message.
   * 
   * @param message the message to which the attachments are added
   * @throws MessagingException 
   */
  private void addAttachments(PSMimeMessage message) throws MessagingException {

    // No attachments?
    if (this.attachmentURIs.isEmpty() && this.attachments.isEmpty()) return;

    // Create new multipart container
    Multipart mp = new MimeMultipart();

    // Add existing content in the first part (the email)
    MimeBodyPart contentPart = new MimeBodyPart();
    try {
      // The existing content keeps its content type inside the first part. URI attachments come
      // next, then byte-array attachments.
      contentPart.setContent(message.getContent(), message.getContentType());
    } catch (IOException ex) {
      throw new MessagingException("Failed to load existing content: "+ex.getMessage(), ex);
    }
    mp.addBodyPart(contentPart);

    // Add a part for each attachment
    for (URI uri : this.attachmentURIs) {
      MimeBodyPart attachmentPart = new MimeBodyPart();
      String[] fns = URIRule.getFilename(uri);
      attachmentPart.setFileName(fns[0]+fns[1]);
      attachmentPart.setDescription(uri.getUserTitle(), "UTF-8");
      attachmentPart.setHeader("Content-Type", URIRule.getContentType(uri));
      attachmentPart.setDataHandler(new DataHandler(new FileDataSource(new File(URIRule.getRealPath(uri.getPath())))));
      mp.addBodyPart(attachmentPart);
    }

    // Add a part for each attachment (see above)
    for (String name : this.attachments.keySet()) {
      MimeBodyPart attachmentPart = new MimeBodyPart();
      attachmentPart.setFileName(name);
      String type = getMediaType(name);
      attachmentPart.setHeader("Content-Type", type);
      attachmentPart.setDataHandler(new DataHandler(new ByteArrayDataSource(this.attachments.get(name), type)));
      mp.addBodyPart(attachmentPart);
    }

    // Replace original message content with a with multiparts.
    message.setContent(mp);
  }

  public String getMediaType(String filename) {
    String type = "application/octet-stream";

    int i = filename.lastIndexOf('.');
    if (i != -1) {
      // "Report.PDF" looks up "pdf" in the "mime" settings. A name with no dot stays
      // application/octet-stream, and a trailing dot looks up an empty extension.
      type = Settings.get("mime", filename.substring(i+1).toLowerCase(), type);
    }
    return type;
  }

  /**
   * Add an organization element using specific project if any.
   * @param group the group used to determined the organization
   * @param out   the output to write to
   */
  private void addOrganization(Group group, OutputPrinter out) {
    OrganizationManager manager = OrganizationManager.instance();
    String project = group != null ? group.getOwnerDirectory(): "default";
    EmailConfig config = manager.getEmailConfig(project);
    if (config == null || config.getNotificationXML() == null) {
      // Attempt with the custom folder
      project = TemplateConstants.get("customFolder", "default");
      config = manager.getEmailConfig(project);
    }
    if (config != null && config.getNotificationXML() != null) {
      out.startObject("organization");
        out.field("project", project);
        out.field("config", config.getNotificationXML(), OutputPrinter.FieldOption.XML_COPY);
        final SecurityConfig sec_config = manager.getSecurityConfig();
        final Map<SecurityConfig.TokenType,Duration> tokens = sec_config.getTokenExpirations();
        out.startCollection("tokens", OutputPrinter.CollectionOption.JSON_ONLY);
        for (Map.Entry<SecurityConfig.TokenType,Duration> entry : tokens.entrySet()) {
          out.startObject("token");
          out.field("type", entry.getKey().toString());
          out.field("expiration", entry.getValue().toString());
          out.endObject();
        }
        out.endCollection();
      out.endObject();
    }
  }

  /**
   * Run the transformation using specified templates and content.
   * @throws TransformerException if thrown by the processor
   */
  private String runTransform(File templates, String content, boolean html) throws TransformerException {
    // Returns null when the template file is missing, which clears the matching content field at
    // the caller.
    if (templates == null || !templates.exists()) return null;
    // Build the transform
    Transformer t;
      t = loadTransformer(templates);
    // Set the output properties
    if (html) {
      t.setOutputProperty(OutputKeys.METHOD, "xml");
      t.setOutputProperty(OutputKeys.INDENT, "no");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      // HTML is serialised as XML without a declaration and with the XHTML Basic public
      // identifier; text uses the text method.
      t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//W3C//DTD XHTML Basic 1.0//EN");
    } else {
      t.setOutputProperty(OutputKeys.METHOD, "text");
    }
    StringWriter out = new StringWriter();
    try {
      t.transform(new SAXSource(new InputSource(new StringReader(content))), new StreamResult(out));
    } finally {
      t = null;
    }
    return out.toString();
  }

  /**
   * Load the transformer for the specified Templates object.
   * <p>The templates are cached by absolute path.
   * @throws javax.xml.transform.TransformerConfigurationException
   */
  private static Transformer loadTransformer(File templates) throws TransformerConfigurationException {
    // Compiled Templates are reused by absolute path, but a new Transformer is made per call,
    // since a Transformer is not meant to be shared between threads.
    Templates t = TEMPLATES_CACHE.get(templates.getAbsolutePath());
    if (t == null) {
      // New Templates object required
      t = FACTORY.newTemplates(new StreamSource(templates));
      TEMPLATES_CACHE.put(templates.getAbsolutePath(), t);
    }
    return t.newTransformer();
  }

  /**
   * Clearing forces stylesheets to be recompiled on next use.
   */
  public static void clearCache() {
    TEMPLATES_CACHE.clear();
  }

  private void addNotificationFields(String email, Group group, OutputPrinter out) {
    out.field("template", this.template.toString());
    if (email != null && group != null && this.template.hasUnsubscribeToken()) {
      // A token is added only when an email, a group and a template that supports tokens are all
      // present.
      out.field("unsubscribetoken", UnsubscribeToken.generateToken(group.getId(), email, null));
    }
    // Add special attributes (may complain about those already included ...)
    if (this.notificationAttributes != null) {
      String name;
      for (Map.Entry<String, String> n : this.notificationAttributes.entrySet()) {
        name = n.getKey();
        // Supplied emaildomain and hosturl values are dropped so the computed ones below are
        // written only once.
        if (!"emaildomain".equals(name) && !"hosturl".equals(name))
          out.field(name, n.getValue());
      }
    }
    out.field("emaildomain", getEmailDomain(group));
    out.field("hosturl", URLs.asString(Settings.getServerScheme(), getURLHost(group), Settings.getServerPort(), TemplateConstants.get("sitePrefix")));
  }

  /**
   * Set all the headers that never change.
   */
  private void setBuiltInHeaders() {
    // Set in the constructor, so every instance and clone starts with them. Auto-Submitted marks
    // the message as machine-generated so auto-responders should not reply.
    this.headers.put("Auto-Submitted", "auto-generated");
    this.headers.put("com.obvavik.mail.Bounce", "true");
  }

  /**
   * Send the mail immediately
   * @param db The database used to load the recipients' groups
   * @throws EmailException If there was a problem distributing the emails
   */
  protected void sendImmediately(Database db) throws EmailException {
    // Check licence expiry
    if (!checkTime()) return;
    try {
      Group group;

      // Create necessary instances
      Map<Long, Group> groupsCache = new HashMap<>();
      Map<String, DKIMSigner> dkimCache = new HashMap<>();

      // Only the last send failure is kept. It is rethrown only when the unsent count equals the
      // recipient count; partial failures appear only in getUnsentAddresses.
      SendFailedException lastex = null;
      for (String destination : new ArrayList<>(this.recipients.keySet())) {
        // Skip recipients replaced by a to-email meta element
        if (!this.recipients.containsKey(destination)) continue;
        // Extract email
        int space = destination.indexOf(' ');
        String email = space == -1 ? destination : destination.substring(0, space);
        String name  = space == -1 ? null : destination.substring(1+space);
        Long groupid= this.recipients.get(destination);
        group = groupid == null ? null : groupsCache.get(groupid);
        if (groupid != null && group == null && db != null) {
          try {
            group = DatabaseQuery.getGroupById(db, groupid);
          } catch (QueryFailedException ex) {
            LOGGER.error("EmailUtilities: Invalid group ID: {}", groupid);
            this.unsentAddresses.add(email);
            continue;
          }
          groupsCache.put(groupid, group);
        }
        PSMimeMessage message = createMessage(group, dkimCache);
        InternetAddress address;
        try {
          address = new InternetAddress(email, name, "UTF-8");
          message.setRecipient(Message.RecipientType.TO, address);
        } catch (MessagingException ex) {
          LOGGER.error("EmailUtilities: Invalid Address: {}", email);
          this.unsentAddresses.add(email);
          continue;
        } catch (UnsupportedEncodingException e) {
          LOGGER.error("EmailUtilities: Invalid Address encoding: {}", email);
          this.unsentAddresses.add(email);
          continue;
        }

        // Add content
        try {
          // A content or attachment failure stops the remaining recipients, while an address or
          // group error only skips one recipient.
          setMessageContent(email, group, db, message);
          // A to-email meta element replaces the recipients
          if (!this.recipients.containsKey(destination)) {
            address = new InternetAddress(this.recipients.keySet().iterator().next());
            message.setRecipient(Message.RecipientType.TO, address);
          }
        } catch (MessagingException ex) {
          throw new EmailException("Failed to set content", ex);
        }

        // Add attachments
        try {
          // Must follow setMessageContent, since the current content becomes the first part of the
          // attachment multipart.
          addAttachments(message);
        } catch (MessagingException ex) {
          throw new EmailException("Failed to add attachments", ex);
        }

        // Then send
        try {
          Transport.send(message);
          MailLogger.getInstance().info(message);
          LOGGER.debug("Email \'{}\' sent to: {}", message.getSubject(), email);
        } catch (SendFailedException ex) {
          lastex = ex;
          this.unsentAddresses.add(address.toString());
          LOGGER.error("EmailUtilities: Send failed: {}", address);
        }
        // The to-email address gets the message once, even if it was also a later recipient
        if (!this.recipients.containsKey(destination)) break;
      }

      // Indicate failure?
      if (lastex != null && this.unsentAddresses.size() == this.recipients.size())
        throw lastex;
    } catch(MessagingException ex) {
      LOGGER.error("Unable to send email: {}", ex.getMessage());
      throw new EmailException("Unable to send email: "+ex.getMessage(), ex);
    }
  }




  /**
   * The patterns matching the images to embed in HTML emails.
   */
  private static final List<Pattern> IMAGES_IN_HTML_REGEX = new ArrayList<>();

  /**
   * The URL for secure files (site/.../weborganic/email)
   */
  static {
    // Both URL forms stop at the next double quote. The first matches any URL containing
    // /weborganic/email/, the second any URL under /woconfig/<name>/organization/.
    String emailImageURL = "([^\"]*)(/weborganic/email/[^\"]*)";
    String organizationImageURL = "([^\"]*)(/woconfig/[^/]*/organization/[^\"]*)";

    // $1 is the start of the SRC attribute
    // $2 is the whole URL
    // $3 is the part of the URL before the path
    // $4 is the file path
    // $5 is the closing quote
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(<img\\s*src=\")("+emailImageURL+")(\")", Pattern.MULTILINE));
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(<img\\s*src=\")("+organizationImageURL+")(\")", Pattern.MULTILINE));

    // $1 is the background to indicate that we an image is used as the background
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(\\sbackground=\")("+emailImageURL+")(\")", Pattern.MULTILINE));
    IMAGES_IN_HTML_REGEX.add(Pattern.compile("(\\sbackground=\")("+organizationImageURL+")(\")", Pattern.MULTILINE));
  }

  /**
   * <p>Extract the embedded absolute image URLs in the HTML to be attached into the email.
   * Each URL pointing to an existing file is replaced by a "cid:" reference to the attached image.
   * @return The new content
   */
  private String parseHTMLImages(Map<String, File> images) {

    // Images are only embedded on localhost or when explicitly enabled
    String host = TemplateConstants.get("webSiteAddress");
    // Images are embedded only when the host is "localhost" or ends with ".localhost", or when
    // emailEmbedImages is "true". Otherwise the HTML is left unchanged and no inline parts are
    // added.
    if (!("localhost".equals(host) || host.endsWith(".localhost")) &&
        !"true".equals(GlobalSettings.get("emailEmbedImages", "false"))) {
      // Ignore
      return this.htmlContent;
    }


    // If no images, we don't have to scan for img tags
    String newHTML = this.htmlContent;
    boolean found = false;
    // Each pattern runs on the output of the previous one. A reference already rewritten to "cid:"
    // does not match later patterns.
    for (Pattern pattern : IMAGES_IN_HTML_REGEX) {
      
      // Match the pattern against the current HTML
      Matcher m = pattern.matcher(newHTML);
      StringBuffer newContents = new StringBuffer();
      while (m.find()) {
        found = true;
        // We to send a file
        String filepath = m.group(4);
        File imageFile = new File(Settings.getContextPath(), filepath);
        final String newImageRef;
        if (imageFile.exists()) {
          // The ID is the MD5 of the path, so repeated references to one file share a single
          // inline part.
          String imageID = MD5.hash(filepath);
          // We record the files to add
          newImageRef = m.group(1)+"cid:"+imageID+m.group(5);
          if (!images.containsKey(imageID))
            images.put(imageID, imageFile);
        } else {
          LOGGER.warn("Ignoring invalid image in an email: {}", imageFile.getAbsolutePath());
          // We keep the URL unchanged
          newImageRef = m.group();
        }
        m.appendReplacement(newContents, Matcher.quoteReplacement(newImageRef));
      }
      m.appendTail(newContents);
      newHTML = newContents.toString();
    }
    // If not available, just return the existing content
    if (!found) return this.htmlContent;

    return newHTML;
  }

  /**
   * Return the value or <code>null</code> if not found.
   */
  private static String getDelimitedValue(String source, String start, String end) {
    String value = null;
    // Only the first occurrence counts. A meta element must be written exactly as <meta name="x"
    // content="..."/>; a space before "/>" or a different attribute order means it is not found.
    int i = source.indexOf(start);
    if (i != -1) {
      int j = source.indexOf(end, i);
      if (j != -1) {
        // &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
        value = source.substring(i+start.length(), j)
            .replaceAll("&lt;",  "<")
            .replaceAll("&gt;",  ">")
            .replaceAll("&quot;","\"")
            .replaceAll("&apos;","'")
            .replaceAll("&amp;", "&");
      }
    }
    return value;
  }

  private static PSMimeMessage createMessage(@Nullable Group group, Map<String, DKIMSigner> dkimCache) throws EmailException {
    DKIMSigner dkimSigner;
    try {
      String project = group != null ? group.getOwnerDirectory(): "default";
      EmailConfig config = OrganizationManager.instance().getEmailConfig(project);
      if (config == null) {
        project = TemplateConstants.get("customFolder", "default");
        config = OrganizationManager.instance().getEmailConfig(project);
      }
      final String domain;
      final String selector;
      // A missing config, or a missing DKIM domain or selector while DKIM is not disabled, falls
      // back to the "default" project key with a fixed domain and selector. An explicitly disabled
      // DKIM returns an unsigned message.
      if (config == null || (config.getDKIMDomain() == null || config.getDKIMSelector() == null) && config.getDKIMDisabled() != Boolean.TRUE) {
        // Fallback to ObvaVik if any is null
        project = "default";
        domain = "obvavik.com";
        selector = "psmail";
      } else {
        if (config.getDKIMDisabled() == Boolean.TRUE) {
          return new PSMimeMessage(newSession(), null);
        }
        domain = config.getDKIMDomain();
        selector = config.getDKIMSelector();
      }
      // Signers are cached per project for one send call, so each key is loaded once per batch.
      dkimSigner = dkimCache.get(project);
      if (dkimSigner == null) {
        RSAPrivateKey privKey = OrganizationManager.getDKIMPrivateKey(project);
        dkimSigner = new DKIMSigner(domain, selector, privKey);
        dkimCache.put(project, dkimSigner);
      }
    } catch (Exception ex) {
      // Any failure, including loading the key, becomes an EmailException carrying only the
      // message text.
      throw new EmailException("Could not create DKIM Signer "+ex.getMessage());
    }
    return new PSMimeMessage(newSession(), dkimSigner);
  }

  /**
   * Gets an email session to to send SMTP emails.
   */
  private static Session newSession() {
    // Set the properties
    Properties props = new Properties();

    // Is JAMES configured on this machine
    String server_address = GlobalSettings.get("smtpServerAddress", "localhost");
    // "localhost" is treated as the local mail server: its port may come from "mailPort" and it
    // always authenticates. An explicit smtpServerPort overrides either default of 25.
    boolean james = "localhost".equals(server_address);

    props.put("mail.smtp.host", server_address);
    props.put("mail.smtp.port", GlobalSettings.get("smtpServerPort",  james ? GlobalSettings.get("mailPort", "25") : "25"));

    // Username and password
    String username = GlobalSettings.get("smtpServerUsername");
    String password = GlobalSettings.get("smtpServerPassword");

    // A remote server with no username is used without authentication. Setting a username turns on
    // SMTP authentication.
    if (!james && username == null) {
      // No authentication
      return Session.getInstance(props, null);
    }

    // Use authentication
    props.put("mail.smtp.auth", "true");
    // A local server with no username falls back to built-in credentials.
    if (username == null) {
      username = "obvavik";
      password = "SMTP_PASSWORD_PLACEHOLDER";
    }
    return Session.getInstance(props, new SMTPAuthenticator(username, password));
  }

  /**
   * Return the notification type for the specified group.
   */
  private static NotifyFromAddress toNotifyFromAddress(Group group, Database db) {
    Properties properties = getGroupPropertiesSilently(group, db);
    // Indicate failure? (silently)
    if (properties == null) return NotifyFromAddress.NOREPLY;

    // Type
    String from = properties.getProperty("notifyFromAddress");
    // Only "group", "groupReturned" (with a valid mailReturnedAddress) and "suppressed" are
    // recognised. Any other value, a missing value or unreadable properties give NOREPLY.
    if ("group".equals(from)) return NotifyFromAddress.GROUP;
    if ("groupReturned".equals(from) && Emails.isAddress(properties.getProperty("mailReturnedAddress"))) return NotifyFromAddress.GROUP_RETURNED;
    if ("suppressed".equals(from)) return NotifyFromAddress.SUPPRESSED;
    return NotifyFromAddress.NOREPLY;
  }

  /**
   * Return the properties for the specified group silently. If properties cannot be found or some
   * error occurs while retrieving them, nothing is returned.
   *
   * @param group     The group for which to retrieve properties.
   *
   * @return the requested properties or <code>null</code>.
   */
  private static Properties getGroupPropertiesSilently(Group group, Database db) {
    Properties properties = null;
    if (group != null && db != null) {
      try {
        properties = GroupProperties.get(db, group);
      } catch (DatabaseException ex) {
        // Errors are logged and null is returned, which leads to NOREPLY.
        LOGGER.error("Unable to get the group properties", ex);
      } catch (IOException ex) {
        LOGGER.error("Unable to get the group properties", ex);
      }
    }
    return properties;
  }

  /**
   * Convert email sender type to email sender address for the specified
   * group/member.
   */
  private static String toFrom(NotifyFromAddress type, Long memberid, String email, String domain, Group group, String senderemail) {
    switch (type) {
      case GROUP: return group.getName()+"@"+domain;
      case GROUP_RETURNED: return group.getName()+"//returned@"+domain;
      // Hides the member's address; with no member ID the configured sender email is used.
      case SUPPRESSED: return memberid == null ? senderemail : "email_suppressed@"+domain;
      // A member ID is preferred over an email to derive the no-reply address. With neither, the
      // configured sender email is used.
      default: if (memberid != null)
             return generateNoReplyEmail(String.valueOf(memberid))+domain;
           if (email != null)
             return generateNoReplyEmail(email)+domain;
           return senderemail;
    }
  }

  /**
   * Generate a "no reply" email address to hide the actual address but still
   * identify the user (number)
   *
   * @param value The member ID or email address as string
   * @return A pseudo random email prefix to be included in a no-reply address
   */
  private static String generateNoReplyEmail(String value) {
    // Calculate the hash of the member ID or the email address with salt
    String hashed = RuleUtils.encodeKey("n37rqi5th2"+value);
    // Extract only x characters
    final int a = 32; final int b = 10+a;
    return hashed.substring(a, b).toLowerCase().replaceAll("[^a-z0-9]", "0")+"--noreply@";
  }

  /**
   * Retrieve the custom email domain or the default email domain
   */
  private String getEmailDomain(Group group) {
    EmailConfig config = null;
    if (group != null) config = OrganizationManager.instance().getEmailConfig(group.getOwnerDirectory());
    if (config == null) config = OrganizationManager.instance().getEmailConfig(TemplateConstants.get("customFolder", ""));
    String domain;
    if (config != null && config.getEmailDomain() != null) {
      domain = config.getEmailDomain();
    } else {
      // emailSenderDomain is tried first, then emailDomain. Under "pshosts" with a group, the host
      // of the group's default URI is used and cached per group ID. A failed or empty lookup is
      // not cached and is retried next time.
      domain = TemplateConstants.get("emailSenderDomain", TemplateConstants.get("emailDomain"));
      // Determine email domains if necessary
      if (group != null && "pshosts".equals(TemplateConstants.get("emailDomain"))) {
        domain = emailDomainsCache.get(group.getId());
        if (domain == null) {
          try {
            GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
            if (gu != null) {
              domain = gu.getHost().getName();
              emailDomainsCache.put(group.getId(), domain);
            }
          } catch (DatabaseException ex) {
            LOGGER.warn("Failed to load group host to determin email domain", ex);
            domain = null;
          }
        }
      }
    }
    // A null, empty or literal "pshosts" domain falls back to the web site address.
    if (domain == null || domain.length() == 0 || "pshosts".equals(domain)) {
      // Default: The web site address.
      domain = TemplateConstants.get("webSiteAddress");
    }
    return domain;
  }

  /**
   * Return the URL host
   *
   * Important: This doesn't take into account custom domains!
   * @param group if provided will attempt to determine the host from active group
   * @return the host
   */
  private String getURLHost(Group group) {
    final String domain = TemplateConstants.get("emailDomain");
    // Custom email domains are ignored here. Under "pshosts" this returns null when the group has
    // no default URI or the lookup fails.
    if (group != null && "pshosts".equals(domain)) {
      String host = urlHostsCache.get(group.getId());
      if (host == null) {
        // Cache result
        try {
          GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
          if (gu != null) {
            host = gu.getHost().getName();
            urlHostsCache.put(group.getId(), host);
          }
        } catch (DatabaseException ex) {
          LOGGER.warn("Failed to load group host to determin email domain", ex);
        }
      }
      return host;
    }
    return TemplateConstants.get("webSiteAddress");
  }

  /**
   * Details of who the email is sent from.
   */
  private static final class From {
    /**
     * Flags are only ever set, never cleared, except when setFromComment replaces the instance.
     */
    private boolean fromSystem = false;
    private boolean fromObvavik = false;
    private boolean fromGroup = false;
    private Long fromMemberID = null;
    private String fromMemberName = null;
    private String fromMemberEmail = null;
    private String fromMemberUsername = null;
  }

}
