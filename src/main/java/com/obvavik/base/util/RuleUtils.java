package com.obvavik.base.util;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used when processing URL.
 *
 */
public final class RuleUtils {

  /**
   * Used for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RuleUtils.class);

  /**
   * Characters that are illegal in file names.
   */
  private static final String ILLEGAL_FILENAME_CHARS = "/\\?%*:|<>\"";

  /**
   * Horizontal tab.
   */
  private static final int HT = 9;

  /**
   * Line feed.
   */
  private static final int LF = 10;

  /**
   * Carriage return.
   */
  private static final int CR = 13;

  /**
   * Space.
   */
  private static final int SP = 32;

  /**
   * Delete.
   */
  private static final int DEL = 127;

  /**
   * Application program command (last C1 control character).
   */
  private static final int APC = 159;

  /**
   * Source of randomness for generated passwords.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * No instances made of this class.
   */
  private RuleUtils() {
  }

  /**
   * Returns true if the mediatype is XML based. XML-based types are:
   *
   * <ul>
   * <li>text/xml</li>
   * <li>application/xml</li>
   * <li>text/xml-external-parsed-entity</li>
   * <li>application/xml-external-parsed-entity</li>
   * <li>application/xml-dtd</li>
   * <li>any type ending with +xml</li>
   * </ul>
   *
   * @param mtype The MIME type of the resource
   * @return true if the mediatype is XML based
   */
  public static boolean isXMLMediaType(String mtype) {
    return ("text/xml".equals(mtype) ||
            "application/xml".equals(mtype) ||
            "text/xml-external-parsed-entity".equals(mtype) ||
            "application/xml-external-parsed-entity".equals(mtype) ||
            "application/xml-dtd".equals(mtype) ||
            mtype != null && mtype.endsWith("+xml"));
  }

  /**
   * Converts a list of delimited or separated strings to an array of strings.
   *
   * <p>Sample of result:
   * <pre>
   *   delimitedToArray("a;b;c", ";") -> { "a", "b", "c" }
   *   delimitedToArray("a b c", " ") -> { "a", "b", "c" }
   * </pre>
   *
   * @param data      The string to split
   * @param delimiter The delimiter used to split a string.
   * @return An array of strings or <code>null</code> if the data is <code>null</code> or has no tokens.
   */
  public static String[] delimitedToArray(String data, String delimiter) {
    if (data == null)
      return null;
    String[] res = null;
    StringTokenizer st = new StringTokenizer(data, delimiter);
    int length = st.countTokens();
    if (length > 0) {
      res = new String[length];
      for (int i = 0; i < length; i++) {
        res[i] = st.nextToken();
      }
    }
    return res;
  }

  /**
   * Converts a list of delimited or separated strings to an array of strings keeping
   * empty strings (as oppose to {@link #delimitedToArray(String, String)}.
   *
   * <p>Sample of result:
   * <pre>
   *   delimitedEmptyToArray("a;b;;", ";", " ") -> { "a", "b", " ", " " }
   *   delimitedEmptyToArray("a;b;;c", ";", "-") -> { "a", "b", "-", "c" }
   *
   *   The last two cases will return an array with 4 elements.
   * </pre>
   *
   * @param data      The string to split
   * @param delim     The delimiter used to split a string.
   * @param emptyStr  The string used to replace empty occurrences of the delimiter.
   * @return An array of strings (if the input string was not null).
   */
  public static String[] delimitedEmptyToArray(String data, String delim, String emptyStr) {
    StringTokenizer st = null;
    int length = 0;
    String[] res = null;
    if (data != null) {
      st = new StringTokenizer(data, delim, true);
      length = st.countTokens();
      if (length > 0) {
        // Count the delimiters
        int delims = 0;
        String token = null;
        for (int i = 0; i < length; i++) {
          if (delim.equals(st.nextToken())) {
            delims++;
          }
        }
        res = new String[delims + 1];
        st = new StringTokenizer(data, delim, true);
        for (int i = 0; i < delims + 1; i++) {
          if (st.hasMoreTokens()) {
            token = st.nextToken();
            if (delim.equals(token)) {
              res[i] = emptyStr;
            } else {
              res[i] = token;
              if (st.hasMoreTokens()) {
                st.nextToken();
              }
            }
          } else {
            res[i] = emptyStr;
          }
        }
      }
    }
    return res;
  }

