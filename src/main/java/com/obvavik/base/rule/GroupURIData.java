package com.obvavik.base.rule;

import java.io.Serializable;

/**
 * The scheme, host, port and path of a group URI, as kept in the session to check access to URIs
 * without the database.
 */
public final class GroupURIData implements Serializable {

  private static final long serialVersionUID = 1L;

  private String scheme;

  private String hostName;

  private Integer port;

  private String path;

  public String getScheme() {
    return this.scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public String getHostName() {
    return this.hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public Integer getPort() {
    return this.port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
  }

}
