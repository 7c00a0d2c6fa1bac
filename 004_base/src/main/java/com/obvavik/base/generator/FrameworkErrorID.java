package com.obvavik.base.generator;

/**
 * FrameworkErrorID Enumeration.
 *
 */
public enum FrameworkErrorID implements ErrorID {

  /**
   * Represents an unknown or unspecified error state
   */
  UNSPECIFIED(0, "Unspecified error"),

  /**
   * The permission check failed
   */
  FAILED_PERMISSION_CHECK(0x0101,"Failed the permission check"),

  /**
   * Unable to find requested service.
   */
  SERVICE_NOT_FOUND(0x0102, "Unable to find requested service"),

  /**
   * Unable to override HTTP method.
   */
  BAD_HTTP_METHOD_OVERRIDE(259, "Unable to override HTTP method"),

  /**
   * Unable to provide acceptable content type.
   */
  BAD_CONTENT_TYPE(260, "Unable to provide acceptable content type."),

  /**
   * The generator can only be accessed using the 'webSiteAddress' domain
   */
  DOMAIN_RESTRICTED_ACCESS(261, "Can only be accessed by using webSiteAddress domain."),

  //
  // Parameter errors
  //
  /**
   * Unable to find matching member.
   */
  MEMBER_NOT_FOUND(262, "Unable to find matching member."),

  /**
   * Unable to find matching group.
   */
  GROUP_NOT_FOUND(263, "Unable to find matching group."),

  /**
   * Unable to find matching uri.
   */
  URI_NOT_FOUND(264, "Unable to find matching uri."),

  /**
   * Unable to find matching object.
   */
  OBJECT_NOT_FOUND(265, "Unable to find matching object."),

  /**
   * Unable to generate this output type.
   */
  UNSUPPORTED_OUTPUT_TYPE(266, "Unable to generate this output type."),

  /**
   * Invalid parameter value.
   */
  INVALID_PARAMETER(267, "Invalid parameter value."),

  /**
   * Invalid date parameter, must be an ISO 8601 date.
   */
  INVALID_DATE_PARAMETER(268, "Invalid date parameter, must be an ISO 8601 date."),

  /**
   * Invalid paging parameter (e.g. page or pagesize).
   */
  INVALID_PAGING_PARAMETER(269, "Invalid page or pagesize parameter."),

  /**
   * The requested feature is not enabled on the server.
   */
  FEATURE_DISABLED(270, "This feature is not enabled on this server."),

  /**
   * An attempt was made to use an HTTP method not allowed for this request.
   */
  METHOD_NOT_ALLOWED(271, "HTTP method not allowed for this request."),

  //
  // Configuration errors. Errors withing the range 0x0600 to 0x06ff
  //
  /**
   * Unable to find generator class.
   */
  GENERATOR_NOT_FOUND(0x0600, "Unable to find generator class"),

  /**
   * Unable to instantiate the generator
   */
  GENERATOR_INSTANTIATION_ERROR(0x0601, "Unable to instantiate the generator"),

  /**
   * Unable to initialise the generator, init() method failed.
   */
  GENERATOR_INITIALIZATION_ERROR(0x0602, "Unable to initialise the generator, init() method failed"),

  /**
   * Unable to connect to the database.
   */
  NO_DATABASE_CONNECTION(0x0603, "Unable to connect to the database"),

  //
  // Configuration errors.
  //
  /**
   * Required service is unavailable.
   */
  SERVICE_UNAVAILABLE(0x0604, "Required service is unavailable."),

  /**
   * Unable to load configuration.
   */
  CONFIG_LOAD_ERROR(0x0605, "Unable to load configuration."),

  /**
   * Missing required configuration property.
   */
  MISSING_CONFIGURATION(0x0606, "Required configuration property is missing or invalid."),

  //
  // Runtime errors. Errors withing the range 0x0800 to 0x08ff
  //
  /**
   * A runtime exception was thrown by the generator.
   */
  EXCEPTION_CAUGHT(0x0800, "Runtime exception thrown by generator"),

  /**
   * A {@link GeneratorException} was thrown by the generator.
   */
  GENERATOR_EXCEPTION(0x0801, "Exception thrown by generator on purpose"),

  /**
   * A database error was thrown by the generator.
   */
  DATABASE_ERROR(0x0802, "Database exception thrown by generator"),

  /**
   * Unable to send email.
   */
  EMAIL_ERROR(0x0803, "Unable to send email"),

  /**
   * An IO or file error was thrown by the generator.
   */
  IO_ERROR(0x0804, "IO or file exception thrown by generator"),

  /**
   * Unable to access or query index.
   */
  INDEX_ERROR(0x0805, "Unable to access or query index");


  /** The unique ID of this error (the lowest bits). */
  private final int id;

  /** The default message. */
  private final String message;

  /**
   * Creates a new error ID.
   *
   * @param id      the unique identifier for the error.
   * @param message the default message.
   *
   * @throws IndexOutOfBoundsException If the id is outside the range from 0
   *                                   and 0xffff.
   */
  private FrameworkErrorID(int id, String message) {
    // Runs once for each constant while the enum class initialises, so a single out-of-range id
    // stops the whole enum from loading, not just that constant.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    // The 0xffff cap keeps every id within 16 bits, as id() promises. The largest id here is
    // 0x0805.
    if (id > 0xffff) throw new IndexOutOfBoundsException("Error ID cannot be greater than 0xffff");
    this.id = id;
    this.message = message;
  }

  /**
   * @return The error ID (16 bits).
   */
  @Override
  public int id() {
    // Ids 259 to 271 are written in decimal and equal 0x0103 to 0x010F, continuing the 0x01xx
    // block after 0x0102. UNSPECIFIED uses 0, which the lower bound accepts. Nothing checks that
    // ids are unique, so a new constant must use a free value.
    return this.id;
  }

  /**
   * @return The default message for this error.
   */
  @Override
  public String message() {
    // Always the fixed text passed to the constructor, shared by every use of the constant.
    return this.message;
  }
}
