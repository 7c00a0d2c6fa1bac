package com.obvavik.base.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class XMLPrintersTest {

  @Test
  void printsClientsTokensSubgroupsAndXLinksAsXML() throws Exception {
    Database db = Database.open();
    Member jane = Member.create(db);
    jane.setFirstName("Jane");
    jane.setSurname("Doe");
    jane.setUsername("jane");
    jane.setEmail("jane@example.org");
    jane.insert(db);
    long id = jane.getId();

    Client app = Client.create(db);
    app.setIdentifier("app1");
    app.setName("Reader");
    app.setMember(jane);
    Client tool = Client.create(db);
    tool.setIdentifier("tool<2>");
    StringWriter out = new StringWriter();
    new ClientXMLPrinter(new PrintWriter(out)).serialise(List.of(app, tool));
    assertEquals("<clients>"
        + "<client identifier=\"app1\" name=\"Reader\" confidential=\"false\" requires-consent=\"false\">"
        + "<member id=\"" + id + "\" firstname=\"Jane\" surname=\"Doe\" username=\"jane\"><fullname>Jane Doe</fullname></member></client>"
        + "<client identifier=\"tool&lt;2&gt;\" confidential=\"false\" requires-consent=\"false\"/>"
        + "</clients>", out.toString());

    PersistentToken token = PersistentToken.create(db);
    token.setActualToken("secret");
    token.setScope("openid");
    token.setMember(jane);
    out = new StringWriter();
    new PersistentTokenXMLPrinter(new PrintWriter(out)).serialise(token);
    assertEquals("<persistent-token token=\"secret\" scope=\"openid\" expired=\"false\">"
        + "<member id=\"" + id + "\" firstname=\"Jane\" surname=\"Doe\" username=\"jane\"><fullname>Jane Doe</fullname></member>"
        + "</persistent-token>", out.toString());

    Group team = Group.create(db);
    team.setName("acme-team");
    team.setFlags("pm");
    team.insert(db);
    GroupForGroup sub = GroupForGroup.create(db);
    sub.setMemberGroup(team);
    sub.setListed(true);
    sub.setRoleFlags("c");
    sub.insert(db);
    GroupForGroup inherit = GroupForGroup.create(db);
    inherit.setMemberGroup(team);
    inherit.insert(db);
    out = new StringWriter();
    new GroupForGroupXMLPrinter(new PrintWriter(out)).serialise(List.of(sub, inherit));
    String group = "<group id=\"" + team.getId() + "\" name=\"acme-team\" access=\"public\" common=\"true\"/>";
    assertEquals("<subgroups>"
        + "<subgroup id=\"" + sub.getId() + "\" listed=\"true\" role=\"contributor\" notification=\"inherit\">" + group + "</subgroup>"
        + "<subgroup id=\"" + inherit.getId() + "\" listed=\"inherit\" role=\"inherit\" notification=\"inherit\">" + group + "</subgroup>"
        + "</subgroups>", out.toString());

    XLink comment = XLink.create(db);
    comment.setContentTitle("Typo & fix");
    comment.setDate(new Date(0));
    comment.setMember(jane);
    comment.setLabels("urgent, docs");
    comment.insert(db);
    out = new StringWriter();
    new XLinkXMLPrinter(new PrintWriter(out)).serialise(comment);
    assertEquals("<xlink><id>" + comment.getId() + "</id><contenttitle>Typo &amp; fix</contenttitle>"
        + "<date>" + ISO8601.format(0, ISO8601.DATETIME) + "</date>"
        + "<labels>urgent,docs</labels><member>" + id + "</member></xlink>", out.toString());
  }
}
