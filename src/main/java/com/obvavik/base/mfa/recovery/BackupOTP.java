package com.obvavik.base.mfa.recovery;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Verifies one-time recovery (backup) codes.
 *
 * <p>The authenticator's secret lists the SHA-256 hashes (hex) of the unused codes, separated by
 * commas. A code is checked ignoring case, spaces and dashes; once used it is removed and the
 * authenticator saved, so each code works once.
 */
public final class BackupOTP implements ChallengeIssuer, ChallengeVerifier {

  private final Database db;

  public BackupOTP(Database db) {
    this.db = db;
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    return ChallengeRequest.issued(ChallengeManager.singleton().create(authenticator, null));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response)
      throws DatabaseException {
    if (response == null) return ChallengeResult.FAILURE;
    String hash = hash(response.replaceAll("[\\s-]", "").toLowerCase());
    List<String> unused = new ArrayList<>(Arrays.asList(authenticator.getSecret().split(",")));
    ChallengeResult result = ChallengeManager.singleton().verify(authenticator, challengeId, c -> unused.remove(hash));
    if (result.isSuccessful()) {
      Transaction tr = new Transaction(this.db);
      authenticator.setSecret(String.join(",", unused));
      tr.commit();
    }
    return result;
  }

  /**
   * @return the SHA-256 hash of the code in hex, as stored in the secret
   */
  static String hash(String code) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
