package com.obvavik.base.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XMLWriter;
import org.springframework.mock.web.MockHttpServletRequest;

class GeneratorTest {

  @Requires(parameters = {"groupid", "date"})
  static final class DayGenerator implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
      if ("boom".equals(req.getParameter(StandardParameters.date))) throw new IllegalStateException("boom");
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("day");
      xml.attribute("date", req.getParameter(StandardParameters.date));
      xml.attribute("group", req.getParameter("groupid", -1L));
      xml.attribute("by-hour", Boolean.toString(req.getParameter("by-hour", true)));
      xml.closeElement();
      xml.flush();
    }
  }

  @Requires(parameters = "date", group = true)
  static final class GroupGenerator implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  private static String run(Generator generator, GeneratorResponse[] res, String... params) throws IOException {
    MockHttpServletRequest http = new MockHttpServletRequest();
    for (int i = 0; i < params.length; i += 2) http.addParameter(params[i], params[i + 1]);
    StringWriter out = new StringWriter();
    res[0] = new GeneratorResponse(out);
    Generator.run(generator, new GeneratorRequest(http), res[0]);
    return out.toString();
  }

  @Test
  void runsGeneratorWithItsParameters() throws IOException {
    GeneratorResponse[] res = new GeneratorResponse[1];
    String xml = run(new DayGenerator(), res, "groupid", "12", "date", "2026-12-24", "by-hour", "no");
    assertEquals("<day date=\"2026-12-24\" group=\"12\" by-hour=\"true\"/>", xml);
    assertEquals(GeneratorStatus.OK, res[0].getStatus());
    assertNull(res[0].getError());
    // a number that is not one falls back to the default
    assertEquals("<day date=\"today\" group=\"-1\" by-hour=\"false\"/>",
        run(new DayGenerator(), res, "groupid", "twelve", "date", "today", "by-hour", "false"));
  }

  @Test
  void reportsErrorsByID() throws IOException {
    GeneratorResponse[] res = new GeneratorResponse[1];
    assertEquals("<error id=\"0x0201\" status=\"400\">Missing required parameter 'date'</error>",
        run(new DayGenerator(), res, "groupid", "12"));
    assertEquals(GeneratorStatus.BAD_REQUEST, res[0].getStatus());

    assertEquals("<error id=\"0x0201\" status=\"400\">Missing required parameter 'groupid', parameter 'date'</error>",
        run(new DayGenerator(), res));

    // a missing group takes precedence and is a not-found error
    assertEquals("<error id=\"0x0203\" status=\"404\">Group not found</error>", run(new GroupGenerator(), res));
    assertEquals(GeneratorStatus.NOT_FOUND, res[0].getStatus());

    assertEquals("<error id=\"0x0800\" status=\"500\">Runtime exception thrown by generator</error>",
        run(new DayGenerator(), res, "groupid", "1", "date", "boom"));
    assertEquals(FrameworkErrorID.EXCEPTION_CAUGHT, res[0].getError());
  }

  @Test
  void reportsURIErrorWithMessage() throws IOException {
    StringWriter out = new StringWriter();
    GeneratorResponse res = new GeneratorResponse(out);
    res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME);
    assertEquals("<error id=\"0x1201\" status=\"400\">Illegal character in filename.</error>", out.toString());
  }
}
