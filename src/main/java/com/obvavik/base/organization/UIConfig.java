/*
 * Holds the organization's header XML, logo file name and colour theme, created through Builder.
 */
package com.obvavik.base.organization;

public final class UIConfig {

  public enum Theme {

    ANY, BLUE, BRICK, LIME, RED;

    /**
     * Case-insensitive; anything unrecognized, including null, falls back to ANY, while "Lime"
     * gives LIME.
     */
    public static Theme fromString(String value) {
      if ("blue".equalsIgnoreCase(value)) return BLUE;
      if ("brick".equalsIgnoreCase(value)) return BRICK;
      if ("lime".equalsIgnoreCase(value)) return LIME;
      if ("red".equalsIgnoreCase(value)) return RED;
      return ANY;
    }

    @Override
    public String toString() {
      // Lowercase enum name, so BRICK prints as brick and round-trips through fromString.
      return this.name().toLowerCase();
    }

  }

  private final String _headerXML;
  private final String _headerLogo;

  private final Theme _theme;

  public String getHeaderXML() {
    return _headerXML;
  }

  public Theme getTheme() {
    return _theme;
  }

  /**
   * Null unless set through Builder.setLogo.
   */
  public String getLogo() {
    return _headerLogo;
  }

  private UIConfig(String headerXML, Theme theme, String logo) {
    _headerXML = headerXML;
    _theme = theme;
    _headerLogo = logo;
  }

  public static final class Builder {

    /**
     * Defaults when the XML lacks a ui element: empty header, null logo and ANY theme.
     */
    private String headerXML = "";
    private String headerLogo = null;
    private Theme theme = Theme.ANY;

    public void setHeaderXML(String headerXML) {
      this.headerXML = headerXML;
    }

    public void setTheme(Theme theme) {
      this.theme = theme;
    }

    public void setLogo(String logo) {
      this.headerLogo = logo;
    }

    public UIConfig build() {
      return new UIConfig(headerXML, theme, headerLogo);
    }

  }

}
