package com.obvavik.base.rule;

/**
 * Rules regarding the content of messages.
 *
 */
public final class ContentRule {

  /** Maximum size of a title derived from message content. */
  public static final int MAX_TITLE = 40;

  private ContentRule() {}

  /**
   * Returns the text unchanged.
   */
  public static String formatText(String text) {
    return text;
  }

  /**
   * Automatically generate a title for some content.
   */
  public static String getTitleFromContent(String content) {
    // Null gives an empty title.
    if (content == null) return "";
    String cont = content.trim();
    String reply = "Re: ";
    // The title stops at the first newline and is capped at 40 characters, or 44 when it starts
    // with "Re: ", so the prefix is not counted.
    int max = cont.length();
    int cr = cont.indexOf("\n");
    if (cr != -1)
      max = cr;
    if (cont.startsWith(reply)) {
      if (max > (MAX_TITLE + reply.length())) {
        max = MAX_TITLE + reply.length();
      }
    } else if (max > MAX_TITLE)
      max = MAX_TITLE;
    return cont.substring(0, max).trim();
  }
}
