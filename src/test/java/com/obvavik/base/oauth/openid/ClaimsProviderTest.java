/*
 * Checks which OpenID claims ClaimsProvider returns for each set of scopes: profile gives the
 * names and username, email gives the address, and openid alone gives nothing; exact map equality
 * shows that no other claims slip in.
 */
package com.obvavik.base.oauth.openid;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ClaimsProviderTest {

  @Test
  void claimsFollowTheScopes() throws Exception {
    Database db = Database.open();
    Member jo = Member.create(db);
    jo.setUsername("jo");
    jo.setFirstName("Jo");
    jo.setSurname("Bloggs");
    jo.setEmail("jo@example.org");
    jo.insert(db);
    ClaimsProvider provider = new ClaimsProvider();

    Map<String, Object> all = provider.getClaims(db, jo.getId(), Set.of("openid", "profile", "email")).getClaims();
    // name joins the first name and the surname with a space.
    assertEquals(Map.of("name", "Jo Bloggs", "given_name", "Jo", "family_name", "Bloggs",
        "preferred_username", "jo", "email", "jo@example.org"), all);
    assertEquals(Map.of("email", "jo@example.org"), provider.getClaims(db, jo.getId(), Set.of("email")).getClaims());
    assertTrue(provider.getClaims(db, jo.getId(), Set.of("openid")).getClaims().isEmpty());
  }
}
