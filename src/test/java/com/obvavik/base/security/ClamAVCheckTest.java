package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ClamAVCheckTest {

  @Test
  void ping() throws Exception {
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("localhost").execute(HealthLevel.BASIC).status());
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("127.0.0.1:" + closed).execute(HealthLevel.STANDARD).status());
    // .ci/run starts clamd on loopback and gives its port
    String port = System.getenv("CLAMD_PORT");
    assumeTrue(port != null, "no clamd");
    HealthCheck check = ClamAVCheck.fromProperty("127.0.0.1:" + port).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.PASS, check.status(), check.message());
  }
}
