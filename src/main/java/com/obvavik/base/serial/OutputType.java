/*
 * Lists the supported output formats, each carrying the media type string that getMediaType
 * returns.
 */
package com.obvavik.base.serial;

public enum OutputType {
  XML("application/xml"), JSON("application/json"), CSV("text/csv");

  private final String _mediaType;

  OutputType(String mediaType) {
    this._mediaType = mediaType;
  }

  public String getMediaType() {
    return this._mediaType;
  }
}
