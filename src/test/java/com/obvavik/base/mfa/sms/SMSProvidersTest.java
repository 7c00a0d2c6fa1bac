/*
 * With mfaSMSFolder set, the default SMS provider writes each message to a file in that folder,
 * which lets the test read the code back. The challenge id and the code from that file then go to
 * verifyChallenge, which uses the challenge up on success.
 */
package com.obvavik.base.mfa.sms;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Authenticator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMSProvidersTest {

  @Test
  void codeSentBySMSIsVerified(@TempDir Path dir) throws Exception {
    Path sms = dir.resolve("sms");
    // Forward slashes keep a Windows path from being read with backslash escapes.
    Files.writeString(dir.resolve("global.properties"), "mfaSMSFolder=" + sms.toString().replace('\\', '/') + "\n");
    GlobalSettings.setup(dir.resolve("global.properties").toFile());
    Authenticator phone = new Authenticator();
    phone.setPublicId("sms-1");
    phone.setPhone("+61 400 000 001");
    SMSOTP provider = SMSProviders.getDefault();

    String challenge = provider.issueChallenge(phone, null).getChallenge().getId();
    List<Path> sent = Files.list(sms).toList();
    assertEquals(1, sent.size());
    // The file name starts with the phone number stripped of spaces, then a dash.
    assertTrue(sent.get(0).getFileName().toString().startsWith("+61400000001-"));
    Matcher m = Pattern.compile("\\d{6}").matcher(Files.readString(sent.get(0)));
    assertTrue(m.find());
    String code = m.group();
    String wrong = code.equals("123456") ? "654321" : "123456";
    assertEquals(ChallengeResult.FAILURE, provider.verifyChallenge(phone, challenge, wrong));
    // The leading space is tolerated; the success uses the challenge up, so the same code again is
    // refused.
    assertEquals(ChallengeResult.SUCCESS, provider.verifyChallenge(phone, challenge, " " + code));
    assertEquals(ChallengeResult.INVALID_CHALLENGE, provider.verifyChallenge(phone, challenge, code));
  }
}
