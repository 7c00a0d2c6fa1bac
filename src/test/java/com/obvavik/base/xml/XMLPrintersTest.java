/*
 * Checks the XML that several printers write for database records, and the JSON the universal
 * printer writes for comments. Each test opens a database, builds records with setters and inserts
 * some of them so they get ids. It then compares the printed text with expected strings built from
 * those ids. The print helper gives each printer its own writer and returns all it wrote, so every
 * check covers a whole document. Folder printing reads media types from the web application's
 * settings, so those are set up before it runs.
 */
package com.obvavik.base.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Labels;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

class XMLPrintersTest {

  /**
   * Takes the printer's constructor as a function, so one helper serves every printer type. The
   * whole list goes to a single serialise call, which is why the expected strings have one wrapper
   * element (clients, subgroups, xlinks) around all the items.
   */
  private static <T> String print(Function<PrintWriter, XMLPrinter<T>> printer, List<T> items) throws Exception {
    StringWriter out = new StringWriter();
    printer.apply(new PrintWriter(out)).serialise(items);
    return out.toString();
  }

  @Test
  void printsClientsTokensSubgroupsAndXLinksAsXML() throws Exception {
    Database db = Database.open();
    Member jane = Member.create(db);
    jane.setFirstName("Jane");
    jane.setSurname("Doe");
    jane.setUsername("jane");
    jane.setEmail("jane@example.org");
    // The id is known only after insert, so the expected member element is built from it here and
    // reused in the client, token and xlink expectations.
    long id = jane.insert(db).getId();
    String member = "<member id=\"" + id + "\" firstname=\"Jane\" surname=\"Doe\" username=\"jane\"><fullname>Jane Doe</fullname></member>";

    // Only app gets a member, so tool's expected element is self-closing, and its identifier shows
    // the < and > escaped as &lt; and &gt; inside the attribute.
    Client app = Client.create(db), tool = Client.create(db);
    app.setIdentifier("app1");
    app.setMember(jane);
    tool.setIdentifier("tool<2>");
    assertEquals("<clients><client identifier=\"app1\" confidential=\"false\" requires-consent=\"false\">" + member + "</client>"
        + "<client identifier=\"tool&lt;2&gt;\" confidential=\"false\" requires-consent=\"false\"/></clients>",
        print(ClientXMLPrinter::new, List.of(app, tool)));

    PersistentToken token = PersistentToken.create(db);
    token.setActualToken("secret");
    token.setMember(jane);
    assertEquals("<persistent-tokens><persistent-token token=\"secret\" expired=\"false\">" + member + "</persistent-token></persistent-tokens>",
        print(PersistentTokenXMLPrinter::new, List.of(token)));

    Group team = Group.create(db);
    team.setName("acme-team");
    team.setFlags("pm");
    // sub sets listed and role flags while inherit sets only the member group. The expected output
    // therefore reads "inherit" for inherit's listed, role and notification, and role flag "c"
    // prints as "contributor". The group's flags "pm" print as access="public" common="true".
    GroupForGroup sub = GroupForGroup.create(db), inherit = GroupForGroup.create(db);
    sub.setMemberGroup(team);
    sub.setListed(true);
    sub.setRoleFlags("c");
    inherit.setMemberGroup(team);
    sub.insert(db);
    inherit.insert(db);
    String group = "<group id=\"" + team.getId() + "\" name=\"acme-team\" access=\"public\" common=\"true\"/>";
    assertEquals("<subgroups><subgroup id=\"" + sub.getId() + "\" listed=\"true\" role=\"contributor\" notification=\"inherit\">" + group
        + "</subgroup><subgroup id=\"" + inherit.getId() + "\" listed=\"inherit\" role=\"inherit\" notification=\"inherit\">" + group
        + "</subgroup></subgroups>", print(GroupForGroupXMLPrinter::new, List.of(sub, inherit)));

    XLink comment = XLink.create(db);
    comment.setContentTitle("Typo & fix");
    comment.setMember(jane);
    // The labels are given with a space after the comma. They come out once as one "label=" line
    // each inside properties and once as "urgent,docs" with no space. The & in the title is
    // escaped as &amp;.
    comment.setLabels("urgent, docs");
    comment.insert(db);
    assertEquals("<xlinks><xlink><id>" + comment.getId() + "</id><contenttitle>Typo &amp; fix</contenttitle>"
        + "<properties>label=urgent\nlabel=docs</properties><labels>urgent,docs</labels><member>" + id + "</member></xlink></xlinks>", print(XLinkXMLPrinter::new, List.of(comment)));
  }

