/*
 * Tests the ClamAV health check and the scanner client against daemons that cannot be reached and
 * against a live one. The ping test first expects FAIL for an address with no port and for a
 * loopback port that was just freed. Only when CLAMD_PORT is set does it go on to expect PASS from
 * the running daemon. It then scans two byte streams through ClamAVClient, one of which carries
 * the test database's signature.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ClamAVCheckTest {

  @Test
  void ping() throws Exception {
    // A value with only a host still gives a check result, and the test expects FAIL at BASIC
    // level.
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("localhost").execute(HealthLevel.BASIC).status());
    int closed;
    // Port 0 lets the OS choose a free port, and closing the socket at once leaves a port with no
    // listener, so connecting there is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("127.0.0.1:" + closed).execute(HealthLevel.STANDARD).status());
    // .ci/run starts clamd on loopback and gives its port
    String port = System.getenv("CLAMD_PORT");
    // Without the variable the rest of the test is skipped, not failed.
    assumeTrue(port != null, "no clamd");
    HealthCheck check = ClamAVCheck.fromProperty("127.0.0.1:" + port).execute(HealthLevel.STANDARD);
    // The check's message is used as the failure text, so a failed run shows why the daemon did
    // not pass.
    assertEquals(HealthStatus.PASS, check.status(), check.message());
    // The scan tells clean content from content with the signature of the test database
    ClamAVClient client = new ClamAVClient("127.0.0.1", Integer.parseInt(port));
    assertEquals(ScanResult.Status.OK, client.scan(new ByteArrayInputStream("clean text".getBytes(StandardCharsets.US_ASCII))).getStatus());
    ScanResult infected = client.scan(new ByteArrayInputStream("x obvavik-test-malware x".getBytes(StandardCharsets.US_ASCII)));
    // The scan result's toString becomes the failure text if the status differs.
    assertEquals(ScanResult.Status.VIRUS_FOUND, infected.getStatus(), infected.toString());
  }
}
