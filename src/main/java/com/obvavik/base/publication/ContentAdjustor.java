package com.obvavik.base.publication;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.NumberedTOCGenerator;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering.Prefix;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationConfig.LevelAdjust;
import org.obvavik.psml.toc.PublicationConfig.LevelRelativeTo;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.psml.util.RelativePaths;
import org.obvavik.psml.xml.XMLStrings;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler to adjust PSML content in the following way:
 *
 * <ul>
 * <li>Recalculate the numbering levels and numbers based on the specified table of contents.</li>
 * <li>Adjusts the text of the xref titles for headings in a specified TOC.</li>
 * </ul>
 *
 */
public class ContentAdjustor extends DefaultHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(ContentAdjustor.class);

  /**
   * Both sides are capped at 500 characters and matches() must cover the whole title, so titles
   * with more text than that around the token are never adjusted. "{prefix} {heading}" matches; a
   * title with no brace token does not.
   */
  public static final Pattern PREFIX_HEADING_PARENTNUMBER = Pattern.compile(".{0,500}?\\{(prefix|heading|parentnumber)}.{0,500}");

  public static final Pattern PLACEHOLDER_ELEMENT = Pattern.compile("<placeholder\\s+name=\"([^\"]+)\"\\s*>([^<]*)</placeholder>");

  /**
   * Matches "[name]" where the name has no '<', '"' or ']'. Such names are swapped for publication
   * metadata in the expanded TOC.
   */
  public static final Pattern TOC_PLACEHOLDER = Pattern.compile("\\[([^<\"\\]]+)]");

  private final @Nullable NumberedTOC toc;

  private final PublicationConfig pubConfig;

  private @Nullable Map<String, String> pubMetadata = null;

  private final long uriid;

  private final String publicationid;

  private final int position;

  private final boolean transcluded;

  private final boolean diff;

  private final boolean expandToc;

  private @Nullable UserDetails userDetails;

  private Database db;

  private final XMLWriter output;

  private final Writer out;

  private boolean interpublicationXrefs = true;

  /**
   * Passed on unchanged to the TOC generator and to path relativisation.
   */
  private int independent = 0;

  private @Nullable String context = null;

  private @Nullable String parentFolder = null;

  private @Nullable String groupRoot = null;

  private @Nullable String currentFragment = null;

  /**
   * 1-based count of headings and paras within the current top-level fragment. It picks which
   * numbered block's prefix applies.
   */
  private int currentIndex = 1;

  /**
   * Level of the last numbered-level heading seen. Paragraph indents relative to headings build on
   * it.
   */
  private int currentHeadingIndex = 1;

  /**
   * Replacement body for the current element. While set, incoming text is dropped, and it is
   * written just before the element closes.
   */
  private @Nullable String currentContent = null;

  /**
   * One entry per open xref or blockxref, holding the cumulative transclusion level; the top is
   * the level in force.
   */
  private Deque<Integer> currentXRefLevels = new ArrayDeque<>();

  /**
   * Nesting depth, not a flag, so nested media fragments are only left when the outermost one
   * closes.
   */
  private int inMediaFragment = 0;

  /**
   * Whether we are currently within a diff element.
   *
   * <p>If <code>inDiff</code> is <code>true</code> and <code>diff</code> is <code>false</code>,
   * don't adjust the contents.
   *
   * <p>If <code>inDiff</code> is <code>false</code> and <code>diff</code> is <code>true</code>,
   * don't adjust the contents.
   */
  private boolean inDiff = false;

  /**
   * A publication config must be given whenever a toc is given, because heading and para
   * adjustment read it without a null check.
   */
  public ContentAdjustor(Writer out, @Nullable NumberedTOC toc, @Nullable PublicationConfig pubconf, long uriid, String publicationid, int position, boolean transclude, boolean diff, boolean expandtoc, @Nullable UserDetails userdetails, Database db) {
    this.publicationid = publicationid;
    this.position = position;
      this.pubConfig = pubconf;
    this.toc = toc;
    this.transcluded = transclude;
    this.diff = diff;
    this.expandToc = expandtoc;
    this.uriid = uriid;
    this.out = out;
    this.output = new XMLWriterNSImpl(out);
    this.userDetails = userdetails;
    this.db = db;
  }

  /**
   * Adjusts transcluded content for a publication into a string, see getAdjustedContent.
   */
  public ContentAdjustor(NumberedTOC toc, PublicationConfig pubconf, long uriid, String publicationid, int position) {
    this(new StringWriter(), toc, pubconf, uriid, publicationid, position, true, false, false, null, null);
  }

  public String getAdjustedContent() {
    return this.out.toString();
  }

  public void writeXMLDeclaration() throws IOException {
    this.output.xmlDecl();
  }

  /**
   * @param resolve whether to resolve template xrefs to documents outside this publication
   */
  public void setInterpublicationXrefs(boolean resolve) {
    this.interpublicationXrefs = resolve;
  }

  /**
   * For use with standalone documents.
   *
   * @param ind               -1 = no tocs
   *                          0 = regular tocs plus tocs for embedded content
   *                          1 = regular tocs plus tocs for embedded content and image/xref copies
   *
   */
  public void setIndependent(int ind) {
    this.independent = ind;
  }

  public void setPublicationMetadata(@Nullable Map<String, String> metadata) {
    this.pubMetadata = metadata;
  }

  /**
   * Sets anything necessary to make relative links within the toc work,
   *
   * @param folder   an explicit folder to use for relative links
   * @param context  the uri path context the toc resides in
   */
  public void setRelativePaths(String folder, String context, String groupContext) {
    this.parentFolder = folder;
    // Ensure the prefixes end with a '/'.
    this.context = RuleUtils.URLEncodeFilepath(context.replaceAll("/$", "")) + "/";
    this.groupRoot = RuleUtils.URLEncodeFilepath(groupContext.replaceAll("/$", "")) + "/";
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.output.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    Map<String, String> adjusted = new HashMap<>();

    // Media fragments with PSML content have their own processing
    // so if it's a media-fragment, don't do any other processing and bump the counter if it's a media fragment
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment++;
    }
    // track whether we are inside a diff element
    if (this.inMediaFragment == 0 && "diff".equals(localName)) {
      this.inDiff = true;
    }

    // In diff mode only content inside diff elements is adjusted; otherwise only content outside
    // them. Media-fragment content is never adjusted.
    if (this.inMediaFragment == 0 && (this.inDiff && this.diff || !this.inDiff && !this.diff)) {
      if (this.toc != null) {
        adjustForPublication(localName, attributes, adjusted);
      }
      if ("xref".equals(localName) && "template".equals(attributes.getValue("display"))) {
        adjustXref(attributes);
      }
      if (this.parentFolder != null) {
        adjustPaths(localName, attributes, adjusted);
      }
    }
    if ("document".equals(localName) && this.inMediaFragment == 0 && !this.diff && this.toc != null) {
      // Marks the document as already processed and records where it sits in the publication.
      adjusted.put("level", "processed");
      adjusted.put("publicationid", this.publicationid);
      adjusted.put("position", Integer.toString(this.position));
    }
    if (this.expandToc && this.inMediaFragment == 0 && "toc".equals(localName) && this.toc != null) {
      expandToc();
    }
    if (this.pubMetadata != null && this.inMediaFragment == 0 && "placeholder".equals(localName)) {
      adjustPlaceholder(attributes);
    }
    try {
      // Open the new element
      this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);

      // existing attributes, with adjusted values where applicable
      for (int i = 0; i < attributes.getLength(); i++) {
        String u = Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i);
        String name = attributes.getLocalName(i);
        // Adjusted values are matched by local name alone. Any left over are added afterwards
        // without a namespace.
        String value = adjusted.containsKey(name) ? adjusted.get(name) : attributes.getValue(i);
        this.output.attribute(u, name, value);
      }
      // adjusted attributes that didn't exist before
      for (Map.Entry<String, String> e : adjusted.entrySet()) {
        String name = e.getKey();
        if (attributes.getValue(name) == null) {
          this.output.attribute(name, e.getValue());
        }
      }
    } catch (IOException ex) {
      error(ex);
    }
  }

  private void adjustForPublication(String localName, Attributes attributes, Map<String, String> adjusted) {
    // Track the current top-level fragment and reset the index within it
    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragment == null && this.currentXRefLevels.isEmpty()) {
      this.currentFragment = attributes.getValue("id");
      this.currentIndex = 1;
    }
    // Adjust the levels of headings and paragraph indent
    if ("heading".equals(localName)) {
      adjustHeading(attributes, adjusted);
    }
    else if ("para".equals(localName)) {
      adjustPara(attributes, adjusted);
    } else if ("reversexref".equals(localName) && "template".equals(attributes.getValue("forwarddisplay"))) {
      adjustReverseXref(attributes, adjusted);
    }
    // Need to keep track of the indentation for blockxref levels
    if ("blockxref".equals(localName) || "xref".equals(localName)) {
      adjustTransclusion(attributes);
    }
  }

  private void expandToc() {
    DocumentTree root = this.toc.getPublicationTree().root();
    // The TOC is only expanded in the publication's root document.
    if (root != null && root.id() == uriid) {
      NumberedTOCGenerator generator = new NumberedTOCGenerator(this.toc.getPublicationTree());
      generator.setFragmentNumbering(this.toc.getFragmentNumbering());
      generator.setRelativePaths(this.context, this.groupRoot, this.independent, GlobalSettings.getSitePrefix());
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      // A write error is ignored; whatever the generator produced so far is used.
      try {
        generator.toXML(xml);
      } catch (IOException ignore) {
      }
      xml.flush();
      this.currentContent = resolveTOCPlaceholders(xml.toString());
    }
  }

  private void adjustTransclusion(Attributes attributes) {
    if ("transclude".equals(attributes.getValue("type"))) {
      String level = attributes.getValue("level");
      // Levels accumulate: an xref with level 2 inside one with level 1 pushes 3. A missing or
      // non-numeric level pushes the outer value unchanged.
      int current = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
      if (Strings.isDigits(level)) {
        this.currentXRefLevels.push(current + Integer.parseInt(level));
      } else {
        this.currentXRefLevels.push(current);
      }
    } else {
      // Non-transclusion links still push an entry, so the pop in endElement stays balanced, and
      // their content counts as nested.
      this.currentXRefLevels.push(0);
    }

  }

  private void adjustReverseXref(Attributes attributes, Map<String, String> adjusted) {
    String targetfrag = attributes.getValue("forwardfrag");
    String title = attributes.getValue("forwardtitle");
    if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
      String sourceuri = attributes.getValue("uriid");
      // The known position is only used when the reverse xref points into this document; otherwise
      // null makes adjustXRefTitle search for one.
      adjusted.put("forwardtitle", adjustXRefTitle(title, targetfrag, this.uriid, this.toc, false,  Long.toString(this.uriid).equals(sourceuri) ? this.position : null));
    }
  }

  private void adjustXref(Attributes attributes) {
    // If it's a template type then we need to have a copy stored to rewrite it later
    String title = attributes.getValue("title");
    if (title != null && PREFIX_HEADING_PARENTNUMBER.matcher(title).matches()) {
      String targetfrag = attributes.getValue("frag");
      // if target uriid is empty we don't know what it's talking about
      String targeturi = attributes.getValue("uriid");
      if (targeturi != null && this.userDetails != null) {
        long targeturiid = Long.parseLong(targeturi);
        NumberedTOC targettoc = this.toc;
        PublicationTree pubtree = this.toc != null ? this.toc.getPublicationTree() : null;
        // Targets outside this publication tree, and not transcluded into it, are looked up in
        // their own default publication. If the lookup fails, this document's toc is used instead.
        // With interpublication xrefs off, such targets are left as they are.
        if (this.interpublicationXrefs && (this.toc == null || (!pubtree.containsTree(targeturiid)
            && !pubtree.transclusions().containsKey(targeturiid)))) {
          try {
            // if the target uri is a different document we'll have to rewrite the output
            // using a different document tree and toc
            targettoc = Publications.getDefaultNumberedToc(this.db, targeturiid, this.userDetails);
          } catch (XRefLoopException ex) {
            LOGGER.warn("Unable to resolve template in URI ID {} for interpublication xref to {}: {}", this.uriid, targeturiid, ex.getMessage());
          } catch (Exception ex) {
            LOGGER.error("Unable to resolve template in URI ID {} for interpublication xref to {}: {}", this.uriid, targeturiid, ex.getMessage(), ex);
          }
        } else if (this.toc != null && !pubtree.containsTree(targeturiid) && !pubtree.transclusions().containsKey(targeturiid)) {
          return;
        }

        if (targettoc != null) {
          this.currentContent = adjustXRefTitle(title, targetfrag, targeturiid, targettoc, true, Long.toString(this.uriid).equals(targeturi) ? this.position : null);
        }
      }
    }
  }

  /**
   * given 'frag', a fragment in target uriid 'targeturiid', we set the
   * title based on the content in 'targettoc'
   *
   */
  public String adjustXRefTitle(String title, String targetfrag, long targeturiid, NumberedTOC targettoc, boolean xml, @Nullable Integer position) {

    Prefix prefix = null;
    if (title.contains("{prefix}") ||
      title.contains("{parentnumber}")) {
      int foundPosition = 0;
      if (position == null) {
        // Searches positions 1 to 100. It takes the first position that numbers the fragment, then
        // stops at the first position where the target document itself has a prefix, recomputing
        // the fragment prefix there if that position differs. If no such document prefix is found,
        // the first hit is kept.
        for(int i = 1; i <= 100; i++) {
          if (prefix == null) {
            prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, i);
            foundPosition = i;
          }
          if (prefix != null && targettoc.getFragmentNumbering().getPrefix(targeturiid, i) != null) {
            if (foundPosition != i) {
              prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, i);
            }
            break;
          }
        }
      } else {
        prefix = getPrefixForFirstSecondIndex(targetfrag, targeturiid, targettoc, position);
      }
    }
    String newPrefix = prefix == null ? null : prefix.value;
    String newHeading = targettoc.getPublicationTree().getFragmentHeading(targeturiid, targetfrag);
    String newParentNumber = prefix == null ? null : prefix.parentNumber;
    // Values are escaped only for XML bodies. The attribute path (xml false) leaves escaping to
    // the attribute writer.
    newPrefix = newPrefix != null && xml ? XMLStrings.text(newPrefix) : newPrefix;
    newParentNumber = newParentNumber != null && xml ? XMLStrings.text(newParentNumber) : newParentNumber;
    // Resolve placeholders for headings
    if (title.contains("{heading}") && newHeading != null) {
      newHeading = resolvePlaceholders(newHeading);
      if (!xml) {
        // Attribute values need plain text, so the heading markup is flattened.
        newHeading = XMLHelpers.xmlToText(newHeading);
      }
    }
    // An unresolved prefix or heading shows as "?", while an unresolved parent number disappears.
    return (xml ? XMLStrings.text(title) : title)
        .replace("{prefix}", newPrefix == null ? "?" : newPrefix)
        .replace("{heading}", newHeading == null ? "?" : newHeading)
        .replace("{parentnumber}", newParentNumber == null ? "" : newParentNumber);
  }

  private static @Nullable Prefix getPrefixForFirstSecondIndex(String targetfrag, long targeturiid,
      NumberedTOC targettoc, Integer position) {
    Prefix prefix;
    // The fragment is numbered by its first block if possible, otherwise by its second.
    prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 1);
    if (prefix == null) {
      prefix = targettoc.getFragmentNumbering().getPrefix(targeturiid, position, targetfrag, 2);
    }
    return prefix;
  }

  private void adjustPaths(String elemName, Attributes attributes, Map<String, String> adjusted) {
    if ("image".equals(elemName) && attributes.getValue("src") != null) {
      adjusted.put("src", RelativePaths.relativiseFullPath(attributes.getValue("src"), this.parentFolder, this.context, this.groupRoot, this.independent, GlobalSettings.getSitePrefix()));
    }
    else if (("xref".equals(elemName) || "blockXref".equalsIgnoreCase(elemName) || "reversexref".equals(elemName)) &&
          !"true".equals(attributes.getValue("external")) && attributes.getValue("href") != null) {
      adjusted.put("href", RelativePaths.relativiseFullPath(attributes.getValue("href"), this.parentFolder, this.context, this.groupRoot, this.independent, GlobalSettings.getSitePrefix()));
    }
  }

  private void adjustPlaceholder(Attributes attributes) {
    String name = attributes.getValue("name");
    if (name != null) {
        // If no value comes back, currentContent stays null and the element's own text is written
        // unchanged.
        this.currentContent = XMLStrings.nullableText(this.pubMetadata.get(name));
    }
  }

  private String resolvePlaceholders(String orig) {
    if (this.pubMetadata == null) return orig;
    Matcher m = PLACEHOLDER_ELEMENT.matcher(orig);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String cont = XMLStrings.nullableText(this.pubMetadata.get(m.group(1)));
      // if there's nothing in the map, revert to the original
      if (cont == null) {
        cont = m.group(2);
      }
      // The name and content are appended directly rather than passed as the replacement string,
      // so '$' or '\' in them is not treated as a group reference.
      m.appendReplacement(sb, "<placeholder name=\"");
      sb.append(m.group(1)).append("\">").append(cont).append("</placeholder>");
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private String resolveTOCPlaceholders(String orig) {
    if (this.pubMetadata == null) return orig;
    Matcher m = TOC_PLACEHOLDER.matcher(orig);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String cont = XMLStrings.nullableText(this.pubMetadata.get(m.group(1)));
      // if there's nothing in the map, revert to the original
      if (cont != null) {
        // quoteReplacement keeps '$' and '\' in the values literal.
        m.appendReplacement(sb, Matcher.quoteReplacement(cont));
      } else {
        m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
      }
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private void adjustPara(Attributes attributes, Map<String, String> adjusted) {
    // If a paragraph has the 'numbered' localName attribute set to true then we rewrite the prefix
    if ("true".equals(attributes.getValue("numbered"))) {
      Prefix p = this.transcluded ?
          this.toc.getFragmentNumbering().getTranscludedPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex) :
          this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex);
      if (p != null) {
        adjusted.put("prefix", p.value);
      }
    }
    // rewrite the para indent level
    String level = attributes.getValue("indent");
    if (level != null && level.matches("\\d+")) {
      if (this.pubConfig.getParaLevelAdjust() == LevelAdjust.CONTENT) {
        Prefix p = this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position);
        if (p != null) {
          int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
          if (this.pubConfig.getParaLevelRelativeTo() == LevelRelativeTo.DOCUMENT) {
            // Example: indent 2, transclusion level 1, document prefix level 3 gives 2+1+3-1 = 5.
            // Results below 1 become 1.
            int newlevel = Integer.parseInt(level) + transcludeLevel + p.level - 1;
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          } else {
            // Here the paragraph's own indent is replaced, not offset. The base is the last
            // heading level, falling back to the fragment's level.
            Integer adj = this.currentHeadingIndex > 0 ? this.currentHeadingIndex : this.toc.getPublicationTree().tree(this.uriid).fragmentlevels().get(this.currentFragment);
            int newlevel = transcludeLevel + p.level - 1 + (adj == null ? 0 : adj);
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          }
        }
      } else if (!this.currentXRefLevels.isEmpty() && this.pubConfig.getParaLevelRelativeTo() == LevelRelativeTo.DOCUMENT) {
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        // Without content adjustment, only the transclusion offset is added, e.g. indent 2 inside
        // a level-1 transclusion becomes 3.
        adjusted.put("indent", String.valueOf(Integer.parseInt(level) + transcludeLevel));
      }
    }
    // Paras and headings share one counter, so every para and heading advances the index, numbered
    // or not.
    this.currentIndex++;
  }

  private void adjustHeading(Attributes attributes, Map<String, String> adjusted) {
    // rewrite the prefix on a heading if it's numbered
    if ("true".equals(attributes.getValue("numbered"))) {
      Prefix p = this.transcluded ?
          this.toc.getFragmentNumbering().getTranscludedPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex) :
          this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position, this.currentFragment, this.currentIndex);
      if (p != null) {
        adjusted.put("prefix", p.value);
      }
    }
    // rewrite the heading level based on the publication configuration
    if (this.pubConfig.getHeadingLevelAdjust() == LevelAdjust.CONTENT) {
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        Prefix p = this.toc.getFragmentNumbering().getPrefix(this.uriid, this.position);
        if (p != null) {
          // Calculate the new level for the heading taking into account the prefix of the heading
          int newlevel = this.currentHeadingIndex + transcludeLevel + p.level - 1;
          adjusted.put("level", String.valueOf(newlevel > 0 ? newlevel : 1));
        }
      }
    } else if (!this.currentXRefLevels.isEmpty()) {
      // Calculate the new level for the heading NOT taking into account the prefix of the heading
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        // Example: level 2 inside a level-1 transclusion becomes 3.
        adjusted.put("level", String.valueOf(this.currentHeadingIndex + transcludeLevel));
      }
    }
    if (this.expandToc && this.toc != null) {
      // set a heading id derived from the document, fragment and index
      adjusted.put("id", this.uriid + "-1-" + this.currentFragment + "-" + this.currentIndex);
    }
    this.currentIndex++;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Media fragments with PSML content have their own processing
    // so if it's a media-fragment, don't do any other processing and decrement the counter if it's a media fragment
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment--;
    }

    if (this.inMediaFragment == 0 && "diff".equals(localName)) {
      this.inDiff = false;
    }

    if (this.toc != null && this.inMediaFragment == 0 && (this.inDiff && this.diff || !this.inDiff && !this.diff)) {
      // Only closing a fragment outside all xrefs ends the current fragment, matching how it was
      // opened.
      if (PSMLContentUtils.isFragmentElement(localName) && this.currentXRefLevels.isEmpty()) {
        this.currentFragment = null;
      }
      if ("blockxref".equals(localName) || "xref".equals(localName)) {
        // Runs under the same conditions as the push in startElement, keeping the stack balanced.
        this.currentXRefLevels.pop();
      }
    }

    try {
      // place a substitution for the new body contents of the element
      if (this.currentContent != null) {
        this.output.writeXML(this.currentContent);
        this.currentContent = null;
      }
      this.output.closeElement();
    } catch (IOException ex) {
      error(ex);
    }
  }

  private void error(IOException ex) throws SAXException {
    // IO failures are raised as SAX exceptions so that parsing stops.
    throw new SAXException("Failed to write XML to output: " + ex.getMessage());
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      this.output.flush();
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // Text is suppressed while a replacement body is pending for the enclosing element.
      if (this.currentContent == null)
        this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      error(ex);
    }
  }

}
