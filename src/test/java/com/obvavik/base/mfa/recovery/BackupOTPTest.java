/*
 * The recovery authenticator's secret is a comma-separated list of hashed backup codes, and each
 * accepted code removes its own hash, so a code works once and the last one leaves an empty
 * secret.
 */
package com.obvavik.base.mfa.recovery;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;

import org.junit.jupiter.api.Test;

class BackupOTPTest {

  @Test
  void eachBackupCodeWorksOnce() throws Exception {
    Authenticator codes = new Authenticator();
    codes.setPublicId("recovery-1");
    codes.setSecret(BackupOTP.hash("abcd1234") + "," + BackupOTP.hash("efgh5678"));
    BackupOTP backup = new BackupOTP(Database.open());

    String c1 = backup.issueChallenge(codes, null).getChallenge().getId();
    // Case and the dash are ignored when the answer is matched against the hashes.
    assertEquals(ChallengeResult.SUCCESS, backup.verifyChallenge(codes, c1, "ABCD-1234"));
    assertEquals(BackupOTP.hash("efgh5678"), codes.getSecret());

    String c2 = backup.issueChallenge(codes, null).getChallenge().getId();
    // A space is not ignored, and a null answer is a plain failure rather than an exception.
    assertEquals(ChallengeResult.FAILURE, backup.verifyChallenge(codes, c2, "abcd 1234"));
    assertEquals(ChallengeResult.FAILURE, backup.verifyChallenge(codes, c2, null));
    assertEquals(ChallengeResult.SUCCESS, backup.verifyChallenge(codes, c2, "efgh5678"));
    assertEquals("", codes.getSecret());
  }
}
