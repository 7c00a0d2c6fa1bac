package com.obvavik.base.mail;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * This class bundles the elements needed to process a message received.
 *
 */
public final class MessageReceived {

  /**
   * Contains the text data of this message
   */
  private String textMailPart = null;

  /**
   * Contains XHTML mail part
   */
  private String xhtmlMailPart = null;

  /**
   * All the text contents of this message
   */
  private final List<String> textContents = new ArrayList<>();

  /**
   * An optional bodypart to be inserted as attachment.
   */
  private final List<BodyPart> relatedParts = new ArrayList<>();

  /**
   * Insert mixed content parts
   */
  private final List<BodyPart> mixedParts = new ArrayList<>();

  /**
   * An optional multi-part message to be preserved, or null.
   */
  private MimeMultipart multipart = null;

  /**
   * A map of the URIs (paths) of the attachments in this email to their user titles.
   */
  private final Map<String, String> attachmentURIs = new HashMap<>();

  /**
   * Flag which determines if the message is an announcement
   */
  private boolean _announce = false;

  /**
   * Flag which determines if full message should be persisted
   */
  private boolean _preserve = false;

  /**
   * Flag which determines if submitted message is reply or not
   */
  private boolean _reply = false;

  /**
   * Flag which determines if submitted message is or has attachments
   */
  private boolean _hasAttachments = false;

  /**
   * Flag whether to strip footers
   */
  private boolean _stripFooter = true;

  /**
   * String to signal when footer begins
   */
  private String _footerStart = null;

  /**
   * the subject of the email
   */
  private String preserveSubject = null;

  /**
   * The multipart and subject stay null. The handler fills in the rest while walking a message.
   * Instances are mutable and unsynchronised.
   */
  public MessageReceived() {}

  /**
   * Constructor for MessageReceived which saves the MimeMultipart instance
   * and the subject.
   * <p/>
   * Note that the subject is only needed for preserving messages.
   *
   * @param multi
   * @param subject
   */
  public MessageReceived(final MimeMultipart multi, final String subject) {
    // The multipart is kept as given. A preserved message is built this way, with the text
    // contents and URIs copied in afterwards.
    this.multipart = multi;
    this.preserveSubject = subject;
  }

  public void setAnnounce(final boolean announce) {
    this._announce = announce;
  }

  public void setPreserve(final boolean preserve) {
    this._preserve = preserve;
  }

  /**
   * @return <code>true</code> if the message is an announcement; <code>false</code>
   *         otherwise.
   */
  public boolean isAnnounce() {
    return this._announce;
  }

  /**
   * @return <code>true</code> if the message must be persisted as a whole;
   *         <code>false</code> otherwise.
   */
  public boolean isPreserve() {
    return this._preserve;
  }

  /**
   * @return <code>true</code> if the message is a reply.
   */
  public boolean isReply() {
    return this._reply;
  }

  /**
   * Set the message as being a reply
   * @param reply
   */
  public void setReply(boolean reply){
    this._reply = reply;
  }

  /**
   * Whether to strip footer from content
   * @param stripFooter
   */
  public void setStripFooter(boolean stripFooter) {
    this._stripFooter = stripFooter;
  }

  /**
   * When does the text signalling the footer begin
   * @param footerStart
   */
  public void setFooterStart(String footerStart) {
    this._footerStart = footerStart;
  }

  /**
   * @return <code>true</code> if footer should be stripped
   */
  public boolean shouldStripFooter(){
    // Footer stripping defaults to on, but it applies only when the message is also a reply.
    return this._stripFooter && this._reply;
  }

  /**
   * Get the text string which signals the beginning of the footer
   * @return the footer start text
   */
  public String getFooterStart(){
    return this._footerStart;
  }

  /**
   * @return the multi-part message.
   */
  public MimeMultipart getMultipart() {
    return this.multipart;
  }

  /**
   * @return the subject of the message
   */
  public String getPreserveSubject() {
    return this.preserveSubject;
  }

  /**
   * Add non-related text part
   * @param text String
   */
  public void addTextContent(String text) {
    // Contents keep the order in which they were added and may repeat.
    this.textContents.add(text);
  }

