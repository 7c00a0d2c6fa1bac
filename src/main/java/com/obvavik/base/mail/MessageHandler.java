package com.obvavik.base.mail;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks one MIME message and gathers its text, XHTML body, related and mixed parts and saved
 * attachment URIs into the single MessageReceived made by the constructor, so each instance serves
 * one message. Attachments are written under the document path, and a name is only taken when no
 * file or URI record already uses it.
 */
public final class MessageHandler {

    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

    /**
     * mime type string for filtering
     */
    private static final String HTML_MIME = "text/html";

    /**
     * The number of bytes to be read of main message at a time.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * The maximum index appended to an attachment filename to make it unique.
     */
    private static final int MAX_ATTACHMENT_INDEX = 1000000000;

    /**
     * The directory (relative to the document path) where message attachments should be saved.
     */
    private final String attachmentDir;

    /**
     * Indicates whether the message must be preserved as a ObvaVik article when
     * all attachments are extracted. Set to "true" for threaded discussion.
     */
    private final boolean preserve;

    /**
     * Indicates if the attachments should not be extracted from the message.
     */
    private final boolean ignoreAttachments;

    /**
     * The base64 encoded size below which related attachments are not extracted.
     */
    private final Long ignoreAttachmentSize;

    /**
     * MessageReceived instance
     */
    private final MessageReceived received;

    /**
     * Used only to look up existing URI records when choosing an attachment name, so setURIDetails
     * must be called before attachments are saved.
     */
    private Database database = null;
    private String scheme = null;
    private String host = null;
    private int port;

    /**
     * True while the parts of an attached message/rfc822 are walked. In that state parts may add
     * text contents and save attachments, but they never replace the main text or XHTML body and
     * never join the related or mixed part lists.
     */
    private boolean insideInnerMessage = false;

    /**
     * MessageHandler constructor
     *
     * @param attachmentdir        String Directory for attachments
     * @param ispreserve           boolean This should preserve the discussion in the messages
     * @param isreply              boolean Mail received is reply
     * @param ignoreatt            boolean Should ignore any attachments
     * @param ignoreAttachmentSize Long size below which related attachments are ignored
     */
    public MessageHandler(String attachmentdir, boolean ispreserve, boolean isreply, boolean ignoreatt,
        Long ignoreAttachmentSize) {

      this.attachmentDir = attachmentdir;
      this.preserve = ispreserve;
      this.ignoreAttachments = ignoreatt;
      // Converts the raw byte limit to its base64 length because getSize reports the encoded size.
      // For example, a limit of 100 gives ceil(100/3)=34 groups of 4, so 136.
      this.ignoreAttachmentSize = (long) Math.ceil(ignoreAttachmentSize/3d)*4; // base 64 encoded
      this.received = new MessageReceived();
      this.received.setReply(isreply);

    }

    /**
     * Scheme, host and port, together with the path, identify a URI record. An attachment name is
     * only taken when no record matches.
     */
    public void setURIDetails(String scheme, String host, int port, Database database) {

      this.scheme = scheme;
      this.port = port;
      this.host = host;
      this.database = database;

    }

    /**
     * footerStart is a comma separated list of markers. Footers are only ever stripped from
     * replies.
     */
    public void setFooterDetails(boolean stripFooter, String footerStart){

      this.received.setStripFooter(stripFooter);
      this.received.setFooterStart(footerStart);

    }

