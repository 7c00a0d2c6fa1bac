package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds up to MAX_FIELDS_COUNT field definitions addressed by 1-based position, so position 1 is
 * stored at index 0. Positions outside 1 to 15 throw ArrayIndexOutOfBoundsException in the
 * accessors.
 */
public final class MemberDetailsConfig implements XMLWritable {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDetailsConfig.class);
  
  /**
   * The maximum number of fields.
   */
  protected static final int MAX_FIELDS_COUNT = 15;

  /**
   * All possible visibility values.
   */
  public enum Visibility {
    /**
     * The order is significant because FieldConfig.isVisibleTo compares ordinals: GROUP < MEMBER <
     * MANAGER. Reordering these values changes who can see each field.
     */
    GROUP, MEMBER, MANAGER;

    @Override
    public String toString() {
      // The lower-case form is written to XML, and toVisibility reads it back without regard to
      // case.
      return name().toLowerCase();
    }

  }

  /**
   * The fields configuration.
   */
  private final FieldConfig[] _fields = new FieldConfig[MAX_FIELDS_COUNT];
  private boolean shared = false;

  public FieldConfig getFieldConfig(int position) {
    // Returns null for an undefined position.
    return this._fields[position-1];
  }
  
  public boolean isShared() {
    return this.shared;
  }

  /**
   * @param position The 1-base number of the field
   * @return <code>true</code> if the field at the specified position is defined;
   */
  public boolean isDefined(int position) {
    return this._fields[position-1] != null;
  }

  /**
   * @param position The 1-base number of the field
   * @return <code>true</code> if the field at the specified position is defined and editable by members;
   */
  public boolean isEditable(int position) {
    FieldConfig field = this._fields[position-1];
    return field != null && field.isEditable();
  }

  /**
   * @param position The 1-base number of the field
   * @param visibility The visibility of the member viewing the field
   *
   * @return <code>true</code> if the field at the specified position is defined and
   *         visible according to the specified visibility
   */
  public boolean isVisibleTo(int position, Visibility visibility) {
    // A viewer with no visibility sees no field.
    if (visibility == null) return false;
    FieldConfig field = this._fields[position-1];
    return field != null && field.isVisibleTo(visibility);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("member-details", true);
    xml.attribute("shared", Boolean.toString(this.shared));
    // Fields are written in ascending position and gaps are skipped.
    for (FieldConfig field : this._fields) {
      if (field != null) {
        field.toXML(xml);
      }
    }
    xml.closeElement();
  }

  /**
   * Writes the XML representation of the specified value for the specified field.
   *
   * @param xml      The XML writer
   * @param position The field position
   * @param value    the field value of the field.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public void toXML(XMLWriter xml, int position, String value) throws IOException {
    FieldConfig field = this._fields[position-1];
    // Nothing is written for an undefined field.
    if (field != null) {
      field.toXML(xml, value);
    }
  }

  /**
   * Parses the member details configuration from the specified XML file.
   *
   * @param file    The file to open
   *
   * @return the parsed results
   * @throws FoundationException Any exception while parsing the XML
   */
  public static MemberDetailsConfig parse(File file) throws FoundationException {
    MemberDetailsConfig config = new MemberDetailsConfig();
    LOGGER.debug("Parsing XML {}", file.getPath());
    try {
      // Create Parser
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Created parser
      SAXParser parser = factory.newSAXParser();
      // Parse
      Handler handler = new Handler(config);
      parser.parse(file, handler);
    } catch (ParserConfigurationException ex) {
      throw new FoundationException("Unable to parse member details configuration", ex);
    } catch (SAXException ex) {
      throw new FoundationException("Unable to parse member details configuration", ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to parse member details configuration", ex);
    }
    return config;
  }

  /**
   * Loads the member details configuration from the specified properties file.
   *
   * @param file    The file to open
   *
   * @return the loaded results
   * @throws FoundationException Any exception while loading the properties
   */
  public static MemberDetailsConfig loadProperties(File file) throws FoundationException {

    MemberDetailsConfig config = new MemberDetailsConfig();

    try {

      LOGGER.debug("Parsing properties {}", file.getPath());
      // Load the properties file
      InputStream in = new FileInputStream(file);
      Properties properties = new Properties();
      try {
        properties.load(in);
        // Only the exact string "true" enables sharing; "TRUE" or a missing key leaves it false.
        config.shared = "true".equals(properties.getProperty("shared"));
        // Positions are assigned consecutively across the four groups in a fixed order: listed,
        // writable, readonly, hidden. For example, listed=2, writable=1 and hidden=3 give
        // positions 1-2 GROUP and editable, 3 MEMBER and editable, and 4-6 MANAGER.
        int position = 0;
        // The number of listed in the file
        int listed = Integer.parseInt(properties.getProperty("listed", "0"));
        for (int j = 0; j < listed; j++) {
          // If the counts add up to more than 15, the FieldConfig constructor throws
          // IllegalArgumentException. That exception is not caught below. A negative count adds no
          // fields.
          FieldConfig field = new FieldConfig(++position);
          field.setEditable(true);
          field.setVisibility(Visibility.GROUP);
          config._fields[field.position()-1] = field;
        }
        // The number of writable in the file
        int writable = Integer.parseInt(properties.getProperty("writable", "0"));
        for (int j = 0; j < writable; j++) {
          FieldConfig field = new FieldConfig(++position);
          field.setEditable(true);
          field.setVisibility(Visibility.MEMBER);
          config._fields[field.position()-1] = field;
        }
        // The number of read-only in the file
        int readonly = Integer.parseInt(properties.getProperty("readonly", "0"));
        for (int j = 0; j < readonly; j++) {
          FieldConfig field = new FieldConfig(++position);
          field.setVisibility(Visibility.MEMBER);
          config._fields[field.position()-1] = field;
        }
        // The number of hidden in the file
        int hidden = Integer.parseInt(properties.getProperty("hidden", "0"));
        for (int j = 0; j < hidden; j++) {
          FieldConfig field = new FieldConfig(++position);
          field.setVisibility(Visibility.MANAGER);
          config._fields[field.position()-1] = field;
        }
      } finally {
        // The stream is closed even when parsing a count fails.
        in.close();
      }
      return config;

    } catch (NumberFormatException ex) {
      throw new FoundationException("Unable to load properties file", ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to load properties file", ex);
    }
  }

  /**
   * A single field definition. The position is fixed at construction; the other settings can be
   * changed only from within this package or its subclasses.
   */
  public static final class FieldConfig implements XMLWritable {
    private final int _p;
    private final String _name;
    // Optional
    private String _title;
    private String _type;

    // By default cannot be edited and only visible to managers
    private boolean _editable = false;
    private Visibility _visibility = Visibility.MANAGER;

    FieldConfig(int position) {
      this(position, null);
    }

    FieldConfig(int p, String name) {
      if (p < 1 || p > MAX_FIELDS_COUNT)
        throw new IllegalArgumentException("field position must be less than 1 or greater than " + MAX_FIELDS_COUNT);
      this._p = p;
      // Without a name, the position is used, so field 3 is named "field3".
      this._name = name != null? name : "field"+p;
    }

    public String name() {
      return this._name;
    }

    public int position() {
      return this._p;
    }

    public boolean isEditable() {
      return this._editable;
    }

    public Visibility getVisibility() {
      return this._visibility;
    }

    public boolean isVisibleTo(Visibility visibility) {
      // A viewer sees a field when its level is at or above the field's level. For example, a
      // MEMBER field is visible to MEMBER and MANAGER viewers but not to GROUP viewers.
      return visibility.ordinal() >= this._visibility.ordinal();
    }

    public String getTitle() {
      return this._title;
    }

    public String getType() {
      return this._type;
    }

    protected void setEditable(boolean editable) {
      this._editable = editable;
    }

    protected void setVisibility(Visibility visibility) {
      this._visibility = visibility;
    }

    protected void setTitle(String title) {
      this._title = title;
    }

    protected void setType(String type) {
      this._type = type;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("field");
      xml.attribute("position", this._p);
      xml.attribute("name", this._name);
      xml.attribute("editable", Boolean.toString(this._editable));
      xml.attribute("visibility", this._visibility.toString());
      if (this._title != null) {
        xml.attribute("title", this._title);
      }
      if (this._type != null) {
        xml.attribute("type", this._type);
      }
      xml.closeElement();
    }

    public void toXML(XMLWriter xml, String value) throws IOException {
      // This form leaves out the visibility attribute and writes the value as text content.
      xml.openElement("field");
      xml.attribute("position", this._p);
      xml.attribute("name", this._name);
      xml.attribute("editable", Boolean.toString(this._editable));
      if (this._title != null) {
        xml.attribute("title", this._title);
      }
      if (this._type != null) {
        xml.attribute("type", this._type);
      }
      if (value != null) {
        xml.writeText(value);
      }
      xml.closeElement();
    }
  }

  private static class Handler extends DefaultHandler {

    private final MemberDetailsConfig _config;

    protected Handler(MemberDetailsConfig config) {
      this._config = config;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      // Load the field
      if ("field".equals(qName)) {
        // A missing, non-numeric or out-of-range position gives -1, and the field is ignored.
        int position = toPosition(attributes.getValue("position"));
        if (position > 0) {
          // An invalid or empty name gives null, so the default "fieldN" name is used.
          String name = toName(attributes.getValue("name"), position);
          FieldConfig field = new FieldConfig(position, name);
          String title = attributes.getValue("title");
          if (title != null && title.length() > 0) {
            field.setTitle(title);
          }
          String type = attributes.getValue("type");
          if (type != null && type.length() > 0) {
            field.setType(type);
          }
          // A missing or unrecognised editable value makes the field read-only.
          field.setEditable(toBoolean(attributes.getValue("editable")));
          Visibility visibility = toVisibility(attributes.getValue("visibility"));
          // An unrecognised visibility keeps the default, MANAGER.
          if (visibility != null) {
            field.setVisibility(visibility);
          }
          // Check that we don't have two fields with the same position
          if (this._config._fields[position-1] != null) {
            LOGGER.warn("Field was {} was defined twice", position);
          }
          // For a duplicate position, the later definition replaces the earlier one.
          this._config._fields[position-1] = field;
        }
      } else if ("member-details".equals(qName)) {
        // Only the exact value "true" enables sharing.
        this._config.shared = "true".equals(attributes.getValue("shared"));
      }
    }

    private static int toPosition(String position) {
      int i = -1;
      try {
        i = Integer.parseInt(position);
        if (i < 1 || i > MAX_FIELDS_COUNT) {
          LOGGER.warn("Field position out of range: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
          i = -1;
        }
      } catch (IllegalArgumentException ex) {
        LOGGER.warn("Unable to parse position of field: got '{}' expected number between 1 and {}", position, MAX_FIELDS_COUNT);
      }
      return i;
    }

    private static String toName(String value, int position) {
      String name = null;
      if (value != null) {
        if (value.length() == 0) {
          LOGGER.warn("The name of field #{} is an empty string", position);
        } else if (!value.matches("\\w+")) {
          LOGGER.warn("The name of field #{} is invalid: '{}'", position, value);
        } else {
          name = value;
        }
      }
      return name;
    }


    private static boolean toBoolean(String value) {
      if (value == null) return false;
      // The match is case sensitive: "TRUE" logs a warning and yields false.
      boolean yes = "true".equals(value);
      if (!yes && !"false".equals(value)) {
        LOGGER.warn("Invalid boolean value '{}' expected 'true' or 'false'", value);
      }
      return yes;
    }

    private static Visibility toVisibility(String value) {
      if (value == null) return null;
      // Matching ignores case, so "Member" and "MEMBER" both give MEMBER.
      String upper = value.toUpperCase();
      for (Visibility v : Visibility.values()) {
        if (v.name().equals(upper)) {
          return v;
        }
      }
      LOGGER.warn("Invalid visibility value '{}' expected 'group', 'member' or 'manager'", value);
      return null;
    }

  }

}
