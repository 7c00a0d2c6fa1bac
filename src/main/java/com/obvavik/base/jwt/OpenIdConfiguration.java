package com.obvavik.base.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The OpenID provider configuration published by an issuer at
 * {@code /.well-known/openid-configuration} (OpenID Connect Discovery).
 */
final class OpenIdConfiguration {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String jwksUri;

  private OpenIdConfiguration(String jwksUri) {
    this.jwksUri = jwksUri;
  }

  /** @return the URL of the issuer's JSON Web Key Set */
  String getJwksUri() {
    return this.jwksUri;
  }

  /**
   * Loads the configuration of the issuer at the specified authority URL.
   */
  static OpenIdConfiguration load(String authorityUrl) throws JWTException {
    return fromURL(wellKnown(authorityUrl));
  }

  /**
   * Loads the configuration of a Microsoft authority; the app ID selects the keys of that application.
   */
  static OpenIdConfiguration loadMicrosoft(String authorityUrl, String appid) throws JWTException {
    return fromURL(wellKnown(authorityUrl) + "?appid=" + URLEncoder.encode(appid, StandardCharsets.UTF_8));
  }

  private static String wellKnown(String authorityUrl) {
    return (authorityUrl.endsWith("/") ? authorityUrl : authorityUrl + "/") + ".well-known/openid-configuration";
  }

  private static OpenIdConfiguration fromURL(String url) throws JWTException {
    JsonNode uri = getJSON(url).get("jwks_uri");
    if (uri == null || !uri.isTextual())
      throw new JWTException("No jwks_uri in OpenID configuration at " + url);
    return new OpenIdConfiguration(uri.asText());
  }

  /**
   * Fetches a JSON document with an HTTP GET.
   */
  static JsonNode getJSON(String url) throws JWTException {
    try {
      HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
      HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
          .header("Accept", "application/json").GET().build();
      HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
      if (res.statusCode() != 200)
        throw new JWTException("Unable to load " + url + ": HTTP " + res.statusCode());
      return MAPPER.readTree(res.body());
    } catch (IOException | IllegalArgumentException ex) {
      throw new JWTException("Unable to load " + url, ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new JWTException("Interrupted while loading " + url, ex);
    }
  }

}