    /**
     * handle message received, as body part.
     *
     * @param m       MimeMessage
     * @param headers String added to the beginning of the message body (e.g. 'From' headers)
     * @return MessageReceived
     * @throws IOException        Failed to get the message content
     * @throws MessagingException Failed to create mime message multipart
     */
    public MessageReceived handleMessage(final MimeMessage m, final String headers) throws IOException, MessagingException {
      // A multipart is walked part by part and plain text is used directly. An HTML-only message
      // is read as the main message, so it is kept even when attachments are ignored.
      Object messageContent = m.getContent();

      try {
        if (messageContent instanceof MimeMultipart) {
          MimeMultipart multipartContent = (MimeMultipart) messageContent;
          handleMultipart(multipartContent, headers);

          // In preserve mode a new MessageReceived is returned, holding the original multipart and
          // subject. It gets only the text contents and attachment URIs; it does not get the text
          // or XHTML body, the related or mixed parts, or the flags. complete() is not called on
          // it.
          if (this.preserve) {
            // Create new message retaining only text, with original subject
            final MessageReceived msg = new MessageReceived(multipartContent, m.getSubject());

            // Copy text elements
            Iterator<String> contents = this.received.getTextContents();
            while (contents.hasNext()) {
              msg.addTextContent(contents.next());
            }
            // Copy URIs
            Iterator<String> attachmentURLs = this.received.getAttachmentURIs();
            // When attachments are ignored, no URI is copied, including any already recorded.
            while (!this.ignoreAttachments && attachmentURLs.hasNext()) {
              String url = attachmentURLs.next();
              msg.addAttachmentURI(url, this.received.getAttachmentUserTitle(url));
            }
            return msg;
          }

        } else if (m.isMimeType("text/plain")) {
          String content = (String) messageContent;
          if (this.received.isReply()) {
            content = MessageHandler.stripMessageFooter(content, this.received.getFooterStart());
          }

          this.received.setTextMailPart(headers + content);
          this.received.addTextContent(headers + content);

        } else if (m.isMimeType("text/html")) {
          this.handleAttachment(m, headers, true, false);

        } else {
          // Thrown before any part is handled, so there are no attachments to remove. Because it
          // is not a MessagingException, it also passes the catch below.
          throw new IllegalArgumentException(
              "Unknown message type, message received has type "+ m.getContentType());
        }

        // complete() throws a MessagingException when neither body was found, and that also runs
        // the cleanup below.
        if (!this.preserve) {
          this.received.complete();
        }

      } catch (MessagingException ex) {
        // Delete all attachments (might be the problem)
        // Because the exception has interrupted parsing of the parts
        // we don't know where the message failed
        Iterator<String> attachments = this.received.getAttachmentURIs();
        // Every attachment saved so far is deleted, since parsing stopped at an unknown part. The
        // exception is then rethrown unchanged.
        while (attachments.hasNext()) {
          String path = attachments.next();
          File attachment = new File(URIRule.getRealPath(Settings.getContextPath(), path));
          if (attachment != null && attachment.exists() && !attachment.delete()) {
            LOGGER.warn("Failed to delete invalid attachment {}", path);
          }
        }

        // Pass the exception up to be logged
        throw ex;
      }
      return this.received;
    }

    /**
     * decode multi-part message
     *
     * @param multi   MimeMultipart
     * @param headers String header
     * @throws MessagingException Error in multi-part mime message
     * @throws IOException        Error while getting content from mime bodypart, failure to write file
     */
    private void handleMultipart(final MimeMultipart multi, final String headers) throws MessagingException, IOException {
      // Headers become their own text entry ahead of the parts' text. Nested calls pass "", so the
      // headers are added only once.
      if (!"".equals(headers)) this.received.addTextContent(headers);

      // Matching is by prefix of the content type. Any other multipart subtype matches no branch
      // and its parts are skipped.
      boolean is_mixed = multi.getContentType().startsWith("multipart/mixed");
      boolean is_related = multi.getContentType().startsWith("multipart/related");
      boolean is_alternative = multi.getContentType().startsWith("multipart/alternative");

      // Check if parent part is an alternative
      // Some emails have an attachment are related to an HTML part, they still send
      // a related/alternative version of the HTML but not related to any attachments
      boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");

      if (is_related) {
        handleRelated(multi, "", !isInAlternative);
      } else if (is_alternative) {
        handleAlternative(multi, "");
      } else if (is_mixed) {
        handleMixed(multi);
      }
    }

