package com.obvavik.base.diffx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;

class ObvaVikDiffToolTest {

  @Test
  void comparesTwoPSMLFragments() throws Exception {
    ObvaVikDiffTool tool = new ObvaVikDiffTool(4000000);
    tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    StringWriter out = new StringWriter();
    tool.diff(new StringReader("<fragment id=\"1\"><para>red big car</para><para>new</para></fragment>"),
        new StringReader("<fragment id=\"1\"><para>red small car</para></fragment>"), out);
    assertEquals("<fragment id=\"1\"><para>red <dfx:del>small </dfx:del><dfx:ins>big </dfx:ins>car</para>"
        + "<para dfx:insert=\"true\"><dfx:ins>new</dfx:ins></para></fragment>", out.toString());

    // Not XML, and more events than allowed
    assertThrows(DiffXException.class, () -> tool.diff(new StringReader("<a>"), new StringReader("<a/>"), new StringWriter()));
    assertThrows(DiffXException.class, () -> new ObvaVikDiffTool(3).diff(new StringReader("<a>x y</a>"),
        new StringReader("<a>x</a>"), new StringWriter()));
  }
}
