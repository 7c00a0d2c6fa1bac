/*
 * Re-serializes parsed content into an XML string writer as a SAX handler, rewriting selected
 * attributes on the way through. It tracks the outermost fragment id and a running index of
 * headings and paras inside it, and uses them to look up numbering prefixes in the NumberedTOC's
 * FragmentNumbering. A stack of level offsets, pushed at each blockxref start and popped at its
 * end, shifts heading levels and para indents of transcluded content. Template xrefs get
 * placeholders in their title substituted, and that text replaces their body. Once parsing ends,
 * getAdjustedContent returns the output.
 */
package com.obvavik.base.publication;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;

import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class performs adjustments to publication content.
 */
public class ContentAdjustor extends DefaultHandler {

private final NumberedTOC _toc;
private final PublicationConfig _pubconf;
private final long _uriid;
private final String _publicationid;
private final int _position;

private final XMLStringWriter _output;

/**
 * Id of the fragment being numbered; null outside a fragment.
 */
private String currentFragment = null;
/**
 * One-based position of the next heading or para within the current fragment.
 */
private int currentIndex = 1;
/**
 * Level of the last heading with a numeric level; starts at 1 and drives para indents measured
 * relative to headings.
 */
private int currentHeadingIndex = 1;

/**
 * Substituted xref title, pending output as element text; while non-null, incoming character data
 * is dropped.
 */
private String currentXRefContent = null;
/**
 * Cumulative level offsets, one entry per open blockxref; empty means the content is not inside
 * any block xref.
 */
private Stack<Integer> currentXRefLevels = new Stack<Integer>();

/**
 * The publication id and position are written back onto the document element as attributes.
 */
public ContentAdjustor(NumberedTOC toc, PublicationConfig pubconf, long uriid, String publicationid, int position) {
  this._publicationid = publicationid;
  this._position = position;
  this._pubconf = pubconf;
  this._toc = toc;
  this._uriid = uriid;
  this._output = new XMLStringWriter(XML.NamespaceAware.Yes);
}

@Override
public void startPrefixMapping(String prefix, String uri) {
  // Registering the mapping lets the writer emit namespace declarations for prefixed elements and
  // attributes.
  this._output.setPrefixMapping(uri, prefix);
}

@Override
public void startElement(String uri, String localName, String qName, Attributes attributes)  throws SAXException {
  // Attributes to replace or add, keyed by local name.
  Map<String, String> adjusted = new HashMap<String, String>();
  // Only a fragment outside every blockxref sets the current fragment, so content inside
  // transclusions keeps numbering against the enclosing fragment.
  if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragment == null && this.currentXRefLevels.isEmpty()) {
    this.currentFragment = attributes.getValue("id");
    this.currentIndex = 1;
  }
  if ("document".equals(localName)) {
    adjusted.put("level", "processed");
  
  } else if ("heading".equals(localName)) {
    
    // Add prefix to heading
    if ("true".equals(attributes.getValue("numbered"))) {
      // Looks up the prefix by this element's index in the current fragment.
      FragmentNumbering.Prefix p = this._toc.getFragmentNumbering().getTranscludedPrefix(this._uriid, this._position, this.currentFragment, this.currentIndex);
      if (p != null) {
        adjusted.put("prefix", p.value);
      }
    }
    
    if (this._pubconf.getHeadingLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        FragmentNumbering.Prefix p = this._toc.getFragmentNumbering().getPrefix(this._uriid, this._position);
        if (p != null) {
          // For example, heading level 2 inside a transclusion with offset 1 and a prefix at level
          // 3 gives 2+1+3-1=5; a result of 0 or less is clamped to 1.
          int newlevel = this.currentHeadingIndex + transcludeLevel + p.level - 1;
          adjusted.put("level", String.valueOf(newlevel > 0? newlevel : 1));
        }
      }
     
    } else if (!this.currentXRefLevels.isEmpty()){
      String level = attributes.getValue("level");
      if (level != null && level.matches("\\d+")) {
        this.currentHeadingIndex = Integer.parseInt(level);
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        adjusted.put("level", String.valueOf(this.currentHeadingIndex + transcludeLevel));
      }
    }
    // Every heading and para advances the index, numbered or not, so in a fragment holding a
    // heading and then a para they get indexes 1 and 2.
    this.currentIndex++;
    
  } else if ("para".equals(localName)) {
    
    // Add prefix to paragraph
    if ("true".equals(attributes.getValue("numbered"))) {
      FragmentNumbering.Prefix p = this._toc.getFragmentNumbering().getTranscludedPrefix(this._uriid, this._position, this.currentFragment, this.currentIndex);
      if (p != null) {
        adjusted.put("prefix", p.value);
      }
    }
    
    String level = attributes.getValue("indent");
    if (level != null && level.matches("\\d+")) {
      if (this._pubconf.getParaLevelAdjust() == PublicationConfig.LevelAdjust.CONTENT) {
        FragmentNumbering.Prefix p = this._toc.getFragmentNumbering().getPrefix(this._uriid, this._position);
        if (p != null) {
          int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
          if (this._pubconf.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
            int newlevel = Integer.parseInt(level) + transcludeLevel + p.level - 1;
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          } else {
            // The fragment-level lookup is only reached when the last heading parsed had level 0,
            // since the index starts at 1. The para's own indent is not part of this sum.
            Integer adj = this.currentHeadingIndex > 0 ? 
                Integer.valueOf(this.currentHeadingIndex) : 
                this._toc.getPublicationTree().tree(this._uriid).fragmentlevels().get(this.currentFragment);
            int newlevel = transcludeLevel + p.level - 1 + (adj == null? 0 : adj);
            adjusted.put("indent", String.valueOf(newlevel > 0 ? newlevel : 1));
          }
        }
      
      } else if (!this.currentXRefLevels.isEmpty() && this._pubconf.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.DOCUMENT) {
        int transcludeLevel = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
        adjusted.put("indent", String.valueOf(Integer.parseInt(level) + transcludeLevel));
      }
    }
    
    this.currentIndex++;
    
  } else if ("xref".equals(localName) && "template".equals(attributes.getValue("display"))) {
    
    // Fix the content inside xref templates (i.e. change the title attribute)
    String title = attributes.getValue("title");
    // Matches a title containing any of the {prefix}, {heading} or {parentnumber} placeholders.
    if (title != null && title.matches(".*?((\\{prefix})|(\\{heading})|(\\{parentnumber})).*?")) {
      String targetfrag = attributes.getValue("frag");
      String targeturi  = attributes.getValue("uriid");
      if (targeturi != null) {
        
        // A non-numeric uriid attribute makes parseLong throw NumberFormatException, which aborts
        // the parse.
        long targeturiid = Long.parseLong(targeturi);
        
        FragmentNumbering.Prefix prefix  = this._toc.getFragmentNumbering().getPrefix(targeturiid, 1, targetfrag, 1);
        String newPrefix = prefix == null? null : prefix.value;
  
        DocumentTree tree = this._toc.getPublicationTree().tree(targeturiid);
        String newHeading = tree == null ? null : tree.fragmentheadings().get(targetfrag);
        
        String newParentNumber = prefix == null ? null : prefix.parentNumber;
        
        // quoteReplacement keeps $ and \ in values literal. A missing prefix or heading becomes
        // "?", and a missing parent number becomes empty.
        this.currentXRefContent  = title.replaceAll("\\{prefix}"      , Matcher.quoteReplacement(newPrefix       == null ? "?" : newPrefix));
        this.currentXRefContent  = this.currentXRefContent.replaceAll("\\{heading}"     , Matcher.quoteReplacement(newHeading      == null ? "?" : newHeading));
        this.currentXRefContent  = this.currentXRefContent.replaceAll("\\{parentnumber}", Matcher.quoteReplacement(newParentNumber == null ? ""  : newParentNumber));
        adjusted.put("title", this.currentXRefContent);
      }
    }
    
  } else if ("blockxref".equals(localName)) {
    
    // Track the level offset added by transclusions (0 for other block xrefs)
    if ("transclude".equals(attributes.getValue("type"))) {
      String level = attributes.getValue("level");
      int current = this.currentXRefLevels.isEmpty() ? 0 : this.currentXRefLevels.peek();
      if (Strings.isDigits(level)) {
        // Offsets accumulate, so a transclusion at level 2 inside one at offset 1 pushes 3.
        this.currentXRefLevels.push(current + Integer.parseInt(level));
      } else {
        this.currentXRefLevels.push(current);
      }
      
    } else {
      // Other block xrefs push 0 so every blockxref end has an entry to pop, and a transclusion
      // nested inside restarts from offset 0.
      this.currentXRefLevels.push(0);
    }
    
  }

  // Output element to result
  this._output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
  
  // Output attributes, replacing where adjustment has been made
  for (int i = 0; i < attributes.getLength(); i++) {
    String u = Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i);
    String name  = attributes.getLocalName(i);
    // An adjusted value replaces the input value in place, matched by local name.
    String value = adjusted.containsKey(name) ? adjusted.get(name) : attributes.getValue(i);
    this._output.attribute(u, name, value);
  }
  
  // Add missing adjusted attributes
  for (String name : adjusted.keySet()) {
    // Adds adjustments the input did not carry, such as a new prefix or the level on document.
    if (attributes.getValue(name) == null) {
      this._output.attribute(name, adjusted.get(name));
    }
  }
  
  // Add receipt
  if ("document".equals(localName)) {
    this._output.attribute("publicationid", this._publicationid);
    this._output.attribute("position", this._position);
  }
}

@Override
public void endElement(String uri, String localName, String qName) throws SAXException {
  // Mirrors the start condition, so fragments inside a blockxref leave the current fragment set.
  if (PSMLContentUtils.isFragmentElement(localName) && this.currentXRefLevels.isEmpty()) {
    this.currentFragment = null;
  }
  if ("blockxref".equals(localName)) {
    this.currentXRefLevels.pop();
  }
  if (this.currentXRefContent != null) {
    // The pending title is written as text just before the next element close, standing in for the
    // suppressed character data.
    this._output.writeText(this.currentXRefContent);
    this.currentXRefContent = null; // Finish reading
  }
  this._output.closeElement();  
}

@Override
public void characters(char[] ch, int start, int length) throws SAXException {
  if (this.currentXRefContent == null) {
    this._output.writeText(ch, start, length);
  }
}

/**
 * Returns the generated document content.
 * 
 * @return  The generated document content.
 */
public String getAdjustedContent() {
  return this._output.toString();
}

}