    /**
     * Handle alternatives, expects more than one suite of alternative BodyParts i.e. html + plain text
     * Scan through to see if there is a multipart (related) to be handled.
     *
     * @param multi   MimeMultipart
     * @param headers String header
     * @throws MessagingException Error in multi-part mime message
     * @throws IOException        Error while getting content from mime bodypart, failure to write file
     */
    private void handleAlternative(final MimeMultipart multi, final String headers) throws MessagingException, IOException {
      // Plain text parts are always added as text contents. The HTML part and the main text part
      // are taken only outside an attached message, and a later matching part replaces an earlier
      // one.
      for (int i = 0; i < multi.getCount(); i++) {
        // get a new BodyPart
        MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);

        if (bp.isMimeType("text/plain")) {
          String content = (String) bp.getContent();
          if (this.received.isReply()) {
            content = MessageHandler.stripMessageFooter(content, this.received.getFooterStart());
          }
          this.received.addTextContent(headers + content);
          // Only use if not in an inner message
          if (!this.insideInnerMessage) this.received.setTextMailPart(headers + content);

        } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {
          // Only use if not in an inner message
          String content = (String) bp.getContent();
          if (this.received.shouldStripFooter())
            content = MessageHandler.stripMessageFooterHTML(content, this.received.getFooterStart());
          this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));

        } else if (bp.getContentType().startsWith("multipart/related")) {
          // Related HTML found under an alternative is never saved as an attachment.
          this.handleRelated((MimeMultipart) bp.getContent(), headers, false);
        }
      }
    }

    /**
     * HTML becomes the XHTML body in the outer message. In an attached message it is saved as a
     * file only when htmlAsAttachment is set, and is otherwise dropped. Every other part is walked
     * if it is multipart, or else saved subject to the related size limit.
     */
    private void handleRelated(final MimeMultipart multi, final String headers, boolean htmlAsAttachment) throws MessagingException, IOException {
      for (int i = 0; i < multi.getCount(); i++) {
        // get a new BodyPart
        MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);

        if (bp.isMimeType(HTML_MIME)) {
          // Ensure parsing as related part when not encapsulated within mixed
          if (this.insideInnerMessage && htmlAsAttachment) {
            this.handleAttachment(bp, headers, false, false);
          } else if (!this.insideInnerMessage) {
            String content = (String) bp.getContent();
            if (this.received.shouldStripFooter())
              content = MessageHandler.stripMessageFooterHTML(content, this.received.getFooterStart());
            this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
            // Don't add to related parts: this will be extracted separately
          }

        } else {
          // Recorded before being saved, so the related list also holds parts later skipped by the
          // size limit or by ignoreAttachments.
          if (!this.insideInnerMessage) this.received.addRelatedPart(bp);
          if (bp.getContent() instanceof MimeMultipart) {
            this.handleMultipart((MimeMultipart) bp.getContent(), headers);
          } else {
            this.handleAttachment(bp, headers, false, true);
          }
        }
      }
    }

    /**
     * handle mixed parts
     *
     * @param multi MimeMultipart
     * @throws IOException        Error while getting content from mime bodypart, failure to write file
     * @throws MessagingException Error while getting mime bodypart instance
     */
    private void handleMixed(final MimeMultipart multi) throws IOException, MessagingException {
      // Check if parent part is an alternative
      // Some emails have an attachment are related to an HTML part, they still send
      // a related/alternative version of the HTML but not related to any attachments
      boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");

      // Parts are handled in order, so among the plain text parts the last one ends up as the main
      // text part.
      for (int i = 0; i < multi.getCount(); i++) {
        MimeBodyPart bp = (MimeBodyPart) multi.getBodyPart(i);
        Object partContent = bp.getContent();

        if (partContent instanceof MimeMultipart) {
          this.handleMultipart((MimeMultipart) partContent, "");

        } else if (partContent instanceof MimeMessage) {
          MimeMessage msg = (MimeMessage) partContent;

          /* Build RFC-822 style */
          Enumeration<String> headerLines = msg.getMatchingHeaderLines(new String[]{
              "Subject", "Date", "From", "To", "CC"
          });
          StringBuilder headerText = new StringBuilder();

          if (headerLines.hasMoreElements()) {
            headerText.append("-----------------------------------------------------------------------\n");

            while (headerLines.hasMoreElements()) {
              String line = headerLines.nextElement();
              // Angle brackets around addresses are turned into spaces, so the header block holds
              // no '<' or '>'.
              line = line.replace('<', ' ');
              line = line.replace('>', ' ');
              headerText.append(line + "\n");
            }
            headerText.append("\n");
          }

          this.handleInnerMessage(msg, headerText.toString());
          // The part is recorded as a mixed part only at the outer level, after its content has
          // been walked.
          if (!this.insideInnerMessage) this.received.addMixedPart(bp);


        } else if (bp.isMimeType("text/plain") && (bp.getFileName() == null || this.attachmentDir == null)) {
          // bp is mime-type plain text
          String content = (String) partContent;
          if (this.received.isReply()) {
            content = MessageHandler.stripMessageFooter(content, this.received.getFooterStart());
          }
          // A named text/plain part is saved as a file instead, unless attachmentDir is null, in
          // which case it is read here as text.
          this.received.addTextContent(content);
          if (!this.insideInnerMessage) this.received.setTextMailPart(content);

        } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {
          // Inline HTML becomes the body only when the mixed multipart sits under an alternative.
          // Otherwise it is saved as a file like any other part.
          if (isInAlternative) {
            String content = (String) partContent;
            if (this.received.shouldStripFooter())
              content = MessageHandler.stripMessageFooterHTML(content, this.received.getFooterStart());
            this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
          } else {
            this.handleAttachment(bp, "", false, false);
          }

        } else {
          // Covers all remaining parts, including HTML inside an attached message.
          this.handleAttachment(bp, "", false, false);
        }
      }
    }

    /**
     * Handle inner messages. Expects message/rfc822 instance.
     *
     * @param m       MimeMessage
     * @param headers String header
     * @throws IOException        Error while getting content from mime bodypart and failure to write information to resource file.
     * @throws MessagingException Error while getting the bodypart from mime multipart message or when checking mimetype.
     */
    private void handleInnerMessage(final MimeMessage m, String headers) throws IOException, MessagingException {
      // The previous value is restored at the end, so nested attached messages return to the
      // enclosing state.
      boolean before = this.insideInnerMessage;
      this.insideInnerMessage = true;

      Object messageContent = m.getContent();

      if (messageContent instanceof MimeMultipart) {
        MimeMultipart multipartContent = (MimeMultipart) messageContent;
        this.handleMultipart(multipartContent, headers);

      } else if (m.isMimeType("text/plain")) {
        String content = (String) messageContent;

        if (this.received.isReply()) {
          content = MessageHandler.stripMessageFooter(content, this.received.getFooterStart());
        }

        this.received.addTextContent(headers + content);

      } else if (messageContent instanceof MimeMessage) {
        // A message that directly wraps another message gets its own header block and recurses one
        // level deeper.
        MimeMessage mm = (MimeMessage) messageContent;

        /* Build RFC-822 style */
        Enumeration<String> headerLines = mm.getMatchingHeaderLines(new String[]{
            "Subject", "Date", "From", "To", "CC"
        });
        StringBuilder headerText = new StringBuilder();

        if (headerLines.hasMoreElements()) {
          headerText.append("-----------------------------------------------------------------------\n");

          while (headerLines.hasMoreElements()) {
            String line = headerLines.nextElement();
            line = line.replace('<', ' ');
            line = line.replace('>', ' ');
            headerText.append(line + "\n");
          }

          headerText.append("\n");
        }
        this.handleInnerMessage(mm, headerText.toString());

      } else {
        // Any other content type is saved as a file.
        this.handleAttachment(m, headers, false, false);

      }

      // Set back to before
      this.insideInnerMessage = before;
    }

    /**
     * save bodypart to a file
     *
     * @param bp      MimePart
     * @param headers String Headers
     * @throws MessagingException Failed to infer MimeMessage field based on encoding
     */
    private void handleAttachment(final MimePart bp, final String headers, boolean mainMessage, boolean related) throws MessagingException {
      // If set attachment must not be extracted
      if (this.ignoreAttachments && !mainMessage || this.attachmentDir == null) return;

      // Take the filename from the header
      String originalFilename = bp.getFileName();

      // Reject psml documents and ignore vcards
      if (originalFilename != null && originalFilename.toLowerCase().endsWith(".psml")) {
        // Past the first check, attachmentDir is set and either attachments are wanted or this is
        // the main message. A .psml name, in any case, is thrown before the try below. The error
        // therefore leaves this method and makes handleMessage delete the attachments already
        // saved.
        throw new MessagingException("Attachments with .psml extension are not allowed.");
      }
      if (originalFilename != null && originalFilename.toLowerCase().endsWith(".vcf")) {
        // vCards are dropped without being saved and without setting the attachment flag.
        return;
      }

      // Only related parts are subject to the size limit. getSize gives the encoded size, or -1
      // when it is unknown, so a part of unknown size is skipped too.
      if (related && this.ignoreAttachmentSize != null && this.ignoreAttachmentSize > bp.getSize()) {
        // Don't bother creating absolutely minuscule attachments. It's a waste of time.
        LOGGER.debug("Ignoring related attachment {} because base64 size {} is smaller than limit {}",
            originalFilename, bp.getSize(), this.ignoreAttachmentSize
        );
        return;
      }

      // Errors from here on are logged and swallowed. One bad attachment neither stops the message
      // nor triggers the cleanup in handleMessage.
      try {
        // Get Content mimetype
        String contentType = bp.getContentType();
        // Replacement (for original file name if need be)
        String userTitle = null;

        // In case we need to store content straight to the content byte array
        // Useful for text that needs to be extracted to store as text and xhtml
        String loadedEncoding = null;
        // Set only for an unnamed HTML part, which is also turned into text and XHTML below.
        byte[] loadedData = null;

        // No filename, probably a text part to keep
        if (originalFilename == null) {
          // An unnamed part is stored under the base name "attachment", with an extension looked
          // up below.
          originalFilename = "attachment";
          if (contentType != null) {
            contentType = contentType.toLowerCase();
            String fullType = contentType;

            // Extract the actual mime type (if type too long)
            int i = contentType.indexOf(";");
            // Drops parameters, so "text/html; charset=utf-8" becomes "text/html".
            if (i != -1) contentType = contentType.substring(0, i).trim();

            // Read HTML, which is assumed to be an article body part
            if (contentType.startsWith(HTML_MIME)) {
              // Ensure the encoding
              i = fullType.indexOf("charset=");
              if (i != -1) {
                String charset = fullType.substring(i + "charset=".length()).split(";", 2)[0].replace("\"", "").trim();
                loadedEncoding = Charset.forName(charset, StandardCharsets.UTF_8).name();
              } else {
                loadedEncoding = "UTF-8";
              }

              loadedData = readBodyPartContent(bp);
            }
          }
        } else {
          // Decode encoded-words (Q or B encoding) in the filename
          final Pattern encodedWord = Pattern.compile("(.*?)\\=\\?(.*?)\\?(q|Q|b|B)\\?(.*?)\\?\\=(.*)");
          // Decodes a MIME encoded-word: group 2 is the charset, group 3 the Q or B encoding and
          // group 4 the encoded text, with groups 1 and 5 around it. White space between two
          // encoded-words is not part of the name.
          Matcher m = encodedWord.matcher(originalFilename.replaceAll("\\?=\\s+=\\?", "?==?"));

          while (m.find()) {
            // Q text is turned into URL encoding and decoded in the given charset. With UTF-8,
            // "caf=C3=A9_menu.pdf" gives "café menu.pdf".
            if ("Q".equalsIgnoreCase(m.group(3))) {
              // First replace _ with spaces
              originalFilename = m.group(1) + URLDecoder.decode(m.group(4).replaceAll("=", "%").replace('_', ' '), m.group(2)) + m.group(5);
            } else {
              // B text is base64 decoded in the named charset.
              originalFilename = m.group(1) + Base64.decode(m.group(4), m.group(2)) + m.group(5);
            }
            m = encodedWord.matcher(originalFilename);
          }

          // Make sure that the name of the attachment is a valid filename !
          String newFileName = RuleUtils.replaceNonFilenameChars(originalFilename);

          // check filename, it can exist etc...
          newFileName = MessageHandler.findCorrectFileName(Settings.getContextPath() + "WEB-INF" + File.separator + "temp",
                  newFileName);

          /* Filename has changed, so pass on pre-changed version */
          if (!originalFilename.equals(newFileName)) {
            // The decoded name is kept as the user title whenever the stored name differs from it.
            userTitle = originalFilename;
          }

          // New filename
          originalFilename = newFileName;
        }

        // First form the filename of the attachment
        if (!mainMessage) {
          // Try and find an extension by searching configuration (mime types)
          if (contentType != null && originalFilename.indexOf('.') == -1) {
            // Settings "mime" maps an extension to its mime type, and the first extension whose
            // type matches, ignoring case, is used. For example, an entry pdf=application/pdf
            // turns "attachment" into "attachment.pdf".
            Enumeration<Object> me = Settings.keys("mime");

            String extension = null;
            while (me.hasMoreElements()) {
              String ext = (String) me.nextElement();
              if (contentType.equalsIgnoreCase(Settings.get("mime", ext))) {
                extension = ext;
                break;
              }
            }

            if (extension != null) originalFilename = originalFilename + "." + extension;
          }

          // Give XSL files a .xslt extension
          if (originalFilename.endsWith(".xsl")) originalFilename = originalFilename + "t";

          // Start from documents path (within server filepath)
          String basePath = Settings.getDocumentPath() + File.separator;

          // Check directory exists
          File dir = new File(basePath + this.attachmentDir);
          // When the directory is missing and cannot be created, the part is dropped without
          // setting the attachment flag or reading HTML text.
          if (!dir.exists() && !dir.mkdirs()) {
            LOGGER.warn("Directory {}{} could not be created.", basePath, this.attachmentDir);
            return;
          }

          // Find a filepath not used on the filesystem nor in the database
          int i;
          File f = null;
          String uriPath = null;
          String sitePrefix = TemplateConstants.get("sitePrefix");

          // Work out new number to append to filename
          // Chop name up
          final String filename = originalFilename;
          // The index goes before the last dot. "report.tar.gz" is tried as it is, then as
          // "report.tar-1.gz", "report.tar-2.gz" and so on.
          int dot = filename.lastIndexOf('.');
          String before = dot == -1 ? filename : filename.substring(0, dot);
          String after = dot == -1 ? "" : filename.substring(dot);
          final String title = userTitle;
          int titleDot = title == null ? -1 : title.lastIndexOf('.');

          for (i = 1; i < MAX_ATTACHMENT_INDEX; i++) {
            // Check filsystem
            f = new File(basePath + this.attachmentDir + originalFilename);
            // attachmentDir is joined to basePath and the name with no separator added, so it must
            // end with one.
            if (!f.exists()) {
              // Form URL path and check database
              uriPath = RuleUtils.URLEncodeFilepath(
                      sitePrefix + '/' + this.attachmentDir.replace(File.separatorChar, '/') + originalFilename);

              try {
                // Workout if record already exists
                if (DatabaseQuery.getURIBySchemeHostPortPath(this.database, this.scheme, this.host, this.port, uriPath) == null) {
                  break;
                }
              } catch (QueryFailedException e) {
                LOGGER.error("Failed to save an email attachment: error when querying DB for existing URI with path {}", uriPath, e);
                // A failed lookup drops only this attachment.
                return;
              }
            }

            originalFilename = before + '-' + i + after;
            if (title != null) userTitle = (titleDot == -1 ? title : title.substring(0, titleDot)) + '-' + i
                + (titleDot == -1 ? "" : title.substring(titleDot));
          }

          // The stream is closed in finally even when reading the part fails.
          OutputStream outs = new FileOutputStream(f);

          try {
            // Write out data already loaded (if required)
            if (loadedData != null) {
              outs.write(loadedData);
            } else {
              // Otherwise we need to read the content
              readBodyPartContent(bp, outs);
            }
          } finally {
            outs.close();
          }

          // Save to received object
          this.received.addAttachmentURI(uriPath, userTitle);
        }

        // Parse and store as text/xhtml if appropriate
        if (loadedData != null) {
          // Load as HTML string first
          String html = new String(loadedData, loadedEncoding);

          // Stripping happens after the file was written, so the saved file keeps the footer while
          // the text and XHTML lose it.
          if (this.received.shouldStripFooter()) {
            html = MessageHandler.stripMessageFooterHTML(html, this.received.getFooterStart());

            // Make new loaded data
            loadedData = html.getBytes(loadedEncoding);
          }

          // Convert to XHTML
          String xhtml = Emails.htmlToXHTML(html);
          // The text is derived from the converted XHTML, so the two agree.
          String text = Emails.xhtmlToText(xhtml);

          this.received.addTextContent(text);
          // Only HTML from the outer message sets the body parts.
          if (!this.insideInnerMessage) {
            this.received.setTextMailPart(text);
            this.received.setXHTMLMailPart(xhtml);
          }

        }

        // notify that email contains attachments
        this.received.setHasAttachments();

      } catch (IOException ex) {
        LOGGER.warn("Failed to save an email attachment", ex);
      } catch (MessagingException ex) {
        LOGGER.warn("Failed to save an email attachment", ex);
      }
    }

    /**
     * Buffers the whole decoded content in memory.
     */
    public static byte[] readBodyPartContent(MimePart bp) throws IOException, MessagingException {
      // Read into memory
      ByteArrayOutputStream outs = new ByteArrayOutputStream();

      try {
        MessageHandler.readBodyPartContent(bp, outs);

        return outs.toByteArray();
      } finally {
        outs.close();
      }
    }

    /**
     * Gets data from a MimePart and writes it to an OutputStream,
     * does NOT close the output stream.
     *
     * @param bp   the part to read
     * @param outs the stream to write the content to
     * @throws IOException
     * @throws MessagingException
     */
    public static void readBodyPartContent(MimePart bp, OutputStream outs) throws IOException, MessagingException {
      // Get the input stream from the bodypart
      InputStream ins = bp.getInputStream();

      // The part's input stream has the transfer encoding removed. Data is copied BUFFER_SIZE
      // bytes at a time until read returns -1, and a read of 0 simply loops again. The output
      // stream is left open for the caller.
      if (ins != null) {
        // Make sure we close the input stream in the end
        try {
          // One bufferSize of file is read at a time
          final byte[] buff = new byte[BUFFER_SIZE];

          // Read through the file
          int j = 0;
          boolean readingFile = true;

          while (readingFile) {
            j = ins.read(buff, 0, BUFFER_SIZE);

            if (j > 0) {
              outs.write(buff, 0, j);
            }

            // Stop at the end of the stream
            if (j == -1) {
              readingFile = false;
            }
          }

        } finally {
          // Free file descriptor
          ins.close();
        }

      }

    }

    /**
     * find filename and rename it if it cannot be created in the temp directory
     *
     * @param tempDir String Temporary Directory
     * @param name    String name of file in question
     * @return String filename
     */
    private static String findCorrectFileName(final String tempDir, final String name) {
      if (!new File(tempDir).mkdirs() && !new File(tempDir).isDirectory()) {
        return name;
      }

      // A name the filesystem can create is returned unchanged, and the probe file is removed at
      // once or on exit. Otherwise the longest creatable prefix is found, the next character is
      // replaced with '_', and the whole name is tried again. On a filesystem that rejects ':',
      // "a:b.txt" becomes "a_b.txt".
      File f = new File(tempDir, name);
      String filename = name;

      while (true) {
        try {
          if (f.createNewFile()) {
            // only delete if file didn't exist when we started
            if (!f.delete()) {
              f.deleteOnExit();
            }

            return f.getName();
          }
          // A file of that name is already there, so the filesystem takes the name
          return filename;
        } catch (IOException ioe) {
          LOGGER.warn("IO Error when creating new attachment file", ioe);
        }

        // find the longest prefix that can be created and replace the next character
        for (int i = filename.length() - 1; i >= 0; i--) {
          if (i == 0) {
            // When no prefix can be created, the first character itself becomes '_'.
            filename = '_' + filename.substring(1);
          }
          File temp = new File(tempDir, filename.substring(0, i));

          try {
            if (temp.createNewFile()) {
              if (!temp.delete()) {
                temp.deleteOnExit();
              }
              filename = filename.substring(0, i) + "_" + filename.substring(i + 1);
              break;
            }
          } catch (IOException ioe) {
            LOGGER.warn("IO Error when creating new attachment file", ioe);
          }
        }

        // Nothing left to replace: the name is too long or the directory takes no file
        if (filename.equals(f.getName())) return name;
        f = new File(tempDir, filename);
      }
    }

    /**
     * Strips an email footer from HTML content, and then tries to repair the HTML
     *
     * @param content         the HTML content
     * @param startTextToFind comma separated texts marking the start of the footer
     * @return the content without footer
     */
    private static String stripMessageFooterHTML(String content, String startTextToFind) {
      // Don't process no content
      if (content == null) return content;

      // Turn white space to spaces
      String oneline = content.replaceAll("\\s+", " ");

      // index of first instance
      final int indexstart = indexOfText(oneline, startTextToFind);

      // Whitespace is collapsed first so that a marker split over lines still matches. When no
      // marker is found, the original content comes back untouched; otherwise the result is the
      // collapsed single-line form.
      if (indexstart == -1) return content;

      // The cut is at the earliest of the markers' last positions.
      String newContent = oneline.substring(0, indexstart);

      // Close all open tags
      newContent += MessageHandler.closingTags(newContent);

      // Add link
      newContent += "<p>Go to the website to view the rest of this discussion.</p>";

      // Magic the body and html tags back in
      if (!newContent.contains("</body>")) newContent += "</body>";
      // The notice follows the emitted closing tags. Body and html are closed only when no closing
      // tag for them remains before the cut.
      if (!newContent.contains("</html>")) newContent += "</html>";

      return newContent;
    }

    /**
     * Closes unclosed open tags for HTML
     *
     * @param html the HTML to close
     * @return the closing tags to append
     */
    private static String closingTags(String html) {
      // Seach from the end of the string
      int lastStart = html.lastIndexOf('<');

      // None found, skip
      if (lastStart == -1) return "";

      // Check branch is unclosed
      while (html.charAt(lastStart + 1) == '/') {
        // Closing tags are stepped over until an opening tag is found. "<div><p>Hi" yields
        // "</p></div>", with the innermost close first. Attributes are removed from the name, so
        // "<a href=x>" closes as "</a>".
        lastStart = html.lastIndexOf('<', lastStart - 1);

        // None found, skip
        if (lastStart == -1) return "";
      }

      // The tag
      String tagName = html.substring(lastStart + 1, html.indexOf('>', lastStart)).replaceAll("\\s(.*)$", "");

      // br needs no close. Reaching body, or an opening tag already closed later on, ends the
      // search.
      if ("br".equals(tagName))
        // Don't need br tags, just skip to next
        return MessageHandler.closingTags(html.substring(0, lastStart));
      else if ("body".equals(tagName)) {
        // Body tag has a closing, so don't add (and we don't want back tracking to this)
        return "";
      } else if (html.indexOf("</" + tagName + ">", lastStart) != -1) {
        // Already closed, so do nothing for this tag
        return "";
      } else {
        // Unclosed tag - close it, and then back up for next tag
        // Need to recurse if a correct tag is found
        return "</" + tagName + ">" + closingTags(html.substring(0, lastStart));
      }
    }

    /**
     * Get the index of the latest occurrence of any text.
     *
     * @param original String
     * @param tofind   String with , delimiters
     * @return integer
     */
    private static int indexOfText(String original, String tofind) {
      // Each marker's last position is found and the smallest of these is returned. In "A--B__C--"
      // with markers "--,__", the last "--" is at 7 and the last "__" is at 4, so the result is 4.
      // Null text or null markers give -1.
      if (tofind != null && original != null) {
        String[] textToFind = Strings.split(tofind, ',');
        int index = -1;

        for (String element : textToFind) {
          int thisindex = original.lastIndexOf(element);

          if (thisindex != -1 && (thisindex < index || index == -1)) {
            index = thisindex;
          }
        }

        return index;
      }

      return -1;
    }

    /**
     * strip message footer
     *
     * @param content        String
     * @param lastTextToFind String
     * @return String content
     */
    private static String stripMessageFooter(final String content, final String lastTextToFind) {
      // check for content and strip starttext from content
      int index = content == null ? -1 : indexOfText(content, lastTextToFind);
      // Content is null or the footer text was not found
      if (index == -1) return content;

      // The text is cut at the earliest marker position, and a notice starting with "> " is
      // appended without a trailing newline.
      String newContent = content.substring(0, index);
      newContent += "> Go to the website to view the rest of this discussion.";

      return newContent;
    }
}
