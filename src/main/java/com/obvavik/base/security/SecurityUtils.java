package com.obvavik.base.security;

import com.obvavik.base.FoundationException;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Base64;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.jwt.IDTokenValidator;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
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

import io.jsonwebtoken.Claims;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityUtils {

  private SecurityUtils() {}

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Name of the cookie storing the remember me token */
  public static final String COOKIE_NAME_TOKEN = "pslogin.token";

  /** Name of the cookie for 'remembering' login details - use HTTPS please */
  public static final String COOKIE_NAME_USER = "pslogin.cookie1";

  /** Name of the cookie for 'remembering' login details - use HTTPS please */
  public static final String COOKIE_NAME_PASSWORD = "pslogin.cookie2";

  /** Name of the cookie for keeping track of that we don't want cookies */
  public static final String IGNORE_LOGIN_COOKIE = "pslogin.ignore.cookie";

  /** name of global property for password encoding */
  private static final String PASSWORD_ALGORITHM_PROPERTY = "passwordAlgorithm";

  /** default password encoding algorithm */
  private static final String PASSWORD_ALGORITHM_DEFAULT = "s5";

  /** default session timeout in minutes */
  private static final int DEFAULT_SESSION_TIMEOUT = 120;

  /** Stores values in Session */
  public static final String SESSION_MEMBERID = "ps-memberid";

  /** Stores values in Session */
  public static final String SESSION_USERNAME = "ps-username";

  /** Stores values in Session */
  private static final String ARCHIVED_GROUPS_OBJECT = "ps-archived-groups";

  /** Stores values in Request */
  public static final String REQUEST_MEMBERID = "ps-memberid";

  /** Stores values in Request */
  public static final String REQUEST_USERNAME = "ps-username";

  /** Stores values in Request */
  public static final String REQUEST_TOKEN = "ps-token";

  /** The member ID of the user logged-in in the last 5 seconds. */
  public static final String CONTEXT_ATTRIBUTE_MEMBER_ID = "last.login.memberid";

  /** Timestamp when the member was last logged-in from another session. */
  public static final String CONTEXT_ATTRIBUTE_TIMESTAMP = "last.login.timestamp";

  /** The password configuration. */
  private static volatile @Nullable PasswordConfig passwordConfig = null;

  /** The identity configuration. */
  private static volatile @Nullable IdentityConfig identityConfig = null;

  /**
   * Check the username and password are correct.
   *
   * The credentials array must have at least 2 elements. The first is the username (or email). The
   * second is the clear password.
   *
   * On success, the first element is replaced with the canonical username of the member.
   *
   * @param db The database to use
   * @param credentials (IN/OUT) an array of 2 strings, first is username, then password.
   * @param remoteIP The IP address for the request.
   *
   * @return true if everything checks out ok
   *
   * @throws LockedAccountException if the account has been locked
   */
  public static boolean checkPassword(Database db, String[] credentials, String remoteIP)
      throws LockedAccountException {
    if (credentials.length < 2)
      return false;

    boolean res = false;

    String username = credentials[0];
    String password = credentials[1];

    // has this login been locked?
    if (AccountLockout.isLoginLocked(username)) {
      SecurityLog.warn(EventType.AUTHENTICATION, "Attempt to access locked out account");
      throw new LockedAccountException(username);
    }

    Member mem = null;
    String account = username;
    try {
      mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem == null) {
        mem = DatabaseQuery.getMemberByEmail(db, username);
      }
      account = mem != null ? mem.getUsername() : username;

      // API account? Check the IP address
      if (checkApiAccount(account) && !checkApiAccountIP(remoteIP)) {
        SecurityLog.alert(EventType.AUTHENTICATION,
            "Attempt to login using API account from invalid IP address");
        LOGGER.warn("Attempt to login using API account {} from invalid IP address {}", username,
            AccountLockout.loggableIP(remoteIP));
        mem = null;
      } else if (mem != null) {
        // check password
        String storedPassword = mem.getPassword();
        if (checkPassword(password, storedPassword)) {
          res = true;
        }
      }

      if (res) {
        // password ok - update the credentails with the canonical username
        credentials[0] = mem.getUsername();
        AccountLockout.unlockLogin(username);
      } else {
        if (!checkApiAccount(account)) {
          AccountLockout.badLogin(username, mem != null ? mem.getUsername() : null, remoteIP);
        } else {
          SecurityLog.warn(EventType.AUTHENTICATION, "Failed login attempt for API account {}",
              username);
        }
        // We don't want to allow someone to check the speed of the encoding for invalid username
        // For this to work, it means we have to have the algorithm encoded AND the same!
        if (mem == null) {
          try {
            encodeAndSaltPassword(password == null ? "a password" : password);
          } catch (PasswordFormatException ex) {
            // That should really never happen...
            LOGGER.debug("Failed to encode password", ex);
          }
        }
      }

    } catch (PasswordFormatException ex) {
      String loggable = mem != null ? mem.getUsername() : "(unknown)";
      SecurityLog.warn(EventType.AUTHENTICATION, "Unable to check password for member {}: {}",
          loggable, ex.getMessage());
      LOGGER.warn("Unable to check password for member {}: {}", loggable, ex.getMessage());
    } catch (DatabaseException ex) {
      String loggable = mem != null ? mem.getUsername() : "(unknown)";
      SecurityLog.warn(EventType.AUTHENTICATION,
          "Error while trying to check password for member: {}", loggable);
      LOGGER.error("Unable to check password for member: {}", loggable, ex);
    }
    return res;
  }

  /**
   * Check whether the ID Token is valid.
   *
   * @param db       The database to use.
   * @param token    The ID token.
   * @param remoteIP The IP address for the request.
   *
   * @return whether the ID Token is valid.
   */
  public static boolean checkIDToken(Database db, String token, String remoteIP) {
    Member member = identifyMember(db, token, remoteIP);
    return member != null;
  }

  /**
   * Identify the member from the id token.
   *
   * @param db       The database to use.
   * @param token    The ID token.
   * @param remoteIP The IP address for the request.
   *
   * @return the member linked to the ID Token; <code>null</code> if none could be identified.
   */
  public static @Nullable Member identifyMember(Database db, String token, String remoteIP) {
    IDTokenValidator validator = new IDTokenValidator();
    Member mem = null;
    try {
      Claims claims = validator.validate(token);
      if (claims == null)
        return null;

      String email = claims.get("email", String.class);
      LOGGER.debug("ID Token email: {}", email);
      if (email == null)
        return null;

      mem = DatabaseQuery.getMemberByEmail(db, email);
      LOGGER.debug("ID Token member: {}", mem != null ? mem.getUsername() : null);
      if (mem == null)
        return null;

      String username = mem.getUsername();

      // API account? Check the IP address
      if (checkApiAccount(username) && !checkApiAccountIP(remoteIP)) {
        SecurityLog.alert(EventType.AUTHENTICATION,
            "Attempt to login using API account {} from invalid IP address {}", username,
            AccountLockout.loggableIP(remoteIP));
        return null;
      }

      AccountLockout.unlockLogin(username);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to identify member", ex);
    }
    return mem;
  }

  /**
   * Convert an algorithm name or a stored password hash to the appropriate PasswordFormat instance.
   *
   * Values starting with 's' are simple passwords, values starting with 'a' are Argon2 passwords
   * and two-character values starting with 'p' are Argon2 presets.
   *
   * @param algorithmOrPasswordHash The String describing password format.
   *
   * @return PasswordFormat instance corresponding to the String
   *
   * @throws PasswordFormatException if the string is not recognised or invalid.
   */
  public static PasswordFormat toPasswordFormat(@Nullable String algorithmOrPasswordHash)
      throws PasswordFormatException {
    // a null or empty password is useless
    if (algorithmOrPasswordHash == null || algorithmOrPasswordHash.isEmpty())
      throw new PasswordFormatException("Unspecified password format");

    String alg = algorithmOrPasswordHash;
    char c = algorithmOrPasswordHash.charAt(0);
    if (c == 's') {
      // salted SHA-256 password (SimplePassword)
      if (alg.length() > 2) {
        alg = alg.substring(0, 2);
      }
      return SimplePassword.getInstance(alg);

    } else if (c == 'a') {
      // argon2 salted password: keep only the algorithm part up to the first '$'
      int endOfAlgorithm = alg.indexOf('$');
      if (endOfAlgorithm != -1) {
        alg = alg.substring(0, endOfAlgorithm);
      }

      return ArgonPassword.getInstance(alg);
    } else if (c == 'p' && alg.length() == 2) {
      // password format using calculation parameters (preset)
      return ArgonPassword.getPreset(alg);
    }

    throw new PasswordFormatException("Unrecognized password format");
  }

  /**
   * Check the entered password against the stored password hash.
   *
   * The password format is determined from the stored password.
   *
   * @see #toPasswordFormat
   * @see #encodeAndSaltPassword
   * 
   * @param enteredPassword The clear password
   * @param storedPassword The stored encoded password
   * 
   * @return <code>true</code> if the entered password matches the stored password.
   * 
   * @throws PasswordFormatException if the stored password format is invalid.
   */
  public static boolean checkPassword(String enteredPassword, @Nullable String storedPassword)
      throws PasswordFormatException {
    return toPasswordFormat(storedPassword).check(enteredPassword, storedPassword);
  }

  /**
   * Check if the account is an API account.
   *
   * This looks at the apiAccountUsernames global setting to establish whether the supplied username
   * is an API account or not.
   *
   * @param username account name of a member
   *
   * @return true if account is an API account
   */
  public static boolean checkApiAccount(@Nullable String username) {
    if (Strings.isEmpty(username))
      return false;
    for (String api : GlobalSettings.getString("apiAccountUsernames", "").split(",")) {
      if (api.trim().equals(username)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if the IP address is valid for the API account.
   *
   * <p>
   * The list of valid IP addresses is to be found in the apiAccountIPs global setting.
   *
   * @param ip IP address
   *
   * @return true if the api account is allowed to connect to the web site
   */
  public static boolean checkApiAccountIP(String ip) {
    return parseIPList(GlobalSettings.getString("apiAccountIPs", "")).contains(ip);
  }

  /**
   * Returns whether the IP is part of the publisher IP addresses.
   *
   * <p>
   * The list of valid IP addresses is to be found in the publishEngineIPs global setting.
   *
   * @param ip IP address
   *
   * @return true if the Publish Engine is allowed to connect to the web site
   */
  public static boolean checkPublisherIP(String ip) {
    return isPublisherIP(GlobalSettings.getString("publishEngineIPs", ""), ip);
  }

  /**
   * Returns whether the IP is part of the publisher IP addresses.
   *
   * <p>
   * The list of valid IP addresses is to be found in the setting comma separated list.
   *
   * @return true if the setting is empty or the IP is part of the setting.
   */
  public static boolean isPublisherIP(String setting, String ip) {
    return setting.isEmpty() || parseIPList(setting).contains(ip);
  }

  /**
   * Parses an IP addresses comma separated list.
   *
   * @param setting an IP addresses comma separated list; may not be <code>null</code>.
   * 
   * @return a list of IP addresses.
   */
  public static List<String> parseIPList(String setting) {
    return Arrays.stream(setting.split(",")).map(String::trim).filter(ip -> !ip.isEmpty()).toList();
  }

  /**
   * Returns the IP address where the request originated.
   *
   * @param req API request.
   *
   * @return API host.
   */
  public static String getRemoteIP(HttpServletRequest req) {
    String real = req.getHeader("X-Real-IP");
    return real != null ? real : req.getRemoteAddr();
  }

  /**
   * Retrieves the access token from the specified web request.
   *
   * @param request The request to authenticate.
   *
   * @return The token associated with the authorisation header; or <code>null</code>.
   */
  public static @Nullable AccessToken getToken(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    if (Strings.isEmpty(header))
      return null;

    // Check for bearer authentication
    String method = HTTP.getAuthScheme(header);
    if (!"Bearer".equals(method))
      return null;

    String code = HTTP.getBearerToken(header);
    if (Strings.isEmpty(code))
      return null;

    AccessTokenManager manager = AccessTokenManager.singleton();

    return manager.get(code);
  }

  /**
   * Retrieves the access token string if valid from the specified web request.
   *
   * <p>
   * The token string must be valid. Otherwise, returns <code>null</code>.
   *
   * @param request The request to authenticate.
   *
   * @return The token associated with the authorisation header; or <code>null</code>.
   */
  public static @Nullable String getTokenString(HttpServletRequest request) {
    AccessToken token = getToken(request);
    return token != null && !token.hasExpired() ? token.token() : null;
  }

  /**
   * Retrieves the User Agent of the request.
   *
   * <p>
   * Make sure that the string is at most 255 chars and make sure there no special characters.
   *
   * @param req The request from which to get the user agent.
   *
   * @return the cleansed user agent.
   */
  public static String getUserAgent(HttpServletRequest req) {
    String userAgent = req.getHeader("User-Agent");
    if (userAgent == null)
      return "";
    if (userAgent.length() > 255) {
      userAgent = userAgent.substring(0, 255);
    }
    userAgent = userAgent.replaceAll("[^a-zA-Z0-9 .;,_/)(-]", "");
    return userAgent;
  }

  /**
   * Encode the password according to the passwordAlgorithm Global Property.
   *
   * @param password the clear password
   *
   * @return String containing encoded password
   *
   * @throws PasswordFormatException If the password format is invalid or the encoding fails.
   */
  public static String encodeAndSaltPassword(String password) throws PasswordFormatException {

    String algorithm = GlobalSettings.getString(PASSWORD_ALGORITHM_PROPERTY,
        PASSWORD_ALGORITHM_DEFAULT);
    return toPasswordFormat(algorithm).encode(password);
  }

  /** Iterations of the key derivation for the remember-me cookie. */
  private static final int KEY_ITERATION_COUNT = 500;

  private static final String ISO88591 = "ISO-8859-1";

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
   * Return default user details: public non-member privileges.
   */
  public static UserDetails getDefaultUserDetails() {
    UserDetails.Builder details = new UserDetails.Builder();
    String publicEnable = GlobalSettings.getString("publicEnable", "");
    if (publicEnable.contains("non-member")) {
      details.setFlags("public", "");
    }
    return details.build();
  }

  /**
   * Get user details for the specified user.
   *
   * <p>
   * These details are sufficient for any security rules that are used to check permissions.
   *
   * @param db The database to use
   * @param memberid the member ID of the member to get details for
   * @param archivedGroups whether to include archived projects and folders
   *
   * @see UserDetails
   */
  public static UserDetails getUserDetails(Database db, @Nullable Long memberid,
      boolean archivedGroups) {

    // check for anonymous explicitly
    if (memberid == null)
      return getDefaultUserDetails();

    UserDetails.Builder details = new UserDetails.Builder();

    // public (but non-memeber) is always relevant
    details.setFlags("public", "");

    try {

      Member mem = DatabaseQuery.getMemberById(db, memberid);
      if (mem != null) {
        Collection<Membership> memberships = MemberForGroupRule.getMemberMemberships(mem
            .getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db,
                archivedGroups)),
            true, db);

        // add each project
        for (Membership membership : memberships) {
          // ok, this a bit wierd...
          // we want to put the project or folder name into the
          // details, not the group name
          Group grp = membership.getGroup();

          // skip over deleted projects and folders unless specific in the Session
          if (grp.hasFlag('d') && !archivedGroups)
            continue;

          Role role = membership.getRole();
          String flags = role == null ? "" : role.getFlags();
          if (flags == null)
            flags = "";

          // are we an editor
          if (role != null && role.isEditor()) {
            flags += "c";
            if (grp.hasFlag('u'))
              flags += "u";
          }
          details.setFlags(grp.getName(), flags);

          // is this a folder! inherited
          if (grp.getName().indexOf('-') != -1) {

            // get each parent project!
            String grpname = grp.getName();
            while (grpname.indexOf('-') != -1) {
              String projectname = grpname.substring(0, grpname.lastIndexOf('-'));
              grpname = projectname;

              // skip over any we've done already
              if (details.contains(projectname))
                continue;

              // get the group
              Group project = DatabaseQuery.getGroupByName(db, projectname);
              if (project != null && project.getFlags() != null
                  // is it inherited?
                  && project.getFlags().indexOf('f') != -1) {
                // got one - make sure we have the right flags
                details.setFlags(projectname, "gi");
              }

            }

          }
        }
      }

    } catch (DatabaseException ex) {
      LOGGER.error("Unable to get user details", ex);
    }

    return details.build();
  }

  /**
   * The user might be identified by a username supplied from web client. However parts of code
   * need to be able to use the username in a generic way in these cases.
   *
   * <p>
   * Priority is given to the user attribute if set on the request.
   * Otherwise falls back to retrieve the session attribute.
   *
   * @param req (request) The active request to check.
   *
   * @return The username or <code>null</code> if not set.
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    String username = (String) req.getAttribute(REQUEST_USERNAME);
    if (username == null) {
      HttpSession session = req.getSession(false);
      if (session != null) {
        Object usernameObj = session.getAttribute(SESSION_USERNAME);
        if (usernameObj != null) {
          username = usernameObj.toString();
        }
      }
    }
    return username;
  }

  public static @Nullable String getUserToken(HttpServletRequest req) {
    return (String) req.getAttribute(REQUEST_TOKEN);
  }

  /**
   * Returns <code>true</code> if archived groups are visible.
   *
   * <p>The 'archived group' toggle flag is kept in the Session.
   *
   * @param session Session to check
   *
   * @return whether archived groups are turned 'on' in the Session
   */
  public static boolean getArchivedGroups(HttpSession session) {
    Boolean archivedGroups = (Boolean) session.getAttribute(ARCHIVED_GROUPS_OBJECT);
    return archivedGroups == Boolean.TRUE;
  }

  /**
   * The session ID of the member logged in to the publication engine.
   *
   * @param req (request) The active request to check.
   *
   * @return The session ID.
   */
  public static @Nullable String getPublisherSessionID(GeneratorRequest req) {
    HttpSession session = req.getHttpServletRequest().getSession(false);
    return session != null ? session.getId() : null;
  }

  /**
   * Is this request by someone logged in?
   *
   * @param req (request) The request to check.
   *
   * @return true if the request has an authenticated member
   */
  public static boolean isLoggedIn(HttpServletRequest req) {
    // not logged in unless explicitly logged in...
    return getAuthenticatedMemberId(req) != null;
  }

  /**
   * Check whether the license is expired or not.
   *
   * @return <code>true</code> if the license is defined and expired; <code>false</code> any other
   *         case.
   */
  public static boolean isLicenseExpired() {
    String expires = GlobalSettings.getString("licenseExpires", "");
    if (!expires.isEmpty()) {
      try {
        return !ISO8601.CALENDAR_DATE.parse(expires).after(new Date());
      } catch (ParseException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Filter check to see whether malware scanning is enabled.
   *
   * <p>When malware scanning is restricted to the UI, requests with a user token are not scanned.
   */
  public static boolean isMalwareScan(HttpServletRequest req) {
    return !GlobalSettings.getBoolean("malwareScanUIOnly", false) || getUserToken(req) == null;
  }

  /**
   * Returns the malware scanner to use
   */
  public static @Nullable MalwareScanner getMalwareScanner() {
    String malwareScannerType = GlobalSettings.getString("malwareScannerType", "none");
    if (malwareScannerType.equalsIgnoreCase("clamav-daemon")) {
      @Nullable String host = GlobalSettings.get("malwareScannerHost");
      if (host != null) {
        int port = GlobalSettings.getInt("malwareScannerPort", 3310);
        return new ClamAVClient(host, port);
      }
    }
    return null;
  }

  /**
   * Return the ID of the logged-in use or null.
   *
   * @param session (session) The session to check.
   *
   * @return ID of member or <code>null</code> if not any.
   */
  public static @Nullable Long getSessionMemberId(HttpSession session) {
    return (Long) session.getAttribute(SESSION_MEMBERID);
  }

  /**
   * Return the ID of the authenticated used or null.
   *
   * @param req The request to check.
   *
   * @return ID of member or <code>null</code> if not any.
   */
  public static @Nullable Long getAuthenticatedMemberId(HttpServletRequest req) {
    return (Long) req.getAttribute(REQUEST_MEMBERID);
  }

  /**
   * Returns the client to the malware scanner.
   *
   * @return the client to the malware scanner or null.
   */
  public static @Nullable MalwareScanner getMalwareClient() {
    ClamAVClient client = null;
    String scanner = GlobalSettings.getString("malwareScanner", "");
    int i = scanner.indexOf(':');
    if (i != -1) {
      String host = scanner.substring(0, i);
      try {
        int port = Integer.parseInt(scanner.substring(i + 1));
        client = new ClamAVClient(host, port);
      } catch (NumberFormatException ex) {
        LOGGER.error("malwareScanner global property port invalid");
      }
    }
    if ("test".equals(scanner)) {
      return new MalwareTestClient();
    }
    return client;
  }

  /**
   * Logout the current session.
   *
   * <p>
   * This will invalidate the session.
   *
   * @param db (connection) The database used.
   * @param req The current Servlet request.
   * @param res The Servlet response (used to remove the remember me cookie).
   *
   * @throws DatabaseException if one more database queries cannot be executed
   */
  public static void logout(Database db, HttpServletRequest req, @Nullable HttpServletResponse res)
      throws DatabaseException {
    if (res != null) {
      removeRememberMeCookie(db, req, res);
    }

    HttpSession session = req.getSession(false);
    if (session != null) {
      SecurityLog.info(EventType.AUTHENTICATION, "User signed out");
      logEvent(req, (String) session.getAttribute(SESSION_USERNAME), "logout");
      session.removeAttribute(SESSION_MEMBERID);
      session.removeAttribute(ARCHIVED_GROUPS_OBJECT);
      session.removeAttribute(SESSION_USERNAME);
      session.invalidate();
    }
    // Without a response the remember me cookie stays, so the next session must ignore it
    if (res == null) {
      req.getSession(true).setAttribute(IGNORE_LOGIN_COOKIE, "true");
    }
  }

  private static void logEvent(HttpServletRequest req, String username, String page) {
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("security", page);
    access.setPermission(AccessEvent.Permission.MEMBER);
    AccessLogger.track(access);
  }

  /**
   * Forwards to the sign-in page with a 401 status.
   *
   * Use this for web UI requests (HTML forms etc.) only.
   */
  public static void resource(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {

    // send status code
    String loginPath = "/ui/signin.html";
    res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    // POST would fail, so make sure it is a GET
    req.setAttribute("com.obvavik.http_method", "GET");
    req.getRequestDispatcher(loginPath).forward(req, res);

  }

  /**
   * Set whether archived groups (deleted projects and folders) are visible.
   *
   * <p>The 'archived group' toggle flag is kept in the Session.
   *
   * @param archived whether archived groups are visible
   * @param session the session to update
   */
  public static void setArchivedGroups(boolean archived, HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS_OBJECT, archived);
  }

  /**
   * Clear the cached user details of the authenticated member.
   */
  public static void updateUserDetails(HttpServletRequest req) {
    Long memberId = getAuthenticatedMemberId(req);
    if (memberId != null) {
      UserDetailsManager userManager = new UserDetailsManager();
      userManager.remove(memberId);
    }
  }

  public static UserDetails login(Database db, String username, HttpServletRequest req) {
    return login(db, username, req, false);
  }

  /**
   * Login the given user, setting the session attributes so that the user look logged in.
   *
   * <p>
   * Will remove any existing session.
   *
   * <p>
   * No check is done as to whether the user is authentic or not.
   *
   * @param db database that will be used
   * @param username username of the user to log in
   * @param req request (used for session)
   * @param reload whether get the username details from the manager or reload from the database
   *
   * @return user details
   */
  public static UserDetails login(Database db, String username, HttpServletRequest req,
      boolean reload) {

    // break old session
    HttpSession session = req.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    session = req.getSession(true);

    // set session timeout
    session.setMaxInactiveInterval(GlobalSettings.getInt("sessionTimeout", DEFAULT_SESSION_TIMEOUT)
        * 60);

    UserDetails details = getDefaultUserDetails();
    try {
      // get member
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem != null) {
        // initialise logger if necessary
        SecurityLog.setupUser(mem);

        // clear account in manager is reload requested
        UserDetailsManager userManager = new UserDetailsManager();
        if (reload) {
          userManager.remove(mem.getId());
        }

        // set attributes
        session.setAttribute(SESSION_MEMBERID, mem.getId());
        // unless overridden, we always start with archived groups as hidden
        session.setAttribute(ARCHIVED_GROUPS_OBJECT, Boolean.FALSE);
        session.setAttribute(SESSION_USERNAME, username);

        // anti-CSRF stuff
        CSRF.attachAntiCSRFToken(session);

        // get the user details
        details = userManager.get(db, mem.getId(), false);

        // keep record so we can tell if recently logged in
        Long memid =
            (Long) req.getServletContext().getAttribute(SecurityUtils.CONTEXT_ATTRIBUTE_MEMBER_ID);
        Long timestamp =
            (Long) req.getServletContext().getAttribute(SecurityUtils.CONTEXT_ATTRIBUTE_TIMESTAMP);
        if (memid == null || !memid.equals(mem.getId())
            || (timestamp != null && System.currentTimeMillis() - timestamp > 5000L)) {
          // member, we've just logged-in from another session
          req.getServletContext().setAttribute(SecurityUtils.CONTEXT_ATTRIBUTE_MEMBER_ID,
              mem.getId());
          req.getServletContext().setAttribute(SecurityUtils.CONTEXT_ATTRIBUTE_TIMESTAMP,
              System.currentTimeMillis());
          // update last login date
          mem.setLastLogin(new Date());
          // clear memberships
          new MembershipCache().remove(mem.getId());

        }
      } else {
        LOGGER.error("Unable to login for username: {}", username);
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable login for username: {}", username, ex);
    }

    SecurityLog.info(EventType.AUTHENTICATION, "User signed in");
    logEvent(req, username, "login");
    return details;
  }

  /**
   * Set the remember me cookie into the reponse and store it in the database.
   *
   * @param db       The connection to the database.
   * @param req      The HTTP servlet request.
   * @param res      The HTTP servlet response.
   * @param member   The authenticated member.
   *
   * @throws DatabaseException if a database access error occurs
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req,
      HttpServletResponse res, Member member) throws DatabaseException {
    PersistentToken token = PersistentToken.issuePSToken(db, member,
        PersistentToken.Purpose.REMEMBER_ME, req.getHeader("User-Agent"),
        OrganizationManager.instance().getSecurityConfig()
            .getTokenExpiration(SecurityConfig.TokenType.REMEMBER_ME));
    Cookies.setCookie(res, COOKIE_NAME_TOKEN, member.getId() + "!" + token.getActualToken());
  }

  /**
   * Checks the remember me cookie.
   *
   * @param db The database to access.
   * @param req The servlet request.
   * @param res The servlet response.
   *
   * @return the member if a valid token cookie is present and a new token has been generated;
   *         <code>null</code> otherwise.
   */
  public static @Nullable Member checkRememberMeCookie(Database db, HttpServletRequest req,
      HttpServletResponse res) throws DatabaseException {
    HttpSession session = req.getSession(false);
    if (session != null && "true".equals(session.getAttribute(IGNORE_LOGIN_COOKIE)))
      return null;
    String tokenString = Cookies.getCookieValue(req, COOKIE_NAME_TOKEN);
    if (tokenString == null)
      return null;
    try {
      int i = tokenString.indexOf('!');
      if (i == -1)
        return null;
      String memberid = tokenString.substring(0, i);
      tokenString = tokenString.substring(i + 1);
      Member member = DatabaseQuery.getMemberById(db, Long.valueOf(memberid));
      if (member == null || MemberRule.isMemberDisabled(member))
        return null;
      PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !isValidRememberMe(token, member))
        return null;
      // Whether the authenticated member is allowed in this web application
      if (!isRememberMeAllowed(member, getIdentityConfig())) {
        SecurityLog.info(EventType.AUTHENTICATION,
            "Remember me refused for member {} ({}): {}",
            member.getUsername(), member.getId(),
            (MemberRule.isMemberActivated(member) ? "external only" : "activation required"));
        // Delete cookie
        token.delete(db);
        Cookies.removeCookie(res, COOKIE_NAME_TOKEN);
        // Commit database rules change
        Transaction tr = new Transaction(db);
        tr.commitAndStart();
        return null;
      }
      setRememberMeCookie(db, req, res, member);
      // Commit 'last_issued' database change
      Transaction tr = new Transaction(db);
      tr.commitAndStart();
      return member;
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * @param token the token being checked
   * @param member the member for which the token is being checked
   * @return {@code true} if the token is a valid remember me token
   */
  static boolean isValidRememberMe(PersistentToken token, Member member) {
    // Wrong purpose or validity period of the token has elapsed
    if (!token.hasPurpose(PersistentToken.Purpose.REMEMBER_ME) || token.hasExpired())
      return false;
    // The password associated with the token was changed since the token was issued
    Date changed = member.getLastPasswordChange();
    Date issued = token.getIssuedAt();
    return changed == null || (issued != null && !issued.before(changed));
  }

  /**
   * @param member the member for which that login is checked
   * @param config the identity configuration
   * @return whether persisting login is allowed
   */
  static boolean isRememberMeAllowed(Member member, IdentityConfig config) {
    return MemberRule.canSignIn(member)
        && config.allowsPasswordForEmail(member.getEmail());
  }

  public static void removeRememberMeCookie(Database db, HttpServletRequest req,
      HttpServletResponse res) throws DatabaseException {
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
            if (token != null && token.hasPurpose(PersistentToken.Purpose.REMEMBER_ME)) {
              token.delete(db);
            }
          }
        }
      } catch (NumberFormatException e) {
        // token ignored
      }
    }
    Cookies.removeCookie(res, COOKIE_NAME_TOKEN);
  }

  public static PasswordConfig getPasswordConfig() {
    PasswordConfig config = passwordConfig;
    if (config == null) {
      config = passwordConfig = loadPasswordConfig();
    }
    return config;
  }

  public static IdentityConfig getIdentityConfig() {
    return getIdentityConfig(false);
  }

  public static IdentityConfig getIdentityConfig(boolean reload) {
    if (identityConfig == null || reload) {
      identityConfig = loadIdentityConfig();
    }
    return identityConfig;
  }

  /**
   * @return whether the given password is at least at the level specified
   *
   * @param password the password being evaluated
   * @param level    the password level
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    PasswordConfig c = getPasswordConfig();
    PasswordMeter meter = new PasswordMeter(c);
    return meter.isAtLeast(password, level);
  }

  /**
   * Reloads the password configuration.
   */
  public static void reloadPasswordConfig() {
    passwordConfig = loadPasswordConfig();
  }

  /** @return the password configuration */
  public static synchronized PasswordConfig loadPasswordConfig() {
    String context = Settings.getContextPath();
    File file = new File(context, "WEB-INF/config/password.xml");
    if (!file.exists()) {
      file = new File(context, "WEB-INF/sysconfig/password.xml");
    }
    PasswordConfig conf = PasswordConfig.load(file);
    // update password.js
    PasswordMeter meter = new PasswordMeter(conf);
    File js = new File(context, "weborganic/ui/js/password.js");
    try (FileWriter script = new FileWriter(js)) {
      meter.toScript(script);
    } catch (IOException ex) {
      LOGGER.error("Unable to load password configuration", ex);
    }
    return conf;
  }

  /** @return the identity configuration */
  public static synchronized IdentityConfig loadIdentityConfig() {
    String context = Settings.getContextPath();
    File file = new File(context, "WEB-INF/config/identity-config.xml");
    File legacyFile = new File(context, "WEB-INF/config/external-identity.xml");
    if (file.exists()) {
      if (legacyFile.exists()) {
        LOGGER.warn("Your configuration defines both `identity-config.xml` and `external-identity.xml`");
      }
      LOGGER.info("Loading identity config file: {} ", file.getAbsolutePath());
      return IdentityConfig.load(file);
    } else if (legacyFile.exists()) {
      LOGGER.warn("Loading legacy identity config file: {} ", legacyFile.getAbsolutePath());
      return IdentityConfig.load(legacyFile);
    }
    LOGGER.info("No identity config file found");
    return IdentityConfig.defaultConfig();
  }

  public static class RememberMe {

    /** The authenticated member */
    public final Member member;

    /** The persistent token if valid */
    public final PersistentToken token;

    private RememberMe(Member member, PersistentToken token) {
      this.member = member;
      this.token = token;
    }
  }
}
