/*
 * Talks to a clamd daemon over TCP, opening a fresh socket for every command and every scan, so an
 * instance holds only its host and port and can be reused. Simple commands go through sendCommand,
 * which writes the command bytes and gathers the text reply; ping, version and stats trim that
 * reply. scan instead streams the input as length-prefixed chunks after the INSTREAM command and
 * ends with a zero length. It then maps the daemon's one-line verdict to a ScanResult through
 * parseResults.
 */
package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for talking to ClamAV using the Clamd protocol over TCP.
 */
public final class ClamAVClient implements MalwareScanner {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ClamAVClient.class);

  /* Client config */
  private static final int CHUNK_SIZE = 2048; // 2kb
  /**
   * The connect timeout is short, but the read timeout also bounds how long scan waits for the
   * verdict after the last chunk is sent.
   */
  private static final int CONNECTION_TIMEOUT_MS = 2000; // timeout when using Clamd
  private static final int READ_TIMEOUT_MS = 5 * 60 * 1000; // 5 minutes

  /* ClamAV config */
  public static final int DEFAULT_PORT = 3310;

  /**
   * The hostname (or IP) to reach ClamAV.
   */
  private final String hostname;

  /**
   * The port to reach ClamAV.
   */
  private final int port;

  /**
   * A List of commands supported by CLAMAV.
   */
  public enum Command {

    /** Scan a stream of data. */
    INSTREAM,

    /** Ping the ClamD daemon. */
    PING,

    /** Get the version number. */
    VERSION,

    /** Get statistics about the usage. */
    STATS;

    /** Commands are prefixed with the character {@code z} and terminated by a null character. */
    byte[] toBytes() {
      // PING becomes the six bytes "zPING" plus a null terminator; the names are plain ASCII, so
      // the default charset used by getBytes does not change them.
      return ("z"+name()+'\0').getBytes();
    }
  }

  /**
   * Creates a new client with default port.
   * @param hostname The hostname of the clamav instance
   */
  public ClamAVClient(String hostname) {
    this.hostname = hostname;
    this.port = DEFAULT_PORT;
  }

  /**
   * Creates a new client for the given hostname/port combination
   * @param hostname The hostname of the clamav instance
   * @param port The port the instance is listening on
   */
  public ClamAVClient(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  @Override
  public boolean isAvailable() {
    return ping();
  }

  @Override
  public ScanResult scan(InputStream input) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(hostname, port), CONNECTION_TIMEOUT_MS);
      socket.setSoTimeout(READ_TIMEOUT_MS);

      try (OutputStream outStream = new BufferedOutputStream(socket.getOutputStream())) {
        outStream.write(Command.INSTREAM.toBytes());
        outStream.flush();

        int read;
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream inStream = socket.getInputStream()) {

          // Sending data
          while ((read = input.read(buffer)) >= 0) {
            // Each chunk is preceded by its length as a 4-byte big-endian integer, which is
            // ByteBuffer's default order: a full 2048-byte chunk gets the prefix 00 00 08 00.
            // read(byte[]) returns at least one byte or -1, so no zero-length chunk is sent before
            // the end.
            byte[] chunkSize = ByteBuffer.allocate(4).putInt(read).array();
            outStream.write(chunkSize);
            outStream.write(buffer, 0, read);

            // Check if the server replies in the meantime with an error
            if (inStream.available() > 0) {
              // Any reply before the end marker means the daemon stopped the stream early;
              // readAllBytes then waits until the daemon closes the connection.
              byte[] reply = inStream.readAllBytes();
              throw new IOException("Scan error, Reply from server: " + new String(reply, StandardCharsets.UTF_8));
            }
          }

          // Signaling end of stream with 4 zeros
          outStream.write(new byte[]{0, 0, 0, 0});
          // The zero-length chunk just written tells the daemon the data is complete; the flush
          // pushes it out of the buffer so the daemon can reply.
          outStream.flush();

          // Reading back result
          String result = new String(inStream.readAllBytes()).trim(); // e.g. stream: OK
          // The reply is read until the daemon closes the connection, decoded with the default
          // charset and trimmed before parsing.
          return parseResults(result);

        }
      }

    }
  }

  /**
   * Parse the result of the scan into a known ScanResult.
   *
   * Note that in some situation it may not be possible to parse.
   *
   * @param result The result as received from clamd
   * @return the Scan result
   */
  private ScanResult parseResults(@Nullable String result) {
    if (result == null || result.isEmpty()) {
      return new ScanResult(ScanResult.Status.ERROR, "");
    } else if ("stream: OK".equals(result)) {
      return new ScanResult(ScanResult.Status.OK, result);
    } else if (result.endsWith("FOUND")) {
      // The signature is the text between the "stream:" prefix and the space before FOUND:
      // "stream: Example.Sig FOUND" yields "Example.Sig".
      String signature = result.substring("stream:".length(), result.lastIndexOf("FOUND") - 1).trim();
      return new ScanResult(ScanResult.Status.VIRUS_FOUND, result, signature);
    } else if (result.endsWith("ERROR")) {
      return new ScanResult(ScanResult.Status.ERROR, result);
    }
    // Any other non-empty reply is classed as VIRUS_FOUND without a signature.
    return new ScanResult(ScanResult.Status.VIRUS_FOUND, result);
  }

  /**
   * Sees if clamd is responding to requests.
   *
   * @return <code>true</code> if clamd is responding to ping
   */
  public boolean ping() {
    try {
      String response = sendCommand(Command.PING);
      // Replies are trimmed and compared ignoring case, so "PONG\n" and "pong" both count.
      return response.trim().equalsIgnoreCase("PONG");
    } catch (Exception ex) {
      // Any failure, including a connect timeout, is logged as a security warning and reported as
      // unavailable instead of thrown.
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Unable to ping ClamAV: {}", ex.getMessage());
      return false;
    }
  }

  /**
   * Gets the version information from clamd.
   *
   * @return The version
   *
   * @throws IOException Should any exception occur during communication with clamd
   */
  public String version() throws IOException {
    String response = sendCommand(Command.VERSION);
    return response.trim();
  }

  /**
   * Gets stats information from clamd.
   *
   * @return The results of the stats command
   *
   * @throws IOException Should any exception occur during communication with clamd
   */
  public String stats() throws IOException {
    String response = sendCommand(Command.STATS);
    return response.trim();
  }

  /**
   * Sends the given command to clamd and returns result.
   *
   * @param command The command to send
   *
   * @return The results of the command
   *
   * @throws IOException Should any exception occur during communication with clamd
   */
  private String sendCommand(Command command) throws IOException {

    StringWriter response = new StringWriter();
    try (Socket socket = new Socket()) {

      // Timeout when connecting
      socket.connect(new InetSocketAddress(hostname, port), CONNECTION_TIMEOUT_MS);

      // Timeout when reading or writing
      socket.setSoTimeout(READ_TIMEOUT_MS);

      try (DataOutputStream dos = new DataOutputStream(socket.getOutputStream())) {
        dos.write(command.toBytes());
        dos.flush();

        InputStream is = socket.getInputStream();
        int read = CHUNK_SIZE;
        byte[] buffer = new byte[CHUNK_SIZE];

        // Reading stops after the first read that returns fewer than 2048 bytes, so a 3000-byte
        // reply arriving as 2048 then 952 bytes ends after the second read.
        while (read == CHUNK_SIZE) {

          // Don't bubble up the error, we might still have a result to return
          try {
            // A read error after part of the reply has arrived is logged, and the text collected
            // so far is returned rather than an exception thrown.
            read = is.read(buffer);
          } catch (IOException ex) {
            LOGGER.error("Error reading result from socket", ex);
            break;
          }
          // End of stream
          if (read < 0) break;
          response.write(new String(buffer, 0, read));
        }

      }
    }

    return response.toString();
  }

}
