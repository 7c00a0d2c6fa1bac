// Stands in for the maker's library (org.obvavik.psml.toc), which is not available: written from its callers.
package org.obvavik.psml.toc;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * How a publication is numbered and how the levels of its content are adjusted. Read from a file
 * such as:
 * <pre>{@code
 * <publication-config>
 *   <toc title-collapse="auto"/>
 *   <levels heading-adjust="content" para-adjust="content" para-relative-to="heading"/>
 * </publication-config>}</pre>
 */
public class PublicationConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Whether the first level-1 heading of a document stands for its title in the TOC. */
  public enum TitleCollapse { NONE, AUTO, ALWAYS }

  /** Whether levels of the content are moved to the level of the document in the publication. */
  public enum LevelAdjust { NONE, CONTENT }

  /** What paragraph indents are relative to. */
  public enum LevelRelativeTo { DOCUMENT, HEADING }

  private TitleCollapse tocTitleCollapse = TitleCollapse.NONE;
  private LevelAdjust headingLevelAdjust = LevelAdjust.CONTENT;
  private LevelAdjust paraLevelAdjust = LevelAdjust.CONTENT;
  private LevelRelativeTo paraLevelRelativeTo = LevelRelativeTo.HEADING;

  public static PublicationConfig loadPublicationConfigFile(File file) throws IOException {
    PublicationConfig config = new PublicationConfig();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
      String collapse = attribute(root, "toc", "title-collapse");
      if (collapse != null) config.tocTitleCollapse = TitleCollapse.valueOf(collapse);
      String heading = attribute(root, "levels", "heading-adjust");
      if (heading != null) config.headingLevelAdjust = LevelAdjust.valueOf(heading);
      String para = attribute(root, "levels", "para-adjust");
      if (para != null) config.paraLevelAdjust = LevelAdjust.valueOf(para);
      String relative = attribute(root, "levels", "para-relative-to");
      if (relative != null) config.paraLevelRelativeTo = LevelRelativeTo.valueOf(relative);
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException("Invalid publication config " + file + ": " + ex.getMessage(), ex);
    }
    return config;
  }

  private static String attribute(Element root, String element, String name) {
    NodeList list = root.getElementsByTagName(element);
    if (list.getLength() == 0) return null;
    String value = ((Element) list.item(0)).getAttribute(name);
    return value.isEmpty() ? null : value.toUpperCase(Locale.ROOT).replace('-', '_');
  }

  public TitleCollapse getTocTitleCollapse() { return this.tocTitleCollapse; }

  public LevelAdjust getHeadingLevelAdjust() { return this.headingLevelAdjust; }

  public LevelAdjust getParaLevelAdjust() { return this.paraLevelAdjust; }

  public LevelRelativeTo getParaLevelRelativeTo() { return this.paraLevelRelativeTo; }
}
