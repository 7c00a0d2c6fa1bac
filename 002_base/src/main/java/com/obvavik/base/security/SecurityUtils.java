package com.obvavik.base.security;

import com.obvavik.base.FoundationException;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Base64;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility methods for the security package.
 *
 */
public final class SecurityUtils {

   /**
    * Logger.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

   // Constants for cookie
   // ------------------------------------------------------------------------------------------

   /**
    * Token cookie.
    */
   public static final String COOKIE_NAME_TOKEN = "pslogin.token";

   /**
    * User cookie.
    */
   public static final String COOKIE_NAME_USER = "pslogin.cookie1";

   /**
    * Password cookie.
    */
   public static final String COOKIE_NAME_PASSWORD = "pslogin.cookie2";

   /**
    * String constant for the ignore login cookie value.
    */
   public static final String IGNORE_LOGIN_COOKIE = "pslogin.ignore.cookie";

   /**
    * The name of the login servlet.
    */
   private static final String LOGIN_SERVLET = "com.obvavik.Login";

   /**
    * The name of the login page.
    */
   private static final String LOGIN_PAGE = "login";

   // Internal consts
   // ------------------------------------------------------------------------------------------

   /**
    * Number of rounds to go through (for the cookie encoding).
    */
   private static final int KEY_ITERATION_COUNT = 500;

   /**
    * Property name for the password algorithm setting
    */
   private static final String PASSWORD_ALGORITHM_PROPERTY = "passwordAlgorithm";

   /**
    * Default password algorithm.
    */
   private static final String PASSWORD_ALGORITHM_DEFAULT = "s5";

   /**
    * Salt length in bytes
    */
   private static final int SALT_LENGTH_BYTES = 8;

   /**
    * Base64 encoded salt length in characters (8 bytes -> 12 chars).
    */
   private static final int SALT_LENGTH_CHAR = 12;

   /**
    * Hashed password length in characters
    * 256 bits -> 32 bytes
    * 32 bytes as base64 is -> 44 chars
    * As the s? prefix is at the start of the string, then the salt, then the sha-256 hash
    * the total is 2 + SALT_LENGTH_CHAR + 44
    */
   private static final int PASSWORD_LENGTH_CHAR = 2 + SALT_LENGTH_CHAR + 44;

   /**
    * The "ISO-8859-1" character encoding scheme.
    */
   private static final String ISO88591 = "ISO-8859-1";

   /**
    * The login transaction name in the session.
    */
   private static final String LOGIN_TRANSACTION_NAME = "Login";

   /**
    * The session attribute for the member Id.
    */
   private static final String SESSION_MEMBERID = "ps-memberid";

   /**
    * The session attribute for the username.
    */
   public static final String SESSION_USERNAME = "ps-username";

   /**
    * The session attribute for the archived groups setting.
    */
   private static final String ARCHIVED_GROUPS_OBJECT = "ps-archived-groups";

   /**
    * The request attribute for the member Id.
    */
   public static final String REQUEST_MEMBERID = "ps-memberid";

   /**
    * The request attribute for the username.
    */
   public static final String REQUEST_USERNAME = "ps-username";

   // FUNCTIONS
   // ------------------------------------------------------------------------------------------

   /**
    * Only a static utility class.
    */
   private SecurityUtils() {
   }