  /**
   * Returns the value if the value is not <code>null</code>, otherwise the
   * specified default.
   *
   * <p>For example
   *
   * <pre>
   *   defaultValue(null, "java")                           -> "java"
   *   defaultValue("java interpreter", "java compiler")    -> "java interpreter"
   * </pre>
   *
   * @param value   The value to return.
   * @param def     The default value to return if the value was <code>null</code>.
   * @return <code>value</code> or <code>def</code> if <code>value</code> is <code>null</code>.
   */
  public static String defaultValue(String value, String def) {
    if (value == null) {
      return def;
    }
    return value;
  }

  /**
   * Returns an encoded string for the specified key used for passwords.
   *
   * @param key  a non-encoded key string.
   * @return an encoded key string or <code>null</code> in case of error.
   */
  public static String encodeKey(String key) {
    String hash = null;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(key.getBytes(StandardCharsets.ISO_8859_1));
      hash = MimeUtility.encodeWord(new String(sha.digest(), "ISO-8859-1"), "ISO-8859-1", "B");
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Unable to encode key", ex);
    } catch (UnsupportedEncodingException ex) {
      LOGGER.error("Unable to encode key", ex);
    }
    return hash;
  }

  /**
   * Generates a random password. Useful for resetting passwords.
   *
   * @return A password.
   */
  public static String generatePassword() {
    String password = encodeKey(Long.toString(RANDOM.nextLong())+System.currentTimeMillis());
    // take 10 characters from the encoded hash
    password = password.substring(19, 29);
    // replace some problematic characters
    password = password.replaceAll("\\W", "X").toLowerCase();
    password = password.replace('1','2');
    password = password.replace('l','z');
    password = password.replace('0','9');
    password = password.replace('o','p');
    return password;
  }

  /**
   * Generates a random password of the specified length. Useful for resetting passwords.
   *
   * @param length The length of the password, from 1 to 29.
   * @throws IllegalArgumentException if the specified length is either too large or too small
   * @return A password.
   */
  public static String generatePassword(int length) {
    if (length < 1 || length > 29)
      throw new IllegalArgumentException("Password length must be from 1 to 29, not: "+length);

    String password = encodeKey(Long.toString(RANDOM.nextLong())+System.currentTimeMillis()).substring(15, 42)
        + encodeKey(Long.toString(RANDOM.nextLong())+System.currentTimeMillis()).substring(15, 42);
    // take the requested number of characters from the encoded hashes
    password = password.substring(54 - length);
    // replace some problematic characters
    password = password.replaceAll("\\W", "X").toLowerCase();
    password = password.replace('1','2');
    password = password.replace('l','z');
    password = password.replace('0','9');
    password = password.replace('o','p');
    return password;
  }

  /**
   * Remove a jsessionid portion from a path.
   *
   * @param path    some path
   *
   * @return path without jsessionid.
   */
  public static String removeJsessionid(String path) {
    int i = path.indexOf(";jsessionid=");

    if (i != -1) {
      int j = path.indexOf(";", i + 1);
      if (j != -1) {
        return path.substring(0, i) + path.substring(j);
      } else {
        return path.substring(0, i);
      }

    }
    return path;
  }

  /**
   * Computes the full path from a relative resource path.
   *
   * @param folder     The folder of the resource
   * @param relativePath     The relative path
   * @return The full path
   */
  public static String computeFullPath(String folder, String relativePath) {
    String myFolder = folder.endsWith("/") ? folder.substring(0, folder.length()-1) : folder;
    String myPath = relativePath.replace("/./", "/").replaceFirst("^\\./", "");
    while (myPath.startsWith("../")) {
      myPath = myPath.substring(3);
      myFolder = myFolder.replaceAll("/[^/]+$", "");
    }
    return myFolder + '/' + myPath;
  }

  /**
   * Extract the filename from a URLPath. The filename is defined as
   * everything after the last "/".
   * @param urlPath The url path to check
   *
   * @return filename or an empty string if nothing was found.
   */
  public static String getFilename(String urlPath) {
    String filename = "";
    if (urlPath != null) {
      int j = urlPath.lastIndexOf('/');
      if (j != -1)
        filename = urlPath.substring(j + 1);
    }
    return filename;
  }

  /**
   * Encode fields in a path in order to keep the special character "/" while
   * applying the URL Encode to each part of the path.
   *
   * @param filepath     The filepath to encode.
   *
   * @return the filepath encoded.
   */
  public static String URLEncodeFilepath(String filepath) {
    return URLEncodeFilepath(filepath, StandardCharsets.UTF_8);
  }

  /**
   * @see #URLEncodeFilepath(String)
   * @param filepath the filepath to encode
   * @param charset the charset to use to encode the filepath
   * @return the filepath encoded.
   */
  public static String URLEncodeFilepath(String filepath, Charset charset) {
    try {
      StringBuilder path = new StringBuilder();
      // do per path part and encode, then re-add the "/"
      String fp = filepath;
      while (fp.indexOf('/') != -1) {
        path.append(URLEncoder.encode(fp.substring(0, fp.indexOf('/')), charset.name())).append('/');
        fp = fp.substring(1 + fp.indexOf('/'));
      }
      // add the last path
      path.append(URLEncoder.encode(fp, charset.name()));
      return Rules.URIDBPathToEncodedPath(path.toString());

    } catch (UnsupportedEncodingException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Determines whether the given string contains URL, URI or URN characters
   * which are outside the common printable US-ASCII range or are unsafe.
   * @param s the string to check
   *
   * @return <code>true</code> if the string contains invalid URL characters;
   * <code>false</code> otherwise.
   */
  public static boolean containsInvalidURLChars(String s) {
    if (s != null) {
      for (char c: s.toCharArray()) {
        if (c < '!' || c > '~') return true;
        if (c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}' || c == '[' || c == ']') return true;
      }
    }
    return false;
  }

  /**
   * Encode the URL Parameters and normalize the format. As per specifications,
   * http and https are only valid protocol supported. Parameters and values are
   * encoded and sorted.
   *
   * @param uriString The String representing the uri
   * @return A normalized URL object
   * @throws MalformedURLException If the URL is invalid, not http or https, or its host is not valid
   */
  public static URL URLEncodeNormalize(String uriString) throws MalformedURLException {
    return URLEncodeNormalize(uriString, true);
  }

  /**
   * Encode the URL Parameters and normalize the format. As per specifications,
   * http and https are only valid protocol supported. Parameters and values are
   * encoded and optionally sorted.
   *
   * @param uriString The String representing the uri
   * @param orderParams Whether the parameters should be sorted
   * @return A normalized URL object
   * @throws MalformedURLException If the URL is invalid, not http or https, or its host is not valid
   */
  public static URL URLEncodeNormalize(String uriString, boolean orderParams) throws MalformedURLException {
    try {
      URL url = new URL(uriString);
      // check and sanitise protocol
      String protocol = url.getProtocol();
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
        throw new MalformedURLException("Only "+"http"+" and "+"https"+" are supported.");

      //check that the host doesn't contain invalid characters
      if (!Rules.isValidHost(url.getHost())) {
        throw new MalformedURLException("Host is not valid.");
      }
      // check port
      int port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();

      // encode path
      String path = url.getPath();
      StringBuilder npath = new StringBuilder();
      if (containsInvalidURLChars(path)) {
        // encode parts
        String[] p_ps = path.split("/");
        for (String p : p_ps) {
          if (!"".equals(p)) {
            npath.append("/").append(URLEncoder.encode(p, "utf-8"));
          }
        }
        path = npath.toString();
      }
      while (path.endsWith("/"))
        path = path.substring(0, path.length()-1);

      path = path.replaceAll("\\+", "%20");

      // merge/normalize queries
      String query = url.getQuery();
      StringBuilder nquery = new StringBuilder();
      List<String> pl = new ArrayList<String>();
      String param = null;

      if (query != null) {
        query = query.replaceAll("%20", "+");

        for (String param_s : query.split("&"))
          pl.add(param_s);
        // sort
        if (orderParams)
          Collections.sort(pl);

        // now add the params
        for (Iterator<String> pi = pl.iterator(); pi.hasNext(); ) {
          String name = null, value = null;
          param = pi.next();
          int i = param.indexOf('=');
          // encode if required
          if (i != -1) {
            // encode name
            name = param.substring(0, i);
            if (containsInvalidURLChars(name))
              name = URLEncoder.encode(name, "utf-8");
            // encode value
            value = param.substring(i+1);
            if (containsInvalidURLChars(value))
              value = URLEncoder.encode(value, "utf-8");
            // add the param
            nquery.append(name).append('=').append(value);
          } else {
            if (containsInvalidURLChars(param))
              param = URLEncoder.encode(param, "utf-8");
            // parameter without value
            nquery.append(param);
          }
          if (pi.hasNext())
            nquery.append('&');
        }
      }
      // rebuild
      String new_query = nquery.toString();
      String fragment = url.getRef();
      if (containsInvalidURLChars(fragment))
        fragment = URLEncoder.encode(fragment, "utf-8");

      return new URL(protocol, url.getHost(), port, path + ("".equals(new_query) ? "" : "?") + new_query + (fragment != null ? '#'+fragment : ""));
    } catch (UnsupportedEncodingException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Make some text safe to be displayed in XML.
   * Characters that cannot be part of an XML document are replaced by question marks.
   * Other characters are copied unchanged (no entities are used).
   *
   * @param text A string to parse
   * @param xml  The buffer to write the result to
   */
  public static void makeXMLCharacters(String text, StringBuffer xml) {
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (isLegalXMLChar(c))
          xml.append(c);
        else
          xml.append('?');
      }
    }
  }

  /**
   * Make some text safe to be displayed in XML.
   * Characters that cannot be part of an XML document are replaced by <code>?</code>.
   *
   * <ul>
   * <li><code>&amp;</code> => <code>&amp;amp;</code></li>
   * <li><code>&lt;</code>  => <code>&amp;lt;</code></li>
   * <li><code>&gt;</code>  => <code>&amp;gt;</code></li>
   * </ul>
   *
   * @param src A string to parse
   * @param xml The buffer to write the result to
   *
   * @see #isLegalXMLChar(char)
   */
  public static void makeXMLSafe(String src, StringBuffer xml) {
    if (src != null) {
      for (int i = 0; i < src.length(); i++) {
        char c = src.charAt(i);
        if (isLegalXMLChar(c)) {
          switch (c) {
            case '&': xml.append("&amp;");
                      break;
            case '<': xml.append("&lt;");
                      break;
            case '>': xml.append("&gt;");
                      break;
            default: xml.append(c);
          }
        } else {
          xml.append('?');
        }
      }
    }
  }

  /**
   * Simple method equivalent to the 2-arg {@link #makeXMLSafe(String, StringBuffer)}.
   *
   * @param text The text to process, if <code>null</code> then this method returns the empty string.
   *
   * @return The string with XML-safe characters.
   */
  public static String makeXMLSafe(String text) {
    if (text == null) return "";
    StringBuffer res = new StringBuffer(text.length());
    makeXMLSafe(text, res);
    return res.toString();
  }

  /**
   * Replace ilegal file name characters.
   * See {@link #toValidFilename}.
   *
   * @param src The string to process.
   *
   * @return A string with illegal file name characters replaced by '_'.
   */
  public static String replaceNonFilenameChars(String src) {
    if (src == null) return null;
    // trim leading/trailing dots and spaces
    while (src.startsWith(".") || src.startsWith(" "))
      src = src.substring(1);
    while (src.endsWith(".") || src.endsWith(" "))
      src = src.substring(0, src.length()-1);
    // remove extra whitespace
    src = src.trim();
    // replace any diacritics
    String out = Strings.removeDiacritics(src);
    // replace any invalid characters
    out = toValidFilename(out, '_');
    // return our output
    return replaceSubstring(out, "..", "_.");
  }

  /**
   * Replace ilegal folder (directory) characters.
   * See {@link #replaceNonFilenameChars(String)}.
   *
   * @param src A single folder.
   *
   * @return A string with illegal file name characters replaced by '_'.
   */
  public static String replaceNonFolderChars(String src) {
    return replaceNonFilenameChars(src);
  }

  /**
   * Replace ilegal folder (directory) characters but keeps slashes.
   * See {@link #replaceNonFilenameChars(String)}.
   *
   * @param src A path or a single folder.
   *
   * @return A string with illegal file name characters replaced by '_'.
   */
  public static String replaceNonFolderCharsKeepSlashes(String src) {
    StringBuilder newstr = new StringBuilder();
    while (src.indexOf('/') != -1) {
      // repeated slashes are collapsed, except at the start
      if (!src.startsWith("/") || newstr.length() == 0) {
        newstr.append(replaceNonFilenameChars(src.substring(0, src.indexOf('/')))).append('/');
      }
      src = src.substring(1 + src.indexOf('/'));
    }
    return newstr.append(RuleUtils.replaceNonFilenameChars(src)).toString();
  }


  /**
 * Replace characters that are not allowed in group URIs.
 *
 * @param src The string to process.
 *
 * @return A string with illegal group URI characters replaced by '_'.
 */
public static String replaceNonGroupURIChars(String src) {
  String clean = src;
  if (clean != null) {
    clean = clean.replace(' ', '_');
    clean = clean.replace('?', '_'); // Non-hierarchical path component
    clean = clean.replace('&', '_'); // Non-hierarchical path component
    clean = clean.replace('#', '_'); // fragment separator
    clean = clean.replace('%', '_'); // escape character
  
    clean = clean.replace('\'', '_');
    clean = clean.replace('"', '_');
    clean = clean.replace('<', '_');
    clean = clean.replace('\\', '_');
    clean = clean.replace(':', '_');
    clean = clean.replace('>', '_');
    clean = clean.replace('|', '_');
    clean = clean.replace('=', '_');
    clean = clean.replace('+', '_');
    clean = clean.replace('\n', '_');
    clean = clean.replace('\r', '_');
    clean = replaceSubstring(clean, "..", "_.");
  }
  return clean;
}

  /**
   * Replace all occurrences of a string in a buffer by another string.
   *
   * @param src   The source string, if <code>null</code>, this method returns <code>null</code>.
   * @param olds  The old string, if <code>null</code> or empty the source is returned unchanged.
   * @param news  The new string, if <code>null</code> the source is returned unchanged.
   *
   * @return the original string with the new ones.
   */
  public static String replaceSubstring(String src, String olds, String news) {
    if (src != null && olds != null && !"".equals(olds) && news != null) {
      int i = src.indexOf(olds);
      while (i != -1) {
        src = src.substring(0, i) + news + src.substring(i + olds.length());
        i = src.indexOf(olds, i + news.length());
      }
    }
    return src;
  }

  /**
   * Replace all illegal file name characters by the specified character.
   *
   * The following characters are considered as illegal:
   * <ul>
   * <li><code>/</code></li>
   * <li><code>\</code></li>
   * <li><code>?</code></li>
   * <li><code>%</code></li>
   * <li><code>*</code></li>
   * <li><code>:</code></li>
   * <li><code>|</code></li>
   * <li><code>&lt;</code></li>
   * <li><code>&gt;</code></li>
   * <li><code>"</code></li>
   * <li>characters with code &lt; 32</li>
   * <li>characters with codes >= 127</li>
   * </ul>
   *
   * @param src  The source string.
   * @param r the character used to replace the illegal characters.
   *
   * @return     The clean string.
   *
   * @throws IllegalArgumentException if r is an illegal character.
   */
  public static String toValidFilename(String src, char r) {
    if (src == null) return null;
    if (!isLegalFileNameChar(r))
      throw new IllegalArgumentException("Cannot replace illegal characters by illegal character '"+r+"'");
    StringBuilder toreturn = new StringBuilder();
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if (isLegalFileNameChar(c)) {
        toreturn.append(c);
      } else {
        toreturn.append(r);
      }
    }
    return replaceSubstring(toreturn.toString(), "..", Character.toString(r) + ".");
  }

  /**
   * @param c the character to test.
   * @return true if the specified character can be used a filename character,
   * false otherwise.
   */
  public static boolean isLegalFileNameChar(char c) {
    return ILLEGAL_FILENAME_CHARS.indexOf(c) == -1
        && c >= SP && c < DEL;
  }

  /**
   * Used by {@link RuleUtils#makeXMLSafe(String, StringBuffer)} to ensure that a given character
   * is legal in an XML document.
   *
   * @param c The character to check
   * @return <code>true</code> if the character is legal in an XML document
   */
  private static boolean isLegalXMLChar(char c) {
    return ((c >= SP || c == HT || c == LF || c == CR) &&
            (c < DEL || c > APC));
  }

}
