// Stands in for the maker's library (org.obvavik.psml), which is not available: written from its callers.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a PSML template: each ${name} is replaced by the parameter's value (XML-escaped, empty when
 * the parameter is not given). When failing on error, a result that is not well-formed XML is refused.
 */
public class Processor {

  private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");

  private final Charset charset;

  private boolean failOnError = false;

  public Processor(Charset charset) {
    this.charset = charset;
  }

  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void process(InputSource template, PrintWriter out, Map<String, String> params) throws IOException, TemplateException {
    StringBuilder text = new StringBuilder();
    Reader reader = template.getCharacterStream() != null ? template.getCharacterStream()
        : new java.io.InputStreamReader(template.getByteStream(), this.charset);
    char[] buffer = new char[4096];
    for (int n; (n = reader.read(buffer)) != -1;) text.append(buffer, 0, n);
    Matcher m = PARAMETER.matcher(text);
    StringBuilder result = new StringBuilder();
    while (m.find()) {
      String value = params.getOrDefault(m.group(1), "");
      m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.replace("&", "&amp;")
          .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")));
    }
    m.appendTail(result);
    if (this.failOnError) {
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.newSAXParser().parse(new InputSource(new StringReader(result.toString())), new DefaultHandler());
      } catch (Exception ex) {
        throw new TemplateException("Template result is not well-formed: " + ex.getMessage(), ex);
      }
    }
    out.print(result);
    out.flush();
  }
}
