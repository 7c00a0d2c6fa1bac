package com.obvavik.base.security;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the key in a JCEKS store.
 *
 */
public final class KeyStorage {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStorage.class);

  /**
   * Where we are storing the key.
   */
  private static final String KEYSTORE_PATH = "config/obvavik.jceks";

  /**
   * The type of key-store we want to use.
   */
  private static final String KEYSTORE_TYPE = "jceks";

  /**
   * The same password protects the store file and every key entry in it.
   */
  private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

  /**
   * Singleton.
   */
  private static volatile KeyStorage singleton = null;

  /**
   * Where is the key store being stored.
   */
  private final Path _location;

  public enum KeyType {

    /**
     * Both key types are 16 bytes (128 bits).
     */
    HmacSHA256(16),
    AES(16);

    /**
     * Length of the key in bytes
     */
    private final int _lengthInBytes;

    KeyType(int length) {
      this._lengthInBytes = length;
    }

    int lengthInBytes() {
      return _lengthInBytes;
    }

  }

  private KeyStore store = null;

  private KeyStorage(Path location) {
    _location = location;
  }

  /**
   * Returns an instance of the key storage.
   *
   * @return An instance of this class
   */
  public static KeyStorage getInstance() {
    // The file resolves to WEB-INF/config/obvavik.jceks under the context path.
    if (singleton == null) {
      synchronized (KeyStorage.class) {
        if (singleton == null) {
          // Get the WebInf directory
          Path webinf = new File(Settings.getContextPath() + "/WEB-INF/").toPath();
          singleton = new KeyStorage(webinf.resolve(KEYSTORE_PATH));
        }
      }
    }
    return singleton;
  }

  /**
   * Returns the secret key from the store.
   *
   * @param alias The alias identifying the key.
   * @param type  The type of key to generate if none could be found.
   *
   * @return The key associated with the alias.
   */
  public synchronized SecretKey getSecretKey(String alias, KeyType type) {
    ensureLoaded();
    SecretKey key = null;
    try {
      // An existing entry is reused. Otherwise a random key is generated and saved, so the first
      // call for an alias fixes its key from then on.
      if (store.isKeyEntry(alias)) {
        // Key entry exists
        key = (SecretKey)store.getKey(alias, KEYSTORE_PASSWORD);
      } else {
        key = generateSecretKey(alias, type);
      }
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to retrieve private key store: {}", ex.getMessage(), ex);
    }
    // Null when the entry could not be read or a new key could not be saved.
    return key;
  }

  /**
   * Ensures the key-store is loaded, or create it.
   */
  void ensureLoaded() {
    // Loaded once per instance. A missing file is created as an empty store and written to disk.
    if (store == null) {
      if (Files.exists(_location)) {
        store = loadStore(_location, KEYSTORE_PASSWORD);
      } else {
        store = createStore(_location, KEYSTORE_PASSWORD);
      }
      // Throws instead of returning, so callers never work with a missing store.
      if (store == null) throw new IllegalStateException("Unable to access key store");
    }
  }

  /**
   * Deletes the underlying store
   *
   * @throws IOException If the store file could not be deleted
   */
  synchronized void delete() throws IOException {
    if (Files.exists(_location)) {
      Files.delete(_location);
      // Cleared so the next access creates an empty store. Values encrypted or signed with the
      // deleted keys can no longer be checked.
      store = null;
    }
  }

  /**
   * Generates a new secret key
   *
   * @param alias The alias
   * @param type  The key type
   *
   * @return The secret key.
   */
  private SecretKey generateSecretKey(String alias, KeyType type) {
    SecretKey key = null;
    // Every key addition rewrites the whole store, with all existing entries, to the file.
    try {
      byte[] raw = new byte[type.lengthInBytes()];
      SecureRandom random = new SecureRandom();
      random.nextBytes(raw);
      LOGGER.debug("Generating new secret key: {} ({})", alias, type);
      // The key algorithm is the enum constant's name, "HmacSHA256" or "AES".
      key = new SecretKeySpec(raw , type.name());
      // Store the key.
      store.setKeyEntry(alias, key, KEYSTORE_PASSWORD, null);
      // A temporary file is readable by its owner alone, and replaces the store only once complete.
      Path tmp = Files.createTempFile(_location.getParent(), null, null);
      try (OutputStream out = Files.newOutputStream(tmp)) {
        store.store(out, KEYSTORE_PASSWORD);
      }
      Files.move(tmp, _location, StandardCopyOption.ATOMIC_MOVE);
    } catch (GeneralSecurityException | IOException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
      key = null;
      try {
        if (store.isKeyEntry(alias)) store.deleteEntry(alias);
      } catch (KeyStoreException e) {
        LOGGER.warn("Unable to remove unsaved key: {}", e.getMessage(), e);
      }
    }
    return key;
  }

  /**
   * Creates a new key-store.
   *
   * @param path     The location for that store
   * @param password The password
   *
   * @return the store
   */
  private static KeyStore createStore(Path path, final char[] password) {
    try {
      KeyStore newstore = KeyStore.getInstance(KEYSTORE_TYPE);
      File parent = path.toFile().getParentFile();
      // Missing parent directories are created before the file is written.
      if (!parent.exists()) {
        parent.mkdirs();
      }
      try (OutputStream out = Files.newOutputStream(path)) {
        // Loading from a null stream initialises an empty store.
        newstore.load(null, password);
        newstore.store(out, password);
        return newstore;
      }
    } catch (GeneralSecurityException | IOException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Load an existing key-store.
   *
   * @param path     The location of the store
   * @param password The password
   * @return the loaded store or <code>null</code> if it could not be loaded
   */
  private static KeyStore loadStore(Path path, final char[] password) {
    KeyStore newstore = null;
    boolean loaded = false;
    try {
      newstore = KeyStore.getInstance(KEYSTORE_TYPE);
      LOGGER.info("Loading the key store from {}", path.toAbsolutePath());
      try (InputStream in = Files.newInputStream(path)) {
        newstore.load(in, password);
        loaded = true;
      } catch (GeneralSecurityException | IOException ex) {
        LOGGER.error("Unable to load the key store: {}", ex.getMessage(), ex);
      } catch (NullPointerException ex) {
        LOGGER.error("Unable to load the key store due to NPE");
      }
    } catch (KeyStoreException ex) {
      LOGGER.warn("Unable to instantiate key store: {}", ex.getMessage(), ex);
    }
    // A store that failed to load is never returned, so ensureLoaded() falls through to its
    // exception.
    return loaded ? newstore : null;
  }

}
