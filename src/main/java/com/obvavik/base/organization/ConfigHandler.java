/*
 * Streams one organization config XML document into the email, UI and security builders it is
 * given, using a stack of open element names to decide what each element means. startElement reads
 * the parent before pushing, and endElement pops before peeking, so both see the same parent.
 * Direct children of email and style are re-serialized into the notification XML, and direct
 * children of ui and legal into the header XML. Each buffer is handed to its builder when email or
 * ui closes under organization-config.
 */
package com.obvavik.base.organization;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {

  private final Logger LOGGER = LoggerFactory.getLogger(ConfigHandler.class);

  private final EmailConfig.Builder emailBuilder;
  private final UIConfig.Builder UIBuilder;
  private final SecurityConfig.Builder securityBuilder;

  /**
   * Each writer accumulates one fragment for the whole document, so one handler collects a single
   * document's output.
   */
  private final XMLWriter notificationXML = new XMLStringWriter(XML.NamespaceAware.No, true);
  private final XMLWriter headerXML = new XMLStringWriter(XML.NamespaceAware.No, true);
  /**
   * Names of the open elements, innermost on top; at the root peek returns null and no branch
   * matches.
   */
  private final Deque<String> elements = new ArrayDeque<>();

  public ConfigHandler(final EmailConfig.Builder emailBuilder, final UIConfig.Builder UIBuilder, final SecurityConfig.Builder securityBuilder) {
    this.emailBuilder = emailBuilder;
    this.UIBuilder = UIBuilder;
    this.securityBuilder = securityBuilder;
  }

  /**
   * Start element validation depends on the parent element because the organization elements 'ui', 'email' etc can contain
   * elements with the same name and attributes (notification XML and header XML). For 'ui' and 'email' XML is copied and
   * not parsed.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    try {
      String parent = this.elements.peek();
      if ("email".equals(parent)) {
        // dkim and emails are read into the builder and not copied, which is why endElement skips
        // closing them.
        if ("dkim".equals(localName)) {
          this.emailBuilder.setDKIMDomain(atts.getValue("domain"));
          this.emailBuilder.setDKIMSelector(atts.getValue("selector"));
          if (atts.getValue("disabled") != null) {
            // Passing a Boolean selects the overload that stores the disabled flag, not the
            // selector; any value other than a case-insensitive true becomes false.
            this.emailBuilder.setDKIMSelector(Boolean.valueOf(atts.getValue("disabled")));
          }
        } else if ("emails".equals(localName)) {
          this.emailBuilder.setEmailDomain(atts.getValue("domain"));
        } else {
          // sender is both read into the builder and copied into the notification XML.
          if ("sender".equals(localName)) {
            this.emailBuilder.setSenderName(atts.getValue("name"));
            this.emailBuilder.setSenderEmail(atts.getValue("email"));
          }
          outputStartElement(this.notificationXML, localName, atts);
        }
      } else if ("style".equals(parent)) {
        // This is part of the notification XML
        outputStartElement(this.notificationXML, localName, atts);
      } else if ("ui".equals(parent)) {
        if ("style".equals(localName)) {
          this.UIBuilder.setTheme(UIConfig.Theme.fromString(atts.getValue("theme")));
        } else {
          if ("images".equals(localName)) {
            this.UIBuilder.setLogo(atts.getValue("logo-filename"));
          }
          outputStartElement(this.headerXML, localName, atts);
        }
      } else if ("legal".equals(parent)) {
        // This is part of the header XML
        outputStartElement(this.headerXML, localName, atts);
      } else if ("security".equals(parent)) {
        if ("login".equals(localName)) {
          String groups = atts.getValue("groups");
          if (groups != null) {
            // Each comma-separated part returned by Strings.split becomes one login group, in
            // order.
            String[] gs = Strings.split(groups, ',');
            for (int i = 0; i < gs.length; i++) {
              this.securityBuilder.addLoginGroup(gs[i]);
            }
          }
          String projects = atts.getValue("projects");
          if (projects != null) {
            String[] ps = Strings.split(projects, ',');
            for (int i = 0; i < ps.length; i++) {
              this.securityBuilder.addLoginProject(ps[i]);
            }
          }
        } else if ("token".equals(localName)) {
          // Duration.parse expects ISO-8601 text such as PT2H for two hours; a missing or
          // malformed expiration throws an unchecked exception that the IOException handler does
          // not catch.
          this.securityBuilder.putTokenExpiration(SecurityConfig.TokenType.fromString(atts.getValue("type")),
                                                  Duration.parse(atts.getValue("expiration")));
        }
      } else if ("members".equals(parent)) {
        if ("email".equals(localName)) {
          this.securityBuilder.addEmailDomain(atts.getValue("domain"));
        }
      }
    } catch (IOException ex) {
      this.LOGGER.error("Unable to parse organization XML element start: {}", localName);
    }
    this.elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      // Popping first leaves the parent of the ending element on top, as startElement saw it.
      // Deeper elements, whose parent is none of the names below, were never copied and are not
      // closed.
      this.elements.pop(); // this has to be the localName
      String parent = this.elements.peek();
      if ("email".equals(parent)) {
        if (!("dkim".equals(localName) || "emails".equals(localName))) {
          this.notificationXML.closeElement();
        }
      } else if ("style".equals(parent)) {
        // This is part of the notification XML
        this.notificationXML.closeElement();
      } else if ("ui".equals(parent)) {
        if (!"style".equals(localName)) {
          this.headerXML.closeElement();
        }
      } else if ("legal".equals(parent)) {
        // This is part of the header XML
        this.headerXML.closeElement();
      } else if ("security".equals(parent) || "members".equals(parent)) {
        // these elements don't store XML
      } else if ("organization-config".equals(parent)) {
        // Closing a top-level email or ui element publishes the fragment collected so far as a
        // string.
        if ("email".equals(localName)) {
          this.emailBuilder.setNotificationXML(this.notificationXML.toString());
        } else if ("ui".equals(localName)) {
          this.UIBuilder.setHeaderXML(this.headerXML.toString());
        }
      }
    } catch (IOException ex) {
      this.LOGGER.error("Unable to parse organization XML element end: {}", localName);
    }
  }

  /**
   * Opens the element in the given writer and copies every attribute under its local name with its
   * value.
   */
  private void outputStartElement(final XMLWriter xml, String localName, Attributes atts) throws IOException {
    xml.openElement(localName, true);
    for (int i = 0; i < atts.getLength(); i++) {
      xml.attribute(atts.getLocalName(i), atts.getValue(i));
    }
  }

}
