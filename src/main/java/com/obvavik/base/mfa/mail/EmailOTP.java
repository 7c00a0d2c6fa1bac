package com.obvavik.base.mfa.mail;

import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * One-time codes sent to the member by email.
 *
 * <p>A six-digit code is sent in a plain text email; it is valid while its challenge is.
 */
public final class EmailOTP implements ChallengeIssuer, ChallengeVerifier {

  private final Database db;

  public EmailOTP(Database db) {
    this.db = db;
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws Exception {
    String code = ChallengeManager.newCode();
    // Sent as plain text, as the error reports are: no email template has such a code
    EmailSender sender = new EmailSender(null);
    sender.setDefaultSubject("Verification code");
    sender.setFromObvaVik();
    sender.addRecipient(member, null);
    sender.setContent((String) null, "Your verification code is " + code
        + "\n\nIt is valid for five minutes. If you did not try to sign in, ignore this email.");
    sender.send(this.db, null, false);
    Challenge challenge = ChallengeManager.singleton().create(authenticator, code);
    return ChallengeRequest.issued(challenge);
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    return ChallengeManager.singleton().verify(authenticator, challengeId, c -> c.matches(response));
  }

}
