/*
 * Turns a raw ID token string into verified claims, or into null when the token is refused.
 * validate reads the identity configuration once and passes it to verify. verify reads the
 * unsigned claims to choose a key source through KeyLocator, then parses and checks the signed
 * token with JJWT. Only after that does validate apply the configuration's audience, email domain,
 * provider and email verification checks, in that order. Every refusal path logs a warning and
 * returns null rather than throwing; a JwtException from parsing is caught and turned into null as
 * well.
 */
package com.obvavik.base.jwt;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates JSON Web Tokens (JWTs).
 *
 * <p>This class validates ID tokens (which can be regular JWTs or Microsoft JWTs).
 *
 */
public final class IDTokenValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(IDTokenValidator.class);

  /**
   * The JJWT parser allows this much drift, 180 seconds or three minutes, when it checks
   * time-based claims such as exp and nbf. This keeps tokens from servers whose clocks differ
   * slightly from being rejected.
   */
  private static final long CLOCK_SKEW_SECONDS = 180l;

  /**
   * Validates the given JWT.
   *
   * <p>Returns the claims extracted from the signed token, or <code>null</code> if the signature is
   * invalid, or the token is not accepted by application settings.
   *
   * @param token The signed JSON Web Token.
   *
   * @return the claims extracted from the signed token.
   */
  public @Nullable Claims validate(String token) {
    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // verify chose the key source from unverified claims. The issuer and audience checks below are
    // therefore repeated on the claims whose signature has now been checked.
    Claims claims = verify(token, config);

    if (claims != null) {
      String issuer = claims.getIssuer();
      // The audience set returned for this issuer, not the raw aud claim, is what the provider and
      // email verification checks receive. An empty set means no configured client matched, and
      // the token is refused.
      Set<String> audience = config.filterExternalProviders(issuer, claims.getAudience());
      if (audience.isEmpty()) {
        // Collect important information to troubleshoot
        LOGGER.warn("Invalid `iss` ({}) or `aud` ({}) claim in ID token", issuer, claims.getAudience());
        return null;
      }

      // With a required type, JJWT returns null when the claim is absent, so email may be null in
      // the checks below.
      String email = claims.get("email", String.class);
      if (!config.allowsIDTokenForEmail(email)) {
        LOGGER.warn("Unsupported email domain: {}", email);
        return null;
      } else if (!config.allowsProviderForEmail(email, issuer, audience)) {
        LOGGER.warn("Email domain {} cannot use specified provider {}", email, issuer);
        return null;
      } else if (!checkEmailVerified(claims, config.getEmailVerification(issuer, audience))) {
        return null;
      }

      LOGGER.debug("ID token accepted (iss={}, jti={})", issuer, claims.getId());
    }

    // When verify failed, claims is already null here, so the null passes straight through with no
    // further checks.
    return claims;
  }

  /// Checks whether the provider vouched for the email address. When it did not,
  /// the token is refused if verification is required, otherwise accepted and logged.
  static boolean checkEmailVerified(Claims claims, IdentityConfig.EmailVerification verification) {
    // TRUSTED skips the claim inspection entirely, so the token passes even when the provider sent
    // no verified flag at all.
    if (verification == IdentityConfig.EmailVerification.TRUSTED)
      return true;
    // The claim may be a boolean or a string
    if (isTrue(claims.get("email_verified")) || isTrue(claims.get("xms_edov")))
      return true;
    // This point is reached only when neither claim is true. The email is read here only for the
    // log messages.
    String email = claims.get("email", String.class);
    // Any setting other than TRUSTED or REQUIRED falls through to the final branch, which accepts
    // the token but records a security warning.
    if (verification == IdentityConfig.EmailVerification.REQUIRED) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,
          "ID token refused for {}: email not verified by provider {}",
          email, claims.getIssuer());
      return false;
    }
    SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,
        "ID token accepted for {} with unverified email from provider {}",
        email, claims.getIssuer());
    return true;
  }

  /**
   * Accepts Boolean.TRUE, or a string equal to "true" ignoring case, such as "True". Values like
   * null, false, "yes" or the number 1 all give false.
   */
  private static boolean isTrue(@Nullable Object value) {
    return Boolean.TRUE.equals(value)
        || (value instanceof String s && "true".equalsIgnoreCase(s));
  }

  private @Nullable Claims verify(String token, IdentityConfig config) {
    // Read the claims without verification first to find out which provider
    // supplies the signing keys, then parse and verify the signed claims.
    Claims unverified = KeyLocator.peekClaims(token);
    if (unverified == null) {
      LOGGER.warn("Invalid ID token: unable to read claims");
      return null;
    }
    // toKeySource returns null when the issuer or audience is missing or when no configured
    // provider matches. Tokens from unknown issuers therefore never cause key sets to be
    // downloaded.
    KeyLocator.KeySource source = KeyLocator.toKeySource(config, unverified);
    if (source == null) {
      LOGGER.warn("Rejected ID token from unconfigured provider (iss={}, aud={})",
          unverified.getIssuer(), unverified.getAudience());
      return null;
    }
    try {
      // parseSignedClaims accepts only signed claims tokens. The parser asks the KeyLocator for
      // the key named by the header, then checks the signature and time claims within the skew;
      // any failure surfaces as a JwtException.
      return Jwts.parser()
          .keyLocator(new KeyLocator(source))
          .clockSkewSeconds(CLOCK_SKEW_SECONDS)
          .build()
          .parseSignedClaims(token)
          .getPayload();
    } catch (JwtException ex) {
      LOGGER.warn("Invalid ID token: {}", ex.getMessage());
      return null;
    }
  }

}
