// Stands in for the maker's library (org.obvavik.smith), which is not available: written from its callers.
package org.obvavik.smith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The password levels, from weakest to strongest, read from password.xml:
 * {@code <password-config><level name="weak" min-length="6" min-bits="28"/>...</password-config>}.
 * A missing file gives the default levels weak, medium and strong.
 */
public final class PasswordConfig {

  /** A level: the least length and the least estimated strength (bits) of a password at that level. */
  public record Level(String name, int minLength, int minBits) {}

  private final List<Level> levels;

  private PasswordConfig(List<Level> levels) {
    this.levels = List.copyOf(levels);
  }

  /** @return the levels, from weakest to strongest */
  public List<Level> levels() {
    return this.levels;
  }

  /** @return the level with the name, or null */
  public Level level(String name) {
    return this.levels.stream().filter(l -> l.name().equals(name)).findFirst().orElse(null);
  }

  /** @throws IllegalArgumentException if the file cannot be read as a password configuration */
  public static PasswordConfig load(File file) {
    if (file == null || !file.exists())
      return new PasswordConfig(List.of(new Level("weak", 6, 28), new Level("medium", 8, 40), new Level("strong", 10, 60)));
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagName("level");
      List<Level> levels = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
        Element e = (Element) nodes.item(i);
        levels.add(new Level(e.getAttribute("name"), number(e, "min-length"), number(e, "min-bits")));
      }
      return new PasswordConfig(levels);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Unable to read password configuration " + file, ex);
    }
  }

  private static int number(Element e, String attribute) {
    String v = e.getAttribute(attribute);
    return v.isEmpty() ? 0 : Integer.parseInt(v.trim());
  }
}
