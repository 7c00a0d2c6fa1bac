package com.obvavik.base.document;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Implementations are found through TransclusionManager by media type, keyed on each entry of
 * getSupportedMediaTypes. For a type listed by two resolvers, the resolver registered last is
 * used.
 */
public interface TransclusionResolver {

  /**
   * @return The list of supported media types.
   */
  List<String> getSupportedMediaTypes();

  /**
   * @param content The PSML content to check
   *
   * @return <code>true</code> if the transclusions need to be resolved
   */
  boolean hasTransclusions(String content);

  /**
   * Resolve the transclusions for the given content.
   *
   * @param in     The input reader
   * @param out    Where the content gets written to
   * @param db     The database (read)
   * @param user   The user details
   *
   * @throws IOException If a problem occurs
   */
  void resolveTransclusions(Reader in, Writer out, Database db, UserDetails user) throws IOException;

}
