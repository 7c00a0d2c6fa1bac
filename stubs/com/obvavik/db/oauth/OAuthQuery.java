/* Stands in for the maker's database library (not available); written from its callers. */
package com.obvavik.db.oauth;

import com.obvavik.db.*;
import com.obvavik.db.model.Member;
import java.util.*;

/** The lookups of OAuth clients and tokens among the stored objects. */
public final class OAuthQuery {
  private OAuthQuery() {}

  public static List<Client> listAllClients(Database db) throws QueryFailedException { return Database.all(Client.class).toList(); }
  public static List<Client> listClientsByClientURIStartsWith(Database db, String prefix) throws QueryFailedException {
    return Database.all(Client.class).filter(c -> c.getClientURI() != null && c.getClientURI().startsWith(prefix)).toList();
  }
  /** The member's token with the given value. */
  public static PersistentToken getPersistentToken(Database db, String token, Member member) throws QueryFailedException {
    return Database.all(PersistentToken.class).filter(t -> Objects.equals(t.getActualToken(), token) && t.getMember() == member).findFirst().orElse(null);
  }
  public static List<PersistentToken> listPersistentTokensByMemberID(Database db, Long memberId) throws QueryFailedException {
    return Database.all(PersistentToken.class).filter(t -> t.getMember() != null && Objects.equals(t.getMember().getId(), memberId)).toList();
  }
}
