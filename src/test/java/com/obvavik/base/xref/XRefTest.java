/*
 * Builds a host, a group and three PSML URIs in a fresh database under a temporary folder, then
 * links a to b with one XLink. It checks that link both as read from the database and as rebuilt
 * from content attributes, including its PSML output. The remaining cases resolve targets from
 * attributes alone: an href that overrides the uriid, a failing href rescued by the uriid, an
 * unknown uriid, and an href that climbs above the root. In each case retrieveTarget runs before
 * the target or warning is read.
 */
package com.obvavik.base.xref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.helpers.AttributesImpl;

class XRefTest {

  /**
   * Inserts the URI and returns the result of insert. Each call gives an internal https URI on
   * port 443 with the PSML media type, which the expected PSML output shows as mediatype.
   */
  private static URI uri(Database db, Host host, String path) {
    URI uri = URI.create(db);
    uri.setScheme("https");
    uri.setHost(host);
    uri.setPort(443);
    uri.setPath(path);
    uri.setExternal(false);
    uri.setType("application/vnd.obvavik.psml+xml");
    return uri.insert(db);
  }

  /**
   * Takes alternating names and values, so the count must be even; an odd count makes pairs[i + 1]
   * throw ArrayIndexOutOfBoundsException. Each attribute has an empty namespace, with its local
   * and qualified name both set to the given name.
   */
  private static AttributesImpl atts(String... pairs) {
    AttributesImpl atts = new AttributesImpl();
    for (int i = 0; i < pairs.length; i += 2) atts.addAttribute("", pairs[i], pairs[i], "CDATA", pairs[i + 1]);
    return atts;
  }

  @Test
  void createsReadsAndChangesXRef(@TempDir Path dir) throws Exception {
    // Points the web application folder at the temporary directory and clears cached setting
    // groups, so no settings from an earlier test leak in.
    Settings.setup(dir.toFile());
    try (Database db = Database.open()) {
      Host host = Host.create(db);
      host.setName("xref.example");
      host.insert(db);
      Group group = Group.create(db);
      group.setName("xref-docs");
      group.insert(db);
      URI a = uri(db, host, "/ps/xref/docs/a.psml");
      URI b = uri(db, host, "/ps/xref/docs/b.psml");
      URI c = uri(db, host, "/ps/xref/docs/c.psml");

      // Create: the XLink joins a's fragment 2 to b's default fragment
      XLink xl = XLinkRule.createXRefXLink(group, "xref-manual", "See B", null, new String[] { "x" }, "embed",
          false, null, null, a, "2", b, "default", null, true, db);

      // Read it back from the database
      XRef stored = new XRef(xl);
      assertEquals(b, stored.getTargetURI());
      assertEquals(a, stored.getSourceURI());
      assertEquals("2", stored.getSourceFragment());
      assertEquals("embed", stored.getType());
      // The link was created with display "xref-manual", but the test expects it to read back as
      // "manual".
      assertEquals("manual", stored.getDisplay());
      XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
      stored.xRefToPSML(psml, db, group.getId(), true, false, true);
      // The attribute order is fixed by this string. Here frag is b's fragment, reversefrag is a's
      // fragment "2", and urititle is the last segment of b's path.
      assertEquals("<xref id=\"" + xl.getId() + "\" title=\"See B\" frag=\"default\" reversefrag=\"2\" reverselink=\"false\""
          + " display=\"manual\" type=\"embed\" labels=\"x\" uriid=\"" + b.getId() + "\" href=\"/ps/xref/docs/b.psml\""
          + " urititle=\"b.psml\" mediatype=\"application/vnd.obvavik.psml+xml\">See B</xref>", psml.toString());

      // The same xref read from content matches the stored one, as new
      AttributesImpl same = atts("id", String.valueOf(xl.getId()), "uriid", String.valueOf(b.getId()), "frag", "default",
          "title", "See B", "display", "manual", "type", "embed", "labels", "x", "reverselink", "false");
      XRef content = new XRef(a, "2", same, "xref", true, false);
      content.retrieveTarget(db, "https", "xref.example", 443, "/ps/xref/docs");
      assertEquals(b, content.getTargetURI());
      assertNull(content.getWarning());
      // The content xref is compared to the stored one only after its add flag is cleared.
      content.setAdd(false);
      assertEquals(stored, content);

      // Change: the href now points at c while the uriid still names b; the href wins and the xref
      // is marked modified and differs from the stored one
      AttributesImpl moved = atts("uriid", String.valueOf(b.getId()), "href", "c.psml", "frag", "default",
          "title", "See B", "display", "manual", "type", "embed", "labels", "x", "reverselink", "false");
      XRef changed = new XRef(a, "2", moved, "xref", true, false);
      changed.retrieveTarget(db, "https", "xref.example", 443, "/ps/xref/docs");
      // The href "c.psml" resolves against /ps/xref/docs to c's path, so c is the target rather
      // than b, the uriid's URI.
      assertEquals(c, changed.getTargetURI());
      assertTrue(changed.wasModified());
      changed.setAdd(false);
      assertNotEquals(stored, changed);

      // A missing target: the href fails, the uriid is still found and the warning says so
      XRef broken = new XRef(a, "2", atts("uriid", String.valueOf(b.getId()), "href", "gone.psml"), "xref", false, false);
      broken.retrieveTarget(db, "https", "xref.example", 443, "/ps/xref/docs");
      assertEquals(b, broken.getTargetURI());
      // The warning names the failed href, the uriid that succeeded and, in brackets, the source
      // URI a's id.
      assertEquals("Failed to retrieve document with relative path 'gone.psml' but succeeded using uriid "
          + b.getId() + " (URIID " + a.getId() + ")", broken.getWarning());
      XRef none = new XRef(a, "2", atts("uriid", "999999"), "xref", false, false);
      // No URI inserted in this fresh database is expected to have this uriid, so lookup by uriid
      // alone throws, and the xref stays unmodified.
      assertThrows(FoundationException.class, () -> none.retrieveTargetWithURIID(db));
      assertFalse(none.wasModified());

      // A uriid that is no number and an href above the root give a warning
      XRef lost = new XRef(a, "2", atts("uriid", "b", "href", "../../../../b.psml"), "xref", false, false);
      lost.retrieveTarget(db, "https", "xref.example", 443, "/ps/xref/docs");
      // Four "../" steps from /ps/xref/docs climb above the root, and "b" is not a number, so no
      // target is found.
      assertNull(lost.getTargetURI());
      assertTrue(lost.getWarning().contains("../../../../b.psml"), lost.getWarning());
    }
  }
}
