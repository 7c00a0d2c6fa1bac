/*
 * STAND-IN: the SMS gateway the application used can't be had. This provider does not send any
 * SMS; it writes each message to a text file in a folder (global setting mfaSMSFolder, by default
 * "obvavik-sms" in the temporary folder) and logs that it did, so a test or a person can read it.
 */
package com.obvavik.base.mfa.sms;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * Stand-in SMS provider that writes messages to files in a folder instead of sending them.
 */
final class FolderSMSProvider extends SMSOTP {

  @Override
  protected void send(String phone, String text) throws IOException {
    Path folder = Path.of(GlobalSettings.getString("mfaSMSFolder", System.getProperty("java.io.tmpdir") + "/obvavik-sms"));
    Files.createDirectories(folder);
    Path file = folder.resolve(phone.replaceAll("[^0-9+]", "") + "-" + System.nanoTime() + ".txt");
    Files.writeString(file, text, StandardCharsets.UTF_8);
    LoggerFactory.getLogger(FolderSMSProvider.class).info("SMS to {} not sent (stand-in), written to {}", phone, file);
  }

}
