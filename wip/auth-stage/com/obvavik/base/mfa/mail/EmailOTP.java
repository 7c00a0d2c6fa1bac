package com.obvavik.base.mfa.mail;

import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One-time codes sent to the member by email.
 *
 * <p>A six-digit code is sent with the {@code mfa_code} email template (notification attribute
 * {@code code}); it is valid while its challenge is.
 */
public final class EmailOTP implements ChallengeIssuer, ChallengeVerifier {

  private final Database db;

  public EmailOTP(Database db) {
    this.db = db;
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws Exception {
    String code = ChallengeManager.newCode();
    Challenge challenge = ChallengeManager.singleton().create(authenticator, code);
    EmailSender sender = new EmailSender(EmailTemplate.mfa_code);
    sender.setNotificationAttributes(Map.of("code", code));
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeMember(member, true);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    sender.setDefaultSubject("OBVAVIK: Verification code");
    sender.addRecipient(member, null);
    sender.send(this.db, null, false);
    return ChallengeRequest.issued(challenge);
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    return ChallengeManager.singleton().verify(authenticator, challengeId, c -> c.matches(response));
  }

}
