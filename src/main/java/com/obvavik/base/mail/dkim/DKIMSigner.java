package com.obvavik.base.mail.dkim;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Signs outgoing emails with DKIM (RFC 6376): rsa-sha256 with relaxed/relaxed canonicalization,
 * using the private key of the organization whose public key is published under
 * <code>selector._domainkey.domain</code>.
 */
public final class DKIMSigner {

  /**
   * The header fields signed when the message has them.
   */
  private static final String[] SIGNED_HEADERS = {
    "From", "Sender", "Reply-To", "To", "Cc", "Subject", "Date", "Message-ID", "In-Reply-To",
    "MIME-Version", "Content-Type", "Content-Transfer-Encoding", "List-Id", "List-Unsubscribe"
  };

  private final String domain;
  private final String selector;
  private final RSAPrivateKey privateKey;

  /**
   * @param domain     the signing domain (d=)
   * @param selector   the selector of the public key in DNS (s=)
   * @param privateKey the private key of the domain
   */
  public DKIMSigner(String domain, String selector, RSAPrivateKey privateKey) {
    this.domain = domain;
    this.selector = selector;
    this.privateKey = privateKey;
  }

  /**
   * Computes the DKIM-Signature header field of a message.
   *
   * @param message the message as it is sent: header fields, an empty line, then the body (CRLF lines)
   * @return the header field "DKIM-Signature: ..." without its final CRLF
   *
   * @throws GeneralSecurityException if the key can't sign
   */
  public String sign(byte[] message) throws GeneralSecurityException {
    String text = new String(message, StandardCharsets.ISO_8859_1);
    int split = text.indexOf("\r\n\r\n");
    String head = split == -1 ? text : text.substring(0, split + 2);
    String body = split == -1 ? "" : text.substring(split + 4);

    // Header fields, folded lines joined to their field
    List<String> fields = new ArrayList<>();
    for (String line : head.split("\r\n")) {
      if (line.isEmpty()) continue;
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.isEmpty())
        fields.set(fields.size() - 1, fields.get(fields.size() - 1) + "\r\n" + line);
      else
        fields.add(line);
    }

    // Pick the signed fields (the last instance of each)
    StringBuilder data = new StringBuilder();
    StringBuilder names = new StringBuilder();
    for (String name : SIGNED_HEADERS) {
      for (int i = fields.size() - 1; i >= 0; i--) {
        String field = fields.get(i);
        int colon = field.indexOf(':');
        if (colon > 0 && field.substring(0, colon).trim().equalsIgnoreCase(name)) {
          data.append(relaxedHeader(field)).append("\r\n");
          if (names.length() > 0) names.append(':');
          names.append(name.toLowerCase(Locale.ROOT));
          break;
        }
      }
    }

    byte[] bodyHash = MessageDigest.getInstance("SHA-256").digest(relaxedBody(body).getBytes(StandardCharsets.ISO_8859_1));
    String dkim = "DKIM-Signature: v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + this.domain
        + "; s=" + this.selector + "; t=" + (System.currentTimeMillis() / 1000)
        + "; h=" + names + "; bh=" + Base64.getEncoder().encodeToString(bodyHash) + "; b=";
    data.append(relaxedHeader(dkim));

    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initSign(this.privateKey);
    rsa.update(data.toString().getBytes(StandardCharsets.ISO_8859_1));
    return dkim + Base64.getEncoder().encodeToString(rsa.sign());
  }

  /**
   * Relaxed header canonicalization: lower case name, unfolded value, white space runs as one space.
   */
  static String relaxedHeader(String field) {
    int colon = field.indexOf(':');
    String name = field.substring(0, colon).trim().toLowerCase(Locale.ROOT);
    String value = field.substring(colon + 1).replace("\r\n", "").replaceAll("[ \t]+", " ").trim();
    return name + ':' + value;
  }

  /**
   * Relaxed body canonicalization: no white space at line ends, white space runs as one space, no
   * empty lines at the end; a non empty body ends with CRLF.
   */
  static String relaxedBody(String body) {
    StringBuilder out = new StringBuilder();
    for (String line : body.split("\r\n", -1)) {
      out.append(line.replaceAll("[ \t]+", " ").replaceAll(" $", "")).append("\r\n");
    }
    int end = out.length();
    while (end >= 2 && out.substring(end - 2, end).equals("\r\n")) end -= 2;
    return end == 0 ? "" : out.substring(0, end) + "\r\n";
  }
}
