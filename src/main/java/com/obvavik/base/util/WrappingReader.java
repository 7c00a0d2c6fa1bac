package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader which wraps the content of another reader between a prefix and a suffix, for example
 * to give a sequence of XML elements a single root element.
 */
public final class WrappingReader extends Reader {

  private final Reader reader;
  private final String prefix;
  private final String suffix;

  /** 0: reading the prefix, 1: the wrapped reader, 2: the suffix. */
  private int part = 0;
  private int pos = 0;

  public WrappingReader(Reader reader, String prefix, String suffix) {
    this.reader = reader;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  @Override
  public int read(char[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    while (true) {
      if (this.part == 1) {
        int n = this.reader.read(buf, off, len);
        if (n >= 0) return n;
        this.part = 2;
        this.pos = 0;
      }
      String s = this.part == 0 ? this.prefix : this.suffix;
      if (this.pos < s.length()) {
        int n = Math.min(len, s.length() - this.pos);
        s.getChars(this.pos, this.pos + n, buf, off);
        this.pos += n;
        return n;
      }
      if (this.part == 2) return -1;
      this.part = 1;
    }
  }

  @Override
  public void close() throws IOException {
    this.reader.close();
  }
}
