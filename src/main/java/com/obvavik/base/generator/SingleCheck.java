package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.QueryFailedException;

/**
 * A generator that grants access after one permission check.
 */
public interface SingleCheck {

  /**
   * @param req The generator request
   * @return The permission check the request must pass.
   * @throws QueryFailedException If the check needs data that could not be loaded
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException;

}