  @Test
  void commentsPrintTheirLabels() throws Exception {
    Database db = Database.open();
    XLink labelled = XLink.create(db), plain = XLink.create(db);
    Labels.setLabels(labelled, new String[] {"urgent", "docs"});
    for (XLink x : List.of(labelled, plain)) x.setAccepted(true);
    labelled.insert(db);
    plain.insert(db);
    String xml = print(CommentXMLPrinter::new, List.of(labelled, plain));
    assertTrue(xml.contains("<labels>urgent,docs</labels>"), xml);
    // Splitting on the tag yields one more piece than there are matches, so a count of 1 shows the
    // unlabelled comment prints no labels element at all, not an empty one.
    assertEquals(1, xml.split("<labels>").length - 1, xml);
    StringWriter json = new StringWriter();
    UniversalPrinter out = UniversalPrinter.newWriter(json, OutputType.JSON);
    out.writeComment(labelled);
    out.writeComment(plain);
    out.close();
    assertTrue(json.toString().contains("\"labels\":[\"urgent\",\"docs\"]"), json.toString());
    // The same split count for the JSON key: only the labelled comment writes a labels array.
    assertEquals(1, json.toString().split("\"labels\"").length - 1, json.toString());
  }

  @Test
  void printsDiscussionsAsXML() throws Exception {
    Database db = Database.open();
    Member ann = Member.create(db);
    ann.setUsername("ann");
    ann.insert(db);
    // The draft gets status Documentation-Draft. The expected replycount of 1 and lastcommentid of
    // reply show that it is left out of the count.
    XLink root = XLink.create(db), reply = XLink.create(db), draft = XLink.create(db);
    root.setContentTitle("Broken link");
    for (XLink x : List.of(root, reply, draft)) x.setAccepted(true);
    root.insert(db);
    reply.setStatus("Open");
    reply.setPriority("High");
    reply.setAssignedTo(ann);
    reply.insert(db);
    draft.setStatus("Documentation-Draft");
    draft.insert(db);
    root.addReplies(reply);
    root.addReplies(draft);
    Discussion thread = new Discussion(root);
    String discussion = print(DiscussionXMLPrinter::new, List.of(thread));
    assertTrue(discussion.startsWith("<discussions><discussion id=\"" + root.getId() + "\" title=\"Broken link\" replycount=\"1\" lastcommentid=\"" + reply.getId() + "\">"), discussion);
    // Three comment elements, the root and both replies with the draft among them, although
    // replycount leaves the draft out.
    assertEquals(3, discussion.split("<comment ").length - 1, discussion);
    // as a task: the status, priority and assignee of the latest reply, the draft left aside
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    DiscussionXMLPrinter.toXML(thread, "task", xml, db, List.of(), false, false, false, null);
    String task = xml.toString();
    assertTrue(task.startsWith("<task id=\"" + root.getId() + "\" title=\"Broken link\" replycount=\"1\" lastcommentid=\"" + reply.getId() + "\" status=\"Open\" priority=\"High\">"), task);
    assertTrue(task.contains("<assignedto id=\"" + ann.getId() + "\""), task);
  }

  @Test
  void printsAFolderAsXML(@TempDir Path dir) throws Exception {
    Settings.setup(new File("src/main/webapp")); // the web app's media types (mime.properties)
    Files.writeString(dir.resolve("a.txt"), "hello");
    Files.createDirectory(dir.resolve("sub"));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // Paths are relative to the folder passed as the third argument, here the temp folder's
    // parent, so the temp folder itself prints as "/" plus its name.
    FileXMLPrinter.toXML(dir.toFile(), xml, dir.getParent().toFile(), 1, false, null);
    String out = xml.toString();
    String name = dir.getFileName().toString();
    assertTrue(out.startsWith("<file name=\"" + name + "\" path=\"/" + name + "\" type=\"folder\">"), out);
    // The length of 5 is the byte count of "hello", and text/plain is the media type the settings
    // give for .txt.
    assertTrue(out.contains("<file name=\"a.txt\" path=\"/" + name + "/a.txt\" type=\"file\" media-type=\"text/plain\" length=\"5\"")
        && out.contains("name=\"sub\" path=\"/" + name + "/sub\" type=\"folder\""), out);
  }
}
