// Stands in for the maker's library (com.obvavik.common), which is not available: written from its callers.
package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads a text file whose encoding is not known. */
public final class CharsetDetector {

  private CharsetDetector() {}

  /** @return the text of the file: by its byte order mark, else UTF-8 if it is valid UTF-8, else windows-1252 */
  public static CharBuffer decode(File file) throws IOException {
    byte[] b = Files.readAllBytes(file.toPath());
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
      return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b, 3, b.length - 3));
    if (b.length >= 2 && ((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF || (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE))
      return StandardCharsets.UTF_16.decode(ByteBuffer.wrap(b));
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
    } catch (CharacterCodingException ex) {
      return Charset.forName("windows-1252").decode(ByteBuffer.wrap(b));
    }
  }
}
