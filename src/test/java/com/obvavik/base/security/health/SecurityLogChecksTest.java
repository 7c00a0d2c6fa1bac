package com.obvavik.base.security.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;
import com.obvavik.base.logback.LogDaySummary;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog.EventType;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SecurityLogChecksTest {

  static final LocalDateTime NOW = LocalDateTime.of(2026, 3, 10, 12, 0);

  /** Security events by day, as FileSecurityLogSource gives them from the log files. */
  static final class Logs implements SecurityLogSource {
    final Map<LocalDate, List<SecurityEvent>> days = new HashMap<>();
    boolean broken;

    Logs add(LocalDateTime time, int times, String level, String type, String user, String ip, String message) {
      for (int i = 0; i < times; i++) days.computeIfAbsent(time.toLocalDate(), d -> new ArrayList<>())
          .add(SecurityEvent.parse(time + " " + level + " POST /x " + ip + " " + type + " 1:" + user + " \"Bridge/5.1\" - " + message));
      return this;
    }
    Logs history(int days) {
      for (int i = 0; i <= days; i++) add(NOW.minusDays(i).minusHours(1), 20, "INFO", "authentication", "jo", "10.1.1.1", "Signed in");
      return add(NOW.minusDays(1), 2, "WARN", "csrf", "jo", "10.1.1.1", "Invalid anti-CSRF token in POST /x from Bridge/5.1");
    }
    public void checkAvailable() throws IOException { if (broken) throw new IOException("Security log folder security does not exist"); }
    public boolean hasLogs(LocalDate date) { return days.containsKey(date); }
    public boolean isSummaryReadable(LocalDate date) { return true; }
    public Map<EventType, LogDaySummary> counts(LocalDate date) {
      Map<EventType, LogDaySummary> counts = new EnumMap<>(EventType.class);
      for (SecurityEvent e : days.get(date)) counts.merge(e.getEventType(), new LogDaySummary(e.getLevel().equals("INFO") ? 1 : 0,
          e.getLevel().equals("WARN") ? 1 : 0, e.getLevel().equals("ERROR") ? 1 : 0),
          (a, b) -> new LogDaySummary(a.infos() + b.infos(), a.warnings() + b.warnings(), a.errors() + b.errors()));
      return counts;
    }
    public void forEachEvent(LocalDate date, Consumer<SecurityEvent> consumer) { days.getOrDefault(date, List.of()).forEach(consumer); }
  }

  static HealthStatus status(com.obvavik.base.health.HealthCheckAction check, HealthLevel level) {
    return check.execute(level).status();
  }

  @Test
  void continuityAndSurge() {
    Logs logs = new Logs().history(14);
    assertEquals(HealthStatus.PASS, status(new SecurityLogContinuityCheck(logs, NOW), HealthLevel.STANDARD));
    assertEquals(HealthStatus.PASS, status(new SecurityEventSurgeCheck(logs, NOW.toLocalDate(), 3, 20), HealthLevel.STANDARD));
    logs.add(NOW, 30, "WARN", "forbidden-access", "eve", "203.0.113.9", "Forbidden");
    HealthCheck surge = new SecurityEventSurgeCheck(logs, NOW.toLocalDate(), 3, 20).execute(HealthLevel.DEEP);
    assertEquals(HealthStatus.WARN, surge.status());
    assertEquals("Top IP addresses: 203.0.113.9 (30)", surge.details().get(2).label());
    logs.days.remove(NOW.toLocalDate().minusDays(5));
    logs.days.remove(NOW.toLocalDate());
    HealthCheck gaps = new SecurityLogContinuityCheck(logs, NOW).execute(HealthLevel.STANDARD);
    assertEquals(HealthStatus.WARN, gaps.status());
    assertEquals(List.of("2026-03-05", "2026-03-10"), gaps.details().stream().map(d -> d.target()).toList());
    logs.broken = true;
    assertEquals(HealthStatus.FAIL, status(new SecurityLogContinuityCheck(logs, NOW), HealthLevel.STANDARD));
  }

  @Test
  void attacksAndChanges() {
    Logs logs = new Logs().history(2).add(NOW.minusHours(1), 1, "INFO", "password-change", "jo", "10.1.1.1", "Password changed");
    assertEquals(HealthStatus.PASS, status(new AuthenticationAttackCheck(logs, NOW), HealthLevel.DEEP));
    assertEquals(HealthStatus.PASS, status(new SensitiveChangesCheck(logs, NOW), HealthLevel.DEEP));
    for (String user : List.of("a", "b", "c", "d", "e"))
      logs.add(NOW.minusHours(2), 1, "WARN", "authentication", "anonymous", "192.168.1.9", "Failed login attempt for username " + user);
    logs.add(NOW.minusHours(3), 1, "INFO", "email-change", "jo", "10.1.1.1", "Email changed");
    HealthCheck attack = new AuthenticationAttackCheck(logs, NOW).execute(HealthLevel.DEEP);
    assertEquals(HealthStatus.WARN, attack.status());
    assertEquals("Failed sign-ins on 5 different accounts from the same IP address"
        + " (private address: check that the reverse proxy sets X-Real-IP)", attack.details().get(0).label());
    assertEquals("email-change, password-change within 24 hours",
        new SensitiveChangesCheck(logs, NOW).execute(HealthLevel.DEEP).details().get(0).label());
  }

  @Test
  void csrfAndLegacyLogin() {
    Logs logs = new Logs().history(3)
        .add(NOW.minusDays(2), 1, "INFO", "authentication", "jo", "10.1.1.1", "Legacy password login for jo using basic: POST /x from 10.1.1.1 (Bridge/5.1)");
    assertEquals(HealthStatus.PASS, status(new CSRFModeCheck("enforce-log"), HealthLevel.BASIC));
    assertEquals(HealthStatus.FAIL, status(new CSRFModeCheck("disable"), HealthLevel.BASIC));
    CSRFModeCheck csrf = new CSRFModeCheck("partial-log", logs, NOW.toLocalDate());
    assertEquals("CSRF protection is only partially enforced (csrfMode=partial-log): 2 CSRF warnings logged in the last 14 days",
        csrf.execute(HealthLevel.STANDARD).message());
    assertEquals("2 requests from Bridge/5.1, last on 2026-03-09", csrf.execute(HealthLevel.DEEP).details().get(0).label());
    assertEquals(HealthStatus.PASS, status(new LegacyPasswordLoginCheck("false"), HealthLevel.DEEP));
    HealthCheck legacy = new LegacyPasswordLoginCheck("log", logs, NOW.toLocalDate()).execute(HealthLevel.DEEP);
    assertEquals("Legacy password login is enabled: 1 attempt for 1 account in the last 14 days", legacy.message());
  }
}
