/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.util;

import com.obvavik.db.*;
import com.obvavik.db.model.Authenticator;
import java.util.*;

/** Lookups of the members' second-factor authenticators. */
public final class Authenticators {
  private Authenticators() {}

  public static Authenticator getAuthenticator(Database db, Long memberId, String publicId) throws QueryFailedException {
    return Database.all(Authenticator.class).filter(a -> mine(a, memberId) && Objects.equals(a.getPublicId(), publicId)).findFirst().orElse(null);
  }
  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, Long memberId) throws QueryFailedException {
    return Database.all(Authenticator.class).filter(a -> mine(a, memberId) && Boolean.TRUE.equals(a.getVerified())).toList();
  }
  private static boolean mine(Authenticator a, Long memberId) { return a.getMember() != null && Objects.equals(a.getMember().getId(), memberId); }
}