  /**
   * Store the basic text part (not to be saved as attachment)
   */
  public void setTextMailPart(String text) {
    this.textMailPart = text;
  }

  public Iterator<String> getTextContents() {
    return this.textContents.iterator();
  }

  /**
   * Store the XHTML part (not to be save as attachment)
   * @param xhtml
   */
  public void setXHTMLMailPart(String xhtml) {
    // Null or empty XHTML is ignored, so a later empty part never erases an earlier body.
    if (!Strings.isEmpty(xhtml))
      this.xhtmlMailPart = xhtml;
  }


  /**
   * @return the Text content which can be stored as a plain text article
   */
  public String getTextMailPart(){
    return this.textMailPart;
  }

  /**
   * @return the HTML content which should be saved as HTML
   */
  public String getXHTMLMailPart(){
    return this.xhtmlMailPart;
  }

  /**
   * Add a part as related HTML
   *
   * @param part the part to be added as related
   */
  public void addRelatedPart(final BodyPart part) {
    this.relatedParts.add(part);
  }

  /**
   * @return true if this message contains an HTML part which must incorporate
   *         images, or other related BodyParts.
   */
  public boolean isRelatedMultipart() {
    // Only the outer message of the handler records related parts.
    return !this.relatedParts.isEmpty();
  }

  /**
   * @return the preserved BodyParts to be added to this message
   */
  public Iterator<BodyPart> getRelatedParts() {
    return this.relatedParts.iterator();
  }

  /**
   * add part to Mixed Part List
   * @param part BodyPart instance
   */
  public void addMixedPart(final BodyPart part) {
    this.mixedParts.add(part);
  }

  /**
   * @return true if this message contains an text parts which should be
   *         extracted as separate articles.
   */
  public boolean isMixedMultipart() {
    return !this.mixedParts.isEmpty();
  }

  /**
   * @return the mixed parts to be added to this message
   */
  public Iterator<BodyPart> getMixedParts() {
    return this.mixedParts.iterator();
  }

  /**
   * Flag has attachment
   */
  public void setHasAttachments() {
    this._hasAttachments = true;
  }

  public boolean hasAttachments() {
    return this._hasAttachments;
  }

  /**
   * Add the URI of an attachment.
   * It also saves a new title for the file if required
   *
   * @param realPath the URI path of the saved attachment
   * @param newName the new name of the attachment
   */
  public void addAttachmentURI(String realPath, String newName) {
    // Adding the same path again replaces the earlier title. The title is null when the stored
    // name matches the original.
    this.attachmentURIs.put(realPath, newName);
  }

  /**
   * @return the paths of the saved attachment(s)
   */
  public Iterator<String> getAttachmentURIs() {
    // Keys come in HashMap order, not the order in which the attachments were saved.
    return this.attachmentURIs.keySet().iterator();
  }

  public String getAttachmentUserTitle(String uri) {
    // Returns null both for an unknown path and for an attachment without a separate title.
    return this.attachmentURIs.get(uri);
  }

  /**
   * Ensures that the message has at least one of the text and XHTML parts,
   * and derives the missing one from the other.
   */
  public void complete() throws MessagingException {

    // Make sure data is reasonable
    if (this.textMailPart == null && this.xhtmlMailPart == null)
      throw new MessagingException("Email must have a Text part or an HTML part");

    // Only a missing body is derived, so when both are set neither changes.
    if (this.textMailPart == null && this.xhtmlMailPart != null)
      // Convert from XHTML
      this.textMailPart = Emails.xhtmlToText(this.xhtmlMailPart);

    if (this.xhtmlMailPart == null && this.textMailPart != null)
      try {
        // Save as XHTML
        this.xhtmlMailPart = Emails.textToXHTML(this.textMailPart);
      } catch (IOException ex) {
        // The text is read as markdown, and a parse failure becomes a MessagingException, so
        // callers handle a single exception type.
        throw new MessagingException("Unable to parse text as markdown: " + ex.getMessage(), ex);
      }

  }

}
