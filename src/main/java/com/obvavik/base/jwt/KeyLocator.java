/*
 * Supplies JJWT with the public key that signed an ID token, taken from the key set the issuer
 * publishes. IDTokenValidator first calls peekClaims and toKeySource to decide, from unverified
 * claims, which authority to use, then builds a KeyLocator for that KeySource. During parsing,
 * locate consults a key-set cache shared by all instances. It reloads the set through the OpenID
 * configuration when the entry is missing or expired, then picks the key by the header's key ID.
 */
package com.obvavik.base.jwt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.security.IdentityConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;

import java.io.IOException;
import java.security.Key;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the public keys used to verify the signature of ID tokens
 * (see {@link IDTokenValidator}). Key sets are cached and reloaded when they expire.
 */
final class KeyLocator extends LocatorAdapter<Key> {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyLocator.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Static and concurrent, so it is shared across threads and requests. It is keyed by
   * KeySource.cacheKey, so Microsoft sources with different app IDs keep separate key sets. Two
   * concurrent misses may each load a set; the last put wins.
   */
  private static final Map<String, JWKS> CACHE = new ConcurrentHashMap<>();

  private final KeySource source;

  KeyLocator(KeySource source) {
    this.source = source;
  }

  @Override
  protected @Nullable Key locate(JwsHeader header) {
    String keyId = header.getKeyId();
    try {
      String cacheKey = source.cacheKey();
      JWKS jwks = CACHE.get(cacheKey);
      // For Microsoft sources, the OpenID configuration is loaded with the app ID. Other sources
      // use only the authority URL.
      if (jwks == null || jwks.hasExpired()) {
        // Fetch the openid configuration and extract the uri for keys
        OpenIdConfiguration openid = source.isMicrosoft()
            ? OpenIdConfiguration.loadMicrosoft(source.authorityUrl, source.appid)
            : OpenIdConfiguration.load(source.authorityUrl);
        jwks = JWKS.load(openid.getJwksUri());
        CACHE.put(cacheKey, jwks);
      }
      // A JWTException thrown by the loads above or by this lookup is caught and logged, and
      // locate then returns null instead of a key.
      JSONWebKey jwk = jwks.getKey(keyId);
      if (jwk == null)
        throw new JWTException("Unable to find " + keyId);
      return jwk.toPublicKey();
    } catch (JWTException ex) {
      LOGGER.warn(ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Reads the claims of a token without verifying its signature, turning a
   * single `aud` value into a list. Only used to find where to obtain the keys
   * needed to verify the signed token.
   */
  static @Nullable Claims peekClaims(String token) {
    // With limit -1, trailing empty parts are kept. So "a.b." still counts as three parts, while
    // "a.b" or a five-part token is rejected.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3)
      return null;
    try {
      // The URL-safe decoder accepts input without padding. It throws IllegalArgumentException on
      // invalid characters, which the catch below turns into null.
      byte[] json = Base64.getUrlDecoder().decode(parts[1]);
      Map<String, Object> payload = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
      // Jackson returns null when the payload is the JSON literal null.
      if (payload == null)
        return null;
      // For example, "aud":"client-1" becomes ["client-1"], so getAudience later yields a
      // one-element set.
      if (payload.get("aud") instanceof String aud)
        payload.put("aud", List.of(aud));
      return Jwts.claims().add(payload).build();
    } catch (IllegalArgumentException | IOException | JwtException ex) {
      return null;
    }
  }

  static @Nullable KeySource toKeySource(IdentityConfig config, Claims claims) {
    String issuer = claims.getIssuer();
    Set<String> audience = claims.getAudience();
    if (issuer == null || audience == null || audience.isEmpty())
      return null;
    // A source is produced only when at least one audience value is a client ID that the
    // configuration accepts for this issuer.
    Set<String> clientIds = config.filterExternalProviders(issuer, audience);
    if (clientIds.isEmpty())
      return null;
    String authorityUrl = issuer.startsWith("https://") ? issuer : "https://" + issuer;
    String appid = null;
    // The aid claim becomes the app ID only when it is itself one of the accepted client IDs.
    // Otherwise appid stays null and the plain authority URL is used.
    if (authorityUrl.startsWith(KeySource.MICROSOFT)) {
      String aid = claims.get("aid", String.class);
      if (aid != null && clientIds.contains(aid))
        appid = aid;
    }
    return new KeySource(authorityUrl, appid);
  }

  /**
   * Identifies where to obtain the JSON Web Key Set.
   */
  static final class KeySource {

    static final String MICROSOFT = "https://login.microsoftonline.com/";

    final String authorityUrl;

    final @Nullable String appid;

    KeySource(String authorityUrl, @Nullable String appid) {
      this.authorityUrl = authorityUrl;
      this.appid = appid;
    }

    boolean isMicrosoft() {
      return this.authorityUrl.startsWith(MICROSOFT);
    }

    String cacheKey() {
      // For example, authority A with app ID "abc" gives "A?appid=abc", while the same authority
      // without an app ID gives just "A".
      return appid != null ? authorityUrl + "?appid=" + appid : authorityUrl;
    }

  }

}
