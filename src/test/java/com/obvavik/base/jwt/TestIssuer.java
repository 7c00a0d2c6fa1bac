/*
 * Runs a loopback HTTPS server whose certificate is generated and self-signed at construction, so
 * HTTPS clients using the default SSL context can reach it. The constructor makes two RSA key
 * pairs: one only for TLS, the other published as a JSON Web Key. Two JSON documents are built
 * once and served unchanged: the configuration points at the key set, and the key set holds the
 * published key. The default SSL context is JVM-wide; it is swapped for this server's context
 * after start and restored by close, so every instance must be closed.
 */
package com.obvavik.base.jwt;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * An OpenID issuer for tests: an HTTPS server on loopback (port 0) with a certificate made here,
 * trusted as the default SSL context, publishing its configuration and the public key of the key
 * pair it made (key ID "k1").
 */
final class TestIssuer implements AutoCloseable {

  /**
   * Pair whose public half is published under k1; tests compare loaded keys against it.
   */
  final KeyPair keys;
  final String url;
  private final HttpsServer server;
  /**
   * Default SSL context from before the swap, put back by close.
   */
  private final SSLContext previous;

  TestIssuer() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    this.keys = gen.generateKeyPair();
    // A separate pair for TLS, so the published key is not the certificate's key.
    KeyPair tls = gen.generateKeyPair();
    X509Certificate cert = selfSigned(tls);
    KeyStore store = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty in-memory store; entries cannot be set on a store that
    // was never loaded.
    store.load(null, null);
    // The empty password must match the one given to kmf.init below, or the key cannot be
    // recovered.
    store.setKeyEntry("tls", tls.getPrivate(), new char[0], new X509Certificate[] {cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, new char[0]);
    // The trust store holds only this certificate, so while the context is the default, clients
    // accept this server and no other host.
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("tls", cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    // Port 0 lets the system pick a free port, read back below; backlog 0 means the system
    // default.
    this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    this.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    // The literal IP matches the certificate's IP subject alternative name, so hostname checks
    // pass.
    this.url = "https://127.0.0.1:" + this.server.getAddress().getPort();
    RSAPublicKey pub = (RSAPublicKey) this.keys.getPublic();
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    serve("/.well-known/openid-configuration", "{\"issuer\":\"" + this.url + "\",\"jwks_uri\":\"" + this.url + "/keys\"}");
    // n and e are the unsigned big-endian bytes, base64url-encoded without padding.
    serve("/keys", "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"use\":\"sig\",\"n\":\"" + b64.encodeToString(unsigned(pub.getModulus()))
        + "\",\"e\":\"" + b64.encodeToString(unsigned(pub.getPublicExponent())) + "\"}]}");
    this.server.start();
    this.previous = SSLContext.getDefault();
    SSLContext.setDefault(ssl);
  }

  /**
   * Every request under the path gets the same JSON with status 200; contexts match by path
   * prefix, so a path under neither context, such as /nothing, gets the server's 404.
   */
  private void serve(String path, String json) {
    this.server.createContext(path, exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // Giving the exact length makes the body fixed-length rather than chunked.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  /**
   * toByteArray is two's complement and prefixes a zero byte when the top bit is set: a 2048-bit
   * modulus comes out as 257 bytes starting with 0 and is cut to 256, while an exponent of 65537
   * gives three bytes with no leading zero and is kept.
   */
  private static byte[] unsigned(BigInteger i) {
    byte[] b = i.toByteArray();
    return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
  }

  /** A certificate for 127.0.0.1, signed by its own key. */
  private static X509Certificate selfSigned(KeyPair pair) throws Exception {
    // The same identifier goes in the signed part and the outer certificate; X.509 requires the
    // two to match.
    AlgorithmIdentifier sha256rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, org.bouncycastle.asn1.DERNull.INSTANCE);
    X500Name name = new X500Name("CN=127.0.0.1");
    long now = System.currentTimeMillis();
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    tbs.setSerialNumber(new ASN1Integer(now));
    tbs.setSignature(sha256rsa);
    tbs.setIssuer(name);
    tbs.setSubject(name);
    // Valid from one minute before now to one hour after.
    tbs.setStartDate(new Time(new Date(now - 60_000)));
    tbs.setEndDate(new Time(new Date(now + 3_600_000)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
    // TLS checks for an IP host look at the iPAddress entry, not the common name.
    tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded())));
    TBSCertificate cert = tbs.generateTBSCertificate();
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(pair.getPrivate());
    // Signing the DER of the signed part with the pair's own private key is what makes the
    // certificate self-signed.
    sig.update(cert.getEncoded());
    // A certificate is the sequence of signed part, algorithm and signature bits, in that order.
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(cert);
    v.add(sha256rsa);
    v.add(new DERBitString(sig.sign()));
    byte[] der = Certificate.getInstance(new DERSequence(v)).getEncoded();
    // Parsed by the platform factory to get an X509Certificate the key stores accept.
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  @Override
  public void close() {
    // stop(0) closes at once, without waiting for exchanges in progress.
    this.server.stop(0);
    SSLContext.setDefault(this.previous);
  }
}
