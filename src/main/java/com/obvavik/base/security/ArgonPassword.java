/*
 * Hashes and checks passwords with Argon2id, adding a fixed pepper as the secret. getInstance
 * reads the cost parameters from an algorithm code such as "a2:19:1", and getPreset builds one
 * from a preset name. format writes the same code in front of the salt and hash, joined by '$'.
 * check splits such a stored string again and compares a freshly computed hash with the stored
 * one.
 */
package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * A class storing passwords using Argon algorithm with pepper.
 *
 */
public final class ArgonPassword extends PasswordFormat {
  /**
   * A salt of this many bytes is passed to the superclass; each hash is 16 bytes.
   */
  private static final int SALT_LENGTH_BYTES = 16;
  private static final int HASH_LENGTH_BYTES = 16;
  /**
   * These defaults fill in values missing from a short algorithm code; they match preset "p2".
   */
  private static final int DEFAULT_ITERATIONS = 2;
  private static final int DEFAULT_MEMORY_MB = 19;
  private static final int DEFAULT_LANES = 1;

  private static final byte[] DEFAULT_PEPPER = "PLACEHOLDER_PEPPER".getBytes(StandardCharsets.US_ASCII);

  private final int iterations;
  private final int memLimitMb;
  private final int parallelism;
  /**
   * Every instance gets DEFAULT_PEPPER; no constructor takes another pepper.
   */
  private final byte[] pepper;

  ArgonPassword(int iterations, int memLimitMb, int parallelism) {
    super(SALT_LENGTH_BYTES);
    this.iterations = iterations;
    this.memLimitMb = memLimitMb;
    this.parallelism = parallelism;
    this.pepper = DEFAULT_PEPPER;
  }

  /**
   * @return The number of iterations used by Argon algorithm.
   */
  public int getIterations() {
    return iterations;
  }

  /**
   * @return The amount in MBytes of memory used by Argon.
   */
  public int getMemLimitMb() {
    return memLimitMb;
  }

  /**
   * @return The parallelism used by Argon.
   */
  public int getParallelism() {
    return parallelism;
  }

  /**
   * Parse the formatted string.
   *
   * @param algorithm the formatted string.
   *
   * @throws PasswordFormatException if the algorithm code is incorrect.
   */
  public static ArgonPassword getInstance(String algorithm) throws PasswordFormatException {
    if (algorithm.isEmpty() || algorithm.charAt(0) != 'a')
      throw new PasswordFormatException("Algorithm code not start with 'a'");

    try {
      // The text after 'a' is split on ':'. "a" alone gives one empty string, so parseInt fails
      // and a PasswordFormatException is thrown. Trailing empty parts are dropped, so "a3:" reads
      // as "a3".
      int[] parameters = asParameters(algorithm.substring(1).split(":"));
      // Missing values fall back to the defaults, e.g. "a3" gives 3 iterations, 19 MB and 1 lane.
      // Values after the third are ignored.
      int iterations = parameters.length > 0 ? parameters[0] : DEFAULT_ITERATIONS;
      int memLimitMb = parameters.length > 1 ? parameters[1] : DEFAULT_MEMORY_MB;
      int parallelism = parameters.length > 2 ? parameters[2] : DEFAULT_LANES;
      return new ArgonPassword(iterations, memLimitMb, parallelism);
    } catch (NumberFormatException ex) {
      throw new PasswordFormatException("Invalid algorithm parameter");
    }
  }

  /**
   * Returns one of the preset parameter sets "p1" to "p5" (iterations, memory in MB, lanes): the
   * more iterations, the less memory.
   *
   * @throws PasswordFormatException if there is no such preset.
   */
  public static ArgonPassword getPreset(String preset) throws PasswordFormatException {
    switch (preset) {
      case "p1": return new ArgonPassword(1, 46, 1);
      case "p2": return new ArgonPassword(2, 19, 1);
      case "p3": return new ArgonPassword(3, 12, 1);
      case "p4": return new ArgonPassword(4, 9, 1);
      case "p5": return new ArgonPassword(5, 7, 1);
      default: throw new PasswordFormatException("Unknown password preset: " + preset);
    }
  }

  private static int[] asParameters(String[] values) {
    int[] parameters = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      parameters[i] = Integer.parseInt(values[i]);
    }
    return parameters;
  }

  @Override
  public boolean check(String enteredPassword, String storedPassword) {
    // The stored form is code$salt$hash as written by format. Any other number of '$'-separated
    // parts throws IllegalArgumentException.
    String[] tokens = storedPassword.split("\\$");
    if (tokens.length != 3)
      throw new IllegalArgumentException();

    String salt = tokens[1];
    String hash = tokens[2];

    // The salt and hash are compared in their stored text form.
    return this.generateHash(enteredPassword, salt).equals(hash);
  }

  @Override
  public byte[] generateHash(String password, byte[] salt) {
    Argon2Parameters.Builder builder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
        .withVersion(Argon2Parameters.ARGON2_VERSION_13)
        .withIterations(iterations)
        .withMemoryAsKB(memLimitMb * 1024)
        .withParallelism(parallelism)
        .withSecret(pepper)
        .withSalt(salt);

    Argon2BytesGenerator generate = new Argon2BytesGenerator();
    generate.init(builder.build());
    byte[] hash = new byte[HASH_LENGTH_BYTES];
    // The password is encoded as UTF-8, so the same text always gives the same input bytes.
    generate.generateBytes(password.getBytes(StandardCharsets.UTF_8), hash, 0, hash.length);
    return hash;
  }

  @Override
  String format(byte[] salt, byte[] hash) {
    // The leading code here is the form that getInstance parses, so a stored string records its
    // own cost parameters.
    return "a" + iterations + ":" + memLimitMb + ":" + parallelism + "$" + asString(salt) + "$" + asString(hash);
  }

  @Override
  public String toString() {
    return "Argon(t=" + iterations + ",m=" + memLimitMb + ",p=" + parallelism + ")";
  }
}
