package com.obvavik.base.generator;

/**
 * The status of a generator response, with its HTTP status code.
 */
public enum GeneratorStatus {

  OK(200),
  BAD_REQUEST(400),
  FORBIDDEN(403),
  NOT_FOUND(404),
  SERVER_ERROR(500),
  SERVICE_UNAVAILABLE(503);

  /** The HTTP status code. */
  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /**
   * @return The HTTP status code.
   */
  public int code() {
    return this.code;
  }

}
