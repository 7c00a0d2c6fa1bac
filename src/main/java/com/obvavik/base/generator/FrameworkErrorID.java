/*
 * Fixed error codes for the framework, each pairing a numeric ID with a default message and
 * exposed through the ErrorID interface. The IDs group by their high byte: 0x01xx for request,
 * permission and lookup problems, 0x03xx for thread cancellation and parameter length, 0x06xx for
 * loading generators, configuration and required services, and 0x08xx for exceptions raised while
 * a generator runs. The constructor rejects any ID outside the unsigned 16-bit range, so every
 * constant's ID is checked once when the enum class is initialised.
 */
package com.obvavik.base.generator;

/**
 * The error IDs used by the framework.
 *
 * <p>Error IDs must be between 0x0000 and 0xffff.
 */
public enum FrameworkErrorID implements ErrorID {

  /**
   * Error ID: 0000 <br>Error message: Unspecified error
   */
  UNSPECIFIED(0x0000, "Unspecified error"),

  /**
   * Error ID: 0101 <br>Error message: Failed the permission check
   */
  FAILED_PERMISSION_CHECK(0x101, "Failed the permission check"),

  /**
   * Error ID: 0102 <br>Error message: Unable to find requested service
   */
  SERVICE_NOT_FOUND(0x102, "Unable to find requested service"),

  /**
   * Error ID: 0103 <br>Error message: Unable to override HTTP method
   */
  BAD_HTTP_METHOD_OVERRIDE(0x103, "Unable to override HTTP method"),

  /**
   * Error ID: 0104 <br>Error message: Unable to provide acceptable content type.
   */
  BAD_CONTENT_TYPE(0x104, "Unable to provide acceptable content type."),

  /**
   * Error ID: 0105 <br>Error message: Can only be accessed by using webSiteAddress domain.
   */
  DOMAIN_RESTRICTED_ACCESS(0x105, "Can only be accessed by using webSiteAddress domain."),

  /**
   * Error ID: 0106 <br>Error message: Unable to find matching member.
   */
  MEMBER_NOT_FOUND(0x106, "Unable to find matching member."),

  /**
   * Error ID: 0107 <br>Error message: Unable to find matching group.
   */
  GROUP_NOT_FOUND(0x107, "Unable to find matching group."),

  /**
   * Error ID: 0108 <br>Error message: Unable to find matching uri.
   */
  URI_NOT_FOUND(0x108, "Unable to find matching uri."),

  /**
   * Error ID: 0109 <br>Error message: Unable to find matching object.
   */
  OBJECT_NOT_FOUND(0x109, "Unable to find matching object."),

  /**
   * Error ID: 010A <br>Error message: Unable to generate this output type.
   */
  UNSUPPORTED_OUTPUT_TYPE(0x10A, "Unable to generate this output type."),

  /**
   * Error ID: 010B <br>Error message: Invalid parameter value.
   */
  INVALID_PARAMETER(0x10B, "Invalid parameter value."),

  /**
   * Error ID: 010C <br>Error message: Invalid date parameter, must be an ISO 8601 date.
   */
  INVALID_DATE_PARAMETER(0x10C, "Invalid date parameter, must be an ISO 8601 date."),

  /**
   * Error ID: 010D <br>Error message: Invalid page or pagesize parameter.
   */
  INVALID_PAGING_PARAMETER(0x10D, "Invalid page or pagesize parameter."),

  /**
   * Error ID: 010E <br>Error message: This feature is not enabled on this server.
   */
  FEATURE_DISABLED(0x10E, "This feature is not enabled on this server."),

  /**
   * Error ID: 010F <br>Error message: HTTP method not allowed for this request.
   */
  METHOD_NOT_ALLOWED(0x10F, "HTTP method not allowed for this request."),

  /**
   * Error ID: 0300 <br>Error message: Unable to cancel thread
   */
  UNABLE_TO_CANCEL(0x0300, "Unable to cancel thread"),

  /**
   * Error ID: 0301 <br>Error message: A parameter value was too long
   */
  PARAMETER_TOO_LONG(0x0301, "A parameter value was too long"),

  /**
   * Error ID: 0600 <br>Error message: Unable to find generator class
   */
  GENERATOR_NOT_FOUND(0x0600, "Unable to find generator class"),

  /**
   * Error ID: 0601 <br>Error message: Unable to instantiate the generator
   */
  GENERATOR_INSTANTIATION_ERROR(0x0601, "Unable to instantiate the generator"),

  /**
   * Error ID: 0602 <br>Error message: Unable to initialise the generator, init() method failed
   */
  GENERATOR_INITIALIZATION_ERROR(0x0602, "Unable to initialise the generator, init() method failed"),

  /**
   * Error ID: 0603 <br>Error message: Unable to connect to the database
   */
  NO_DATABASE_CONNECTION(0x0603, "Unable to connect to the database"),

  /**
   * Error ID: 0604 <br>Error message: Required service is unavailable.
   */
  SERVICE_UNAVAILABLE(0x0604, "Required service is unavailable."),

  /**
   * Error ID: 0605 <br>Error message: Unable to load configuration.
   */
  CONFIG_LOAD_ERROR(0x0605, "Unable to load configuration."),

  /**
   * Error ID: 0606 <br>Error message: Required configuration property is missing or invalid.
   */
  MISSING_CONFIGURATION(0x0606, "Required configuration property is missing or invalid."),

  /**
   * Error ID: 0800 <br>Error message: Runtime exception thrown by generator
   */
  EXCEPTION_CAUGHT(0x0800, "Runtime exception thrown by generator"),

  /**
   * Error ID: 0801 <br>Error message: Exception thrown by generator on purpose
   */
  GENERATOR_EXCEPTION(0x0801, "Exception thrown by generator on purpose"),

  /**
   * Error ID: 0802 <br>Error message: Database exception thrown by generator
   */
  DATABASE_ERROR(0x0802, "Database exception thrown by generator"),

  /**
   * Error ID: 0803 <br>Error message: Unable to send email
   */
  EMAIL_ERROR(0x0803, "Unable to send email"),

  /**
   * Error ID: 0804 <br>Error message: IO or file exception thrown by generator
   */
  IO_ERROR(0x0804, "IO or file exception thrown by generator"),

  /**
   * Error ID: 0805 <br>Error message: Unable to access or query index
   */
  INDEX_ERROR(0x0805, "Unable to access or query index");

  /**
   * The error ID.
   */
  private final int id;

  /**
   * The error message.
   */
  private final String message;

  /**
   * Runs once per constant during class initialisation. An out-of-range ID would throw here, the
   * enum class would then fail to initialise, and the first use of any constant would raise
   * ExceptionInInitializerError.
   */
  FrameworkErrorID(int id, String message){
    // Both bounds are inclusive, so UNSPECIFIED at 0x0000 is accepted, as any constant at 0xffff
    // would be.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    // The same exception type is used for both bounds, so callers tell them apart only by the
    // message.
    if (id > 0xffff) throw new IndexOutOfBoundsException("Error ID cannot be greater than 0xffff");
    // Nothing checks that IDs are distinct across constants. Two constants given the same number
    // would both construct, and the ID alone could not tell them apart.
    this.id = id;
    // The message is stored as given without a null or empty check; every constant here passes
    // non-empty text.
    this.message = message;
  }

  @Override
  public int id() {
    // Returns the number fixed in the constant's declaration, always within 0 to 0xffff after the
    // constructor's checks.
    return this.id;
  }

  @Override
  public String message() {
    // Returns the default text from the declaration, which callers may show as the generic
    // description of the error.
    return this.message;
  }

}