   /**
    * Validate username and password against database.
    *
    * <p>If validation is successful the correct username (ie with the correct case) is
    * placed in credentials[0].
    *
    * @param db          is the database to look up
    * @param credentials is a non-null array of length at least two with username in [0]
    *                    and password in [1].
    * @param remoteIP    the Ip address of the client machine
    *
    * @return whether username and password validation was successful
    *
    * @throws LockedAccountException if the account has been locked - this is thrown immediately to
    *                                to return a specific error message (although valid credentials
    *                                have not been provided!)
    */
  public static boolean checkPassword(Database db, String[] credentials, String remoteIP)
      throws LockedAccountException {

    if (credentials.length < 2) {
      return false;
    }

    boolean res = false;
    String username = credentials[0];
    String password = credentials[1];

    // Force the enforcement of the bad login counter regardless
    // password or user.
    if (AccountLockout.isLoginLocked(username)) {
      throw new LockedAccountException(username);
    }

    try {

      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem == null) {
        mem = DatabaseQuery.getMemberByEmail(db, username);
      }

      if (checkApiAccount(username) && !checkApiAccountIP(remoteIP)) {
        mem = null;

      } else if (mem != null) {

        String stored_password = mem.getPassword();

        // check the new password style
        if (checkPassword(password, stored_password)) {
          res = true;

        // check the previous password (using the username)
        } else if (stored_password.startsWith("=?ISO-8859-1?")
            && checkPassword(mem.getUsername(), stored_password)) {
          res = true;
        }

      }

      if (res) {
        credentials[0] = mem.getUsername();
        AccountLockout.unlockLogin(username);

      } else {
        if (!checkApiAccount(username)) {
          AccountLockout.badLogin(username);
        }
        if (mem == null) {
          try {
            encodeAndSaltPassword(password == null? "a password" : password);
          } catch (FoundationException ex) {
            LOGGER.debug("Failed to encode password", ex);
          }
        }
      }

    } catch (DatabaseException ex) {
      ex.printStackTrace();

    } catch (FoundationException ex) {
      ex.printStackTrace();
    }

