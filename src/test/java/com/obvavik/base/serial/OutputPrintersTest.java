package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputPrinter.FieldOption;

import com.obvavik.db.model.Group;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

class OutputPrintersTest {

  /** Two documents in a collection, with fields for every option. */
  private static final UniversallyPrintable DOCUMENTS = out -> {
    out.startCollection("documents");
    for (int i = 1; i <= 2; i++) {
      out.startObject("document");
      out.field("id", i);
      out.field("title", "Doc \"" + i + "\" & co");
      out.field("modified", "2026-12-0" + i + "T10:15:30+01:00");
      out.field("labels", new String[] {"a", "b" + i}, FieldOption.XML_ELEMENT);
      out.field("note", "csv only", FieldOption.CSV_ONLY);
      out.field("type", "doc", FieldOption.JSON_ONLY);
      out.startCollection("authors", CollectionOption.JSON_ONLY);
      out.startObject("author");
      out.field("name", "jane" + i);
      out.endObject();
      out.endCollection();
      out.endObject();
    }
    out.endCollection();
  };

  @Test
  void printsTheSameObjectsAsJsonXmlAndCsv() {
    // held once, then printed again in each format
    UniversalHolder.Builder builder = new UniversalHolder.Builder();
    DOCUMENTS.print(builder);
    UniversalHolder held = builder.build();

    JSONOutputPrinter json = new JSONOutputPrinter();
    held.print(json);
    assertEquals("[{\"id\":1,\"title\":\"Doc \\\"1\\\" & co\",\"modified\":\"2026-12-01T10:15:30+01:00\","
        + "\"labels\":[\"a\",\"b1\"],\"type\":\"doc\",\"authors\":[{\"name\":\"jane1\"}]},"
        + "{\"id\":2,\"title\":\"Doc \\\"2\\\" & co\",\"modified\":\"2026-12-02T10:15:30+01:00\","
        + "\"labels\":[\"a\",\"b2\"],\"type\":\"doc\",\"authors\":[{\"name\":\"jane2\"}]}]", json.toString());

    XMLOutputPrinter xml = new XMLOutputPrinter();
    held.print(xml);
    assertEquals("<documents>"
        + "<document id=\"1\" title=\"Doc &quot;1&quot; &amp; co\" modified=\"2026-12-01T10:15:30+01:00\">"
        + "<labels>a,b1</labels><author name=\"jane1\"/></document>"
        + "<document id=\"2\" title=\"Doc &quot;2&quot; &amp; co\" modified=\"2026-12-02T10:15:30+01:00\">"
        + "<labels>a,b2</labels><author name=\"jane2\"/></document>"
        + "</documents>", xml.toString());

    CSVOutputPrinter csv = new CSVOutputPrinter();
    csv.setColumns("document", List.of("id", "title", "modified", "labels", "note", "authors.author.name"));
    csv.setHeaders(List.of("ID", "Title", "Modified", "Labels", "Note", "Author"));
    csv.setDateTimeFields(List.of("modified"));
    held.print(csv);
    assertEquals("\uFEFF'ID,Title,Modified,Labels,Note,Author\r\n"
        + "1,\"Doc \"\"1\"\" & co\",2026-12-01 10:15:30,\"a,b1\",csv only,jane1\r\n"
        + "2,\"Doc \"\"2\"\" & co\",2026-12-02 10:15:30,\"a,b2\",csv only,jane2\r\n", csv.toString());

    // a CSV printer is configured once only
    assertThrows(IllegalStateException.class, () -> csv.setColumns("x", List.of("id")));
  }

  @Test
  void printsGroupsThroughTheUniversalPrinter() {
    List<Group> groups = List.of(new Group(), new Group());
    groups.get(0).setName("acme-team");
    groups.get(0).setFlags("p");
    groups.get(1).setName("acme-docs");
    for (Group g : groups) g.insert(null);
    StringBuilder out = new StringBuilder();
    for (OutputType type : OutputType.values()) {
      StringWriter w = new StringWriter();
      UniversalPrinter printer = UniversalPrinter.newWriter(w, type);
      printer.setCSVOutput("group", List.of("name", "access"));
      printer.startCollection("groups");
      for (Group g : groups) printer.writeGroup(g);
      printer.endCollection();
      printer.flush();
      out.append(w).append('|');
    }
    assertEquals("<groups><group id=\"" + groups.get(0).getId() + "\" name=\"acme-team\" description=\"\" owner=\"\" access=\"public\" common=\"false\"/>"
        + "<group id=\"" + groups.get(1).getId() + "\" name=\"acme-docs\" description=\"\" owner=\"\" access=\"member\" common=\"false\"/></groups>|"
        + "[{\"id\":" + groups.get(0).getId() + ",\"name\":\"acme-team\",\"type\":\"group\",\"description\":null,\"owner\":null,\"access\":\"public\",\"common\":false},"
        + "{\"id\":" + groups.get(1).getId() + ",\"name\":\"acme-docs\",\"type\":\"group\",\"description\":null,\"owner\":null,\"access\":\"member\",\"common\":false}]|"
        + "\uFEFFacme-team,public\r\nacme-docs,member\r\n|", out.toString());
  }
}
