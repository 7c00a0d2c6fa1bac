package com.obvavik.base.generator;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The error IDs returned when generically checking if the required parameters,
 * database connection, group, member and uri has been set for the current request.
 *
 */
public final class RequireErrorID implements ErrorID {

  /**
   * The base error code for the require error IDs.
   */
  private static final int BASE = 0x0200;

  /**
   * The maximum error code for the require error IDs.
   */
  private static final int MAX = BASE + 0xff;

  /* The constants for computing the reasons */
  private static final int PARAMETER_MISSING_BIT = 0x01;
  /**
   * Each reason has its own bit so several can be combined in one code. The bits sum to at most
   * 0x8F, so BASE plus any mix stays within MAX and the constructor never throws from check.
   */
  private static final int GROUP_MISSING         = 0x02;
  private static final int MEMBER_MISSING        = 0x04;
  private static final int URI_MISSING           = 0x08;
  private static final int DATABASE_MISSING      = 0x80;

  /*
   ** The constants for the most frequent errors
   **/
  public static final RequireErrorID PARAMETER_MISSING = new RequireErrorID(BASE+PARAMETER_MISSING_BIT, "Missing required parameter");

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
   * @throws IndexOutOfBoundsException If the id is outside the range from 0x0200
   *                                   and 0x02ff.
   */
  public RequireErrorID(int id, String message) {
    // Public, so other codes can be built, but only within 0x0200 to 0x02FF.
    if (id < BASE) throw new IndexOutOfBoundsException("Require Error ID must be >= 0x0200");
    if (id > MAX) throw new IndexOutOfBoundsException("Require Error ID cannot be greater than 0x02ff");
    this.id = id;
    this.message = message;
  }

  /**
   * Return the unique error ID.
   *
   * @return The error ID (16 bits).
   */
  @Override
  public int id() {
    return this.id;
  }

  /**
   * Return the error message.
   *
   * @return The default message for this error.
   */
  @Override
  public String message() {
    return this.message;
  }

  /**
   * Check if all required information are present in the request and return
   * an error if any required info is missing.
   *
   * @param generator The generator
   * @param req       The request
   *
   * @return The require error ID, otherwise null
   */
  public static @Nullable RequireErrorID check(Generator generator, GeneratorRequest req) {
    Class<? extends Generator> generatorClass = generator.getClass();
    // Without a Requires annotation on the runtime class nothing is checked and null is returned.
    Requires requires = generatorClass.getAnnotation(Requires.class);
    if (requires != null) {

      // Holds only the reason bits; BASE is added when the error is created.
      int id = 0;
      List<String> names = null; // The names of the missing parameters

      // Check required parameters
      for (String name : requires.parameters()) {
        if (req.getParameter(name) == null) {
          if (names == null) {
            names = new ArrayList<>();
          }
          // Assigned rather than added, so several missing parameters still set only the one bit.
          // Adding would spill into the group bit after two misses.
          id = PARAMETER_MISSING_BIT;
          names.add(name);
        }
      }

      // Check required group
      if (requires.group()) {
        if (req.getGroup() == null) {
          // Each later check runs at most once, so adding its bit is the same as OR-ing it in.
          id += GROUP_MISSING;
        }
      }

      // Check required member
      if (requires.member()) {
        if (req.getMember() == null) {
          id += MEMBER_MISSING;
        }
      }

      // Check required uri
      if (requires.uri()) {
        if (req.getURI() == null) {
          id += URI_MISSING;
        }
      }

      // Check db connection
      if (requires.database()) {
        if (req.getDatabase() == null) {
          id += DATABASE_MISSING;
        }
      }

      // Example: a missing parameter and a missing member give id 0x05, code 0x0205 and the
      // message "Member not found".
      if (id > 0)
        return new RequireErrorID(BASE + id, toMessage(id, names));
    }
    return null;
  }

  /**
   * Return an error message for this error
   * @param id the ID
   * @param names the list of names (parameter)
   * @return an English message
   */
  private static String toMessage(int id, @Nullable List<String> names) {
    // Group, member, URI and database reasons take precedence in that order. Parameter names are
    // reported only when no other bit is set.
    if ((id & GROUP_MISSING) > 0)
      return "Group not found";
    if ((id & MEMBER_MISSING) > 0)
      return "Member not found";
    if ((id & URI_MISSING) > 0)
      return "URI not found";
    if ((id & DATABASE_MISSING) > 0)
      return "No database connection available";

    StringBuilder message = new StringBuilder("Missing required");
    if ((id & PARAMETER_MISSING_BIT) > 0) {
      if (names != null && !names.isEmpty()) {
        for (String name : names)
          message.append(" parameter '").append(name).append("',");
      } else
        message.append(" parameter(s),");
    }
    // Drops the trailing comma. When called from check, id is non-zero and only the parameter bit
    // can remain here, so at least one comma-ended segment was appended.
    message.setLength(message.length() - 1);
    return message.toString();
  }

  /**
   * Return <code>true</code> if the error is a reason for a not found response.
   * @param id The error Id
   * @return Whether it is a not found error
   */
  public static boolean isNotFoundError(int id) {
    // Works on both the full code and the bare reason bits, because BASE 0x0200 shares no bits
    // with 0x02, 0x04 or 0x08. Missing parameters and database are not treated as not-found.
    return (id & GROUP_MISSING) > 0 || (id & MEMBER_MISSING) > 0 || (id & URI_MISSING) > 0;
  }
}