    return res;
  }

  /**
   * Validate password against stored password.
   *
   * <p>This is to provide support for older passwords that use only SHA-1.
   *
   * @param enteredPassword   There password that was entered
   * @param storedPassword    the stored password
   *
   * @return whether password validation was successful
   *
   * @throws FoundationException If the stored password format or algorithm is not recognized.
   */
  public static boolean checkPassword(String enteredPassword, String storedPassword) throws FoundationException {
    if (storedPassword.startsWith("=?ISO-8859-1?")) {
      return encodePassword(enteredPassword).equals(storedPassword);
    } else if (storedPassword.length() == PASSWORD_LENGTH_CHAR) {
      String alg = storedPassword.substring(0, 2);
      String salt = storedPassword.substring(2, 2 + SALT_LENGTH_CHAR);
      String hash = storedPassword.substring(2 + SALT_LENGTH_CHAR);
      return encodePassword(enteredPassword, salt, alg).equals(hash);
    }
    throw new FoundationException("Unrecognized password format");
  }

  /**
   * Checks if the given username is listed in the "apiAccountUsernames" setting.
   *
   * @param username the username to be checked
   *
   * @return true if it belongs to the list, false otherwise.
   */
  public static boolean checkApiAccount(String username) {
    String usernames = GlobalSettings.get("apiAccountUsernames", "") +",";
    return usernames.indexOf(username + ",") != -1;
  }

  /**
   * Checks if the given ip address is listed in the "apiAccountIPs" setting.
   *
   * @param ip the IP address to be checked
   *
   * @return true if it belongs to the list, false otherwise.
   */
  public static boolean checkApiAccountIP(String ip) {
    String ips = "," + GlobalSettings.get("apiAccountIPs", "").replace(" ", "") +",";
    return ips.indexOf("," + ip + ",") != -1;
  }

  /**
   * Check that the given member has the same password as the username.
   * @param mem   Member
   * @return  True if the username and password are the same
   *
   * @throws FoundationException If the stored password format or algorithm is not recognized.
   */
  public static boolean checkBlankPassword(Member mem) throws FoundationException {
    return checkPassword(mem.getUsername(), mem.getPassword());
  }

  /**
   * Generate a hash from the provided password.
   *
   * <p>This is to provide support for older passwords that use only SHA.
   *
   * @param password  The password to be hashed
   *
   * @return the hash password
   * @deprecated
   */
  @Deprecated
  public static String encodePassword(String password) {
    if (password == null) {
      return null;
    }
    String hash = null;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(password.getBytes(StandardCharsets.ISO_8859_1));
      byte[] p = sha.digest();

      hash = MimeUtility.encodeWord(new String(p, ISO88591), ISO88591, "B");

    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Unable to encode password", ex);
    } catch (UnsupportedEncodingException ex) {
      LOGGER.error("Unable to encode password", ex);
    }
    return hash;
  }

  /**
   * Generate a random salt and hash from the provided password.
   *
   * <p>The algorithm code and salt are prepended to the hashed password.
   *
   * <p>Both the salt and the hash are base64 encoded.
   *
   * @param password The password to be hashed
   *
   * @return the hash password
   *
   * @throws FoundationException If the password cannot be salted.
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    String salt = generateSalt();
    return encodePassword(password, salt);
  }

  /**
   * Generate a hash from the provided password and salt.
   *
   * <p>The algorithm code and salt are prepended to the hashed password.
   *
   * <p>Both the salt and the hash are base64 encoded.
   *
   * @param password The password to be hashed
   * @param salt     The salt used to generate the password
   *
   * @return the hash password
   *
   * @throws FoundationException If the password cannot be salted.
   */
  public static String encodePassword(String password, String salt) throws FoundationException {
    String alg = Settings.get("global", PASSWORD_ALGORITHM_PROPERTY, PASSWORD_ALGORITHM_DEFAULT);
    return alg + salt + encodePassword(password, salt, alg);
  }

  /**
   * Generate an hash from the provided password and salt
   *
   * @param password The password to be hashed
   * @param salt     The salt used to generate the password
   * @param algorithm The algorithm code ('s' followed by a digit)
   *
   * @return the hash password
   *
   * @throws FoundationException If the algorithm is not supported
   */
  public static String encodePassword(String password, String salt, String algorithm) throws FoundationException {
    try {
      int power;
      if (algorithm == null || algorithm.length() != 2 || algorithm.charAt(0) != 's')
        throw new FoundationException("Algorithm code not supported: " + algorithm);
      try {
        power = Integer.parseInt(Character.toString(algorithm.charAt(1)));
      } catch(NumberFormatException ex) {
        throw new FoundationException("Algorithm code not supported: " + algorithm);
      }

      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(Base64.decode(salt.toCharArray()));
      sha.update(password.getBytes(StandardCharsets.UTF_8));
      byte[] hash = sha.digest();

      // Calls digest 2^(11 + power) times
      double iter = Math.pow(2.0, 11 + power);
      for (int i = 0; i < iter; i++) {
        sha.reset();
        hash = sha.digest( hash );
      }

      // Encode the hash for storage
      return new String(Base64.encode(hash));

    } catch (NumberFormatException ex) {
      throw new FoundationException("Algorithm code not supported: " + algorithm);
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Generate a random salt used as part of the encoded password.
   *
   * @return  The salt
   */
  public static String generateSalt() {
    try {
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[SALT_LENGTH_BYTES];
      sr.nextBytes(salt);
      return new String(Base64.encode(salt));

    } catch (NoSuchAlgorithmException e) {
      throw new UnforeseenException(e);
    }
  }

  /**
   * A key to encode the cookie, unless the cookiePasswordKey global setting gives another
   */
  private static final String DEFAULT_COOKIE_KEY = "change-me-cookie-key";

  /**
   * Encode a password for a cookie using the PBE algorithm.
   *
   * @param password The password to be encoded
   *
   * @return  Encoded password
   */
  public static String encodePasswordForCookie(String password) {
    String hash = null;
    try {
      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[8];
      sr.nextBytes(salt);

      PBEKeySpec keyspec = new PBEKeySpec(GlobalSettings.get("cookiePasswordKey", DEFAULT_COOKIE_KEY).toCharArray(), salt, KEY_ITERATION_COUNT);
      SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey key = skf.generateSecret(keyspec);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      PBEParameterSpec paramspec = new PBEParameterSpec(salt, KEY_ITERATION_COUNT);
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
      cipher.init(Cipher.ENCRYPT_MODE, key, paramspec, sr);
      baos.write(salt);
      baos.write(cipher.doFinal(password.getBytes(ISO88591)));

      keyspec.clearPassword();
      hash = new String(Base64.encode(baos.toByteArray()));
      hash = hash.replace('+', '-');
      hash = hash.replace('/', '_');

    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Failed to create password (no such algorithm)", ex);

    } catch (GeneralSecurityException ex) {
      LOGGER.error("Failed to calculate password", ex);

    } catch (IOException ex) {
      LOGGER.error("Failed to write password", ex);
    }
    return hash;
  }

  /**
   * Decode a password for a cookie using the PBE algorithm.
   *
   * @param password The password to be decoded
   *
   * @return the decoded password
   */
  public static String decodePasswordForCookie(String password) {
    String hash = null;
    try {
      password = password.replace('-', '+');
      password = password.replace('_', '/');
      byte[] salt = new byte[8];

      StringBuilder sb = new StringBuilder(password);
      while (sb.length() % 4 != 0)
        sb.append("=");
      byte[] input = Base64.decode(sb.toString().toCharArray());
      if (input.length < 8) {
        return null;
      }

      System.arraycopy(input, 0, salt, 0, 8);
      PBEKeySpec keyspec = new PBEKeySpec(GlobalSettings.get("cookiePasswordKey", DEFAULT_COOKIE_KEY).toCharArray(), salt, KEY_ITERATION_COUNT);

      SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey key = skf.generateSecret(keyspec);

      PBEParameterSpec paramspec = new PBEParameterSpec(salt, KEY_ITERATION_COUNT);
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

      cipher.init(Cipher.DECRYPT_MODE, key, paramspec);

      byte[] output = cipher.doFinal(input, 8, input.length - 8);

      keyspec.clearPassword();
      hash = new String(output, ISO88591);

    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Failed to decode password for cookie (no such algorithm)", ex);

    } catch (GeneralSecurityException ex) {
      LOGGER.error("Failed to decode password for cookie", ex);

    } catch (IOException ex) {
      LOGGER.error("Failed to decode password for cookie", ex);
    }
    return hash;
  }

  /**
   * Get default user details include access to public group.
   *
   * @return  The default user details object
   */
  public static UserDetails getDefaultUserDetails() {
    UserDetails.Builder details = new UserDetails.Builder();
    details.setFlags("public", "");
    return details.build();
  }

  /**
   * Get the location from the WebTransaction object.
   *
   * @deprecated
   *
   * @param session   The HTTP session
   * @return          The location
   */
  @Deprecated
  public static String getLocation(HttpSession session) {
    WebTransaction wtr = new WebTransaction(session, LOGIN_TRANSACTION_NAME, false);
    return (String)wtr.get("location");
  }

  /**
   * Get user details from user.
   *
   * @param db          The database connection
   * @param archivedGroups  Whether to include archived groups
   * @param memberid    If the member id is null, then default user details are returned
   *
   * @return            The user details
   */
  public static UserDetails getUserDetails(Database db, boolean archivedGroups, Long memberid) {

    UserDetails.Builder details = new UserDetails.Builder();
    details.setFlags("public", "");

    if (memberid != null) {
      try {
        Member mem = DatabaseQuery.getMemberById(db, memberid);
        if (mem != null) {

          Collection<Membership> memberships = MemberForGroupRule.getMemberMemberships(
              mem.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)), true, db);

          for (Membership membership : memberships) {
            Group grp = membership.getGroup();

            // skip group if archived
            if (grp.getFlags() == null || grp.getFlags().indexOf('d') == -1 || archivedGroups) {
              Role role = membership.getRole();
              String flags = role == null? "" : role.getFlags();
              if (flags == null) flags = "";
              if (role != null && role.isEditor()) flags += 'c';

              details.setFlags(grp.getName(), flags);

              // Also flag the parent projects of hyphenated group names
              if (grp.getName().indexOf('-') != -1) {
                String grpname = grp.getName();
                while (grpname.indexOf('-') != -1) {
                  String projectname = grpname.substring(0, grpname.lastIndexOf('-'));
                  grpname = projectname;

                  if (details.contains(projectname)) continue;
                  Group project = DatabaseQuery.getGroupByName(db, projectname);
                  if (project != null && project.getFlags() != null && project.getFlags().indexOf('f') != -1)
                    details.setFlags(projectname, "gi");
                }
              }
            }
          }
        }

      } catch (DatabaseException ex) {
        LOGGER.error("Unable to get user details", ex);
      }
    }

    return details.build();
  }

  /**
   * Get user details from session.
   *
   * @param db      The database connection
   * @param session The user's session
   *
   * @return          The user details
   */
  public static UserDetails getUserDetails(Database db, HttpSession session) {
    // get member id from the session
    Long memberid = getSessionMemberId(session);
    // return default user details
    if (memberid == null)
      return getDefaultUserDetails();
    // the user is logged in
    UserDetailsManager user_manager = new UserDetailsManager();
    // try to get details from cache
    return user_manager.get(db, memberid, getArchivedGroups(session));
  }

  /**
   * @return whether the user details should include archived groups.
   *
   * @param session   The user's session
   */
  public static boolean getArchivedGroups(HttpSession session) {
    Boolean archived_groups = (Boolean) session.getAttribute(ARCHIVED_GROUPS_OBJECT);
    return archived_groups != null && archived_groups.booleanValue();
  }

  /**
   * @return Whether user is still logged in.
   *
   * @param req    The user's request
   */
  public static boolean isLoggedIn(HttpServletRequest req) {
    return getAuthenticatedMemberId(req) != null;
  }

  /**
   * @return The member ID stored in the session, or <code>null</code> if not logged in.
   *
   * @param session    The user's session
   */
  public static Long getSessionMemberId(HttpSession session) {
    return (Long) session.getAttribute(SESSION_MEMBERID);
  }

  /**
   * @return The member ID stored in the request attributes, or <code>null</code> if not authenticated.
   *
   * @param req   The user's request
   */
  public static Long getAuthenticatedMemberId(HttpServletRequest req) {
    return (Long)req.getAttribute(REQUEST_MEMBERID);
  }

  /**
   * Logout: note the transaction is not committed.
   *
   * @param db      The database connection
   * @param req     The user's request
   * @param res     The user's response
   *
   * @throws DatabaseException If thrown while removing the remember me cookie.
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    HttpSession session = req.getSession(true);
    logEvent(session, (String)session.getAttribute(SESSION_USERNAME), "logout");

    session.removeAttribute(SESSION_MEMBERID);
    session.removeAttribute(ARCHIVED_GROUPS_OBJECT);
    session.removeAttribute(SESSION_USERNAME);
    removeRememberMeCookie(db, req, res);
    session.setAttribute(IGNORE_LOGIN_COOKIE, "true");
    session.invalidate();
  }

  /**
   * Log event.
   *
   * @param session The user's session
   * @param username  The account logging the event
   * @param page      The page
   */
  private static void logEvent(HttpSession session, String username, String page) {
    AccessEvent access = AccessEvent.newInstance(session, username);
    access.setComponent("security", page);
    AccessLogger.track(access);
  }

  /**
   * Send the login page to the user
   *
   * @param req      The incoming request
   * @param res      The outgoing response
   *
   * @throws IOException      If thrown by dispatcher
   * @throws ServletException If thrown by dispatcher
   */
  public static void resource(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    HttpSession session = req.getSession(false);

    String login_path = "/page/" + LOGIN_PAGE;
    String location = null;

    // only logging in after a GET request
    if ("GET".equalsIgnoreCase(req.getMethod())) {
      location = req.getRequestURL().toString() + "?" +
          (req.getQueryString() != null && !"".equals(req.getQueryString())? req.getQueryString() + "&t=" : "t=") +
          new Date().getTime();

      // if using servlet filter, it has been wrapped in a proxy servlet
      if (req instanceof HttpServletRequestWrapper) {
        login_path = "/servlet/" + LOGIN_SERVLET;
      }
    }

    // save the location in the transaction
    if (session != null ) {

      WebTransaction wtr = new WebTransaction(session, LOGIN_TRANSACTION_NAME, false);

      // save location in the request context (would be removed if logged in)
      if (location != null) {
        wtr.add("location", location);
      }
    }

    // redirect...
    req.setAttribute("com.obvavik.http_method", "GET");
    req.getRequestDispatcher(login_path).forward(req, res);
  }

  /**
   * Set whether the user details should include archived groups.
   *
   * @param archived    Whether archived flag should be set
   * @param session     The user's session
   */
  public static void setArchivedGroups(boolean archived, HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS_OBJECT, Boolean.valueOf(archived));
  }

  /**
   * Update user detaills
   *
   * @param req   The user's request
   */
  public static void updateUserDetails(HttpServletRequest req) {
    // get member id
    Long memberid = getAuthenticatedMemberId(req);
    // only if logged in
    if (memberid != null) {
      // the user is logged in
      UserDetailsManager user_manager = new UserDetailsManager();
      // remove the cached details
      user_manager.remove(memberid);
    }
  }

  /**
   * Create a new session from a login.
   *
   * @param db        The database connection
   * @param username  The username
   * @param req       The user's request
   *
   * @return            That user's details
   */
  public static UserDetails login(Database db, String username, HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session != null) {
      session.invalidate();
    }

    session = req.getSession(true);
    UserDetails details = getDefaultUserDetails();

    try {
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem != null) {
        UserDetailsManager user_manager = new UserDetailsManager();
        user_manager.remove(mem.getId());
        session.setAttribute(SESSION_MEMBERID, mem.getId());
        session.setAttribute(ARCHIVED_GROUPS_OBJECT, Boolean.FALSE);
        session.setAttribute(SESSION_USERNAME, username);
        details = user_manager.get(db, mem.getId(), false);
        mem.setLastLogin(new Date());

      } else {
        LOGGER.error("Unable to login for username: {}", username);
      }

    } catch (QueryFailedException ex) {
      LOGGER.error("Unable login for username: {}", username, ex);
    }

    // track the event
    logEvent(session, username, "login");
    return details;
  }

  /**
   * Activate the provided account.
   *
   * @param req HTTP Request
   * @param db  The database connection
   * @param tr  The active transaction
   *
   * @throws FoundationException  If the password could not be parsed.
   * @throws DatabaseException    If the database reports an issue.
   */
  public static void activate(HttpServletRequest req, Database db, Transaction tr) throws FoundationException, DatabaseException {
    String key = req.getParameter("key");
    String keyUsername = req.getParameter("username");

    if (key != null && keyUsername != null) {
      Member mem = DatabaseQuery.getMemberByUsername(db, keyUsername);
      if (mem != null) {
        boolean activated = MemberRule.isMemberActivated(mem);

        if (!activated) {
          // check password
          key = SecurityUtils.decodePasswordForCookie(key);
          boolean validPassword = key != null && SecurityUtils.checkPassword(key, mem.getPassword());

          if (validPassword) {
            mem.setSubmitPref(Flags.remove(mem.getSubmitPref(), 'u'));
            mem.setActivated(new Date());
            SecurityUtils.login(db, keyUsername, req);
            tr.commitAndStart();
          }
        }
      }
    }
  }

  /**
   * Remember Me Cookie.
   *
   * <p>Issues a new Remember Me Token for the member and sets it as a cookie.</p>
   *
   * @param db   Database to use
   * @param req  Request to use
   * @param res  Response to use
   * @param member Member to set token for
   *
   * @throws DatabaseException If tokens cannot be accessed/set.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member member)
      throws DatabaseException {
    PersistentToken token = PersistentToken.issuePSToken(
        db,
        member,
        PersistentToken.Purpose.remember_me,
        req.getHeader("User-Agent"),
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.REMEMBER_ME));

    Cookies.setCookie(res, COOKIE_NAME_TOKEN,
        member.getId().toString() + '!' + token.getActualToken(),
        true);
  }

  /**
   * Checks if a member should be logged in based on Remember Me Tokens.
   *
   * @param db  Database to use
   * @param req  Request to use
   * @param res  Response to use
   *
   * @return Member to log in or <code>null</code> if no authorized token.
   *
   * @throws DatabaseException If tokens cannot be accessed/set.
   */
  public static Member checkRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    HttpSession session = req.getSession(true);
    if ("true".equals(session.getAttribute(IGNORE_LOGIN_COOKIE)))

      // user has logged out
      return null;

    String tokenString = Cookies.getCookieValue(req, COOKIE_NAME_TOKEN);

    if (tokenString == null)
      // no token cookie
      return null;

    try {
      int i = tokenString.indexOf('!');
      if (i == -1)
        return null;

      String memberid = tokenString.substring(0, i);
      tokenString = tokenString.substring(i + 1);

      Member member = DatabaseQuery.getMemberById(db, Long.valueOf(memberid));
      if (member == null)
        return null;

      PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.remember_me) || token.hasExpired()) {
        return null;
      }

      // Replace the used token with a newly issued one
      token.delete(db);
      setRememberMeCookie(db, req, res, member);

      return member;

    } catch (NumberFormatException ex) {
      // bad token cookie
      return null;
    }
  }

  /**
   * Remove Remember Me Cookie.
   *
   * <p>Removes any Remember Me Cookie and its associated token from
   * the database.</p>
   *
   * @param db   Database to use
   * @param req  Request to use
   * @param res  Response to use
   *
   * @throws DatabaseException If cannot delete token.
   */
  public static void removeRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    String tokenString = Cookies.getCookieValue(req, COOKIE_NAME_TOKEN);

    if (tokenString != null) {
      try {
        int i = tokenString.indexOf('!');
        if (i != -1) {
          String memberid = tokenString.substring(0, i);
          tokenString = tokenString.substring(i + 1);

          Member member = DatabaseQuery.getMemberById(db, Long.valueOf(memberid));
          if (member != null) {
            PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
            if (token != null && token.hasPurpose(PersistentToken.Purpose.remember_me)) {
              token.delete(db);
            }
          }
        }
      } catch (NumberFormatException ex) {
        // bad token cookie: just remove it
      }
    }
    Cookies.removeCookie(res, COOKIE_NAME_TOKEN);
  }

  /**
   * Password configuration object
   */
  private static volatile PasswordConfig config = null;

  /**
   * @return the password configuration.
   */
  public static PasswordConfig getPasswordConfig() {
    if (config == null) {
      config = loadPasswordConfig();
    }
    return config;
  }

  /**
   * Check if the password is at least the level required.
   *
   * @param password The password to check
   * @param level    The minimum level of security
   *
   * @return   <code>true</code> if at leaste equally secure to the level,
   *           <code>false</code> otherwise.
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    PasswordConfig c = getPasswordConfig();
    PasswordMeter meter = new PasswordMeter(c);
    return meter.isAtLeast(password, level);
  }

  /**
   * Reloads the password configuration from the XML file.
   */
  public static void reloadPasswordConfig() {
    config = loadPasswordConfig();
  }

  /**
   * Creates a new PasswordConfig object and writes the matching password script.
   *
   * @return the loaded password configuration.
   */
  public static synchronized PasswordConfig loadPasswordConfig() {
    String context = Settings.getContextPath();
    File file = new File(context, "WEB-INF/config/password.xml");  // location
    if (!file.exists()) {
      // fallback location
      file = new File(context, "WEB-INF/sysconfig/password.xml");
    }
    PasswordConfig conf = PasswordConfig.load(file);
    PasswordMeter meter = new PasswordMeter(conf);

    // also write the js file
    File js = new File(context, "weborganic/layout/script/password.js");  // location;
    FileWriter script = null;
    try {
      script = new FileWriter(js);
      meter.toScript(script);
      script.close();
    } catch (IOException ex) {
      IOUtils.closeQuietly(script);
      LOGGER.error("Unable to load password configuration", ex);
    }
    return conf;
  }
}
