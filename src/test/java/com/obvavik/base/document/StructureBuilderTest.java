package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.util.XMLHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StructureBuilderTest {

  @Test
  void outlinesPSMLStructure() throws Exception {
    String psml = "<document type=\"manual\" edit=\"true\"><section id=\"s1\"><title>Intro <b>x</b></title>"
        + "<fragment id=\"1\"><para>p</para></fragment><fragment id=\"2\" deleted=\"true\"/>"
        + "<compare><fragment id=\"3\"/></compare><xref-fragment id=\"4\"/><fragment><para/></fragment></section><toc/></document>";
    StructureBuilder builder = new StructureBuilder();
    XMLHelpers.parse(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)), builder);
    assertEquals("<document edit=\"true\"><section id=\"s1\"><title>Intro </title><fragment-ref id=\"1\"/>"
        + "<fragment-ref id=\"4\"/></section><toc/></document>", builder.getStructureXML());
  }
}
