package com.obvavik.base.logback;

/**
 * The access log (<code>access/access.xlog</code>), where each HTTP access is tracked as an
 * {@link AccessEvent}.
 */
public final class AccessLogger extends XLoggerAdaptor {

  /** Created on first use, once the location of the logs is known. */
  private static final class Holder {
    private static final AccessLogger INSTANCE = new AccessLogger();
  }

  private AccessLogger() {
    super("Access");
  }

  /**
   * @return the access log.
   */
  public static AccessLogger getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Writes an access event, as an error for a server error status, a warning for a client error
   * status and as information otherwise.
   *
   * @param event the access event
   */
  public static void track(AccessEvent event) {
    AccessLogger logger = getInstance();
    if (event.getStatus() >= 500) logger.error(event);
    else if (event.getStatus() >= 400) logger.warn(event);
    else logger.info(event);
  }
}
