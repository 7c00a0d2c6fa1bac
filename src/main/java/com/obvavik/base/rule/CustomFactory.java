/*
 * Builds the permissions and XLink-change objects for the rule layer. Each call returns a new
 * instance, and the URI and request are passed straight to the constructor.
 */
package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

public final class CustomFactory {

  private CustomFactory() {}

  public static Permissions getPermissions() throws FactoryException {
    return new Permissions();
  }

  public static XLinkChanges getXLinkChanges(URI uri, HttpServletRequest req) throws FactoryException {
    return new XLinkChanges(uri, req);
  }

}
