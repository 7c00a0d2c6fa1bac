/*
 * Reviews the changes to accounts and settings logged in the security log over the last 24
 * hours. An account whose email, username or password changed in two different ways in that time
 * (the mark of a taken-over account) and any alert among the changes add a detail; no detail
 * passes with the number of changes. It reads each event, so it runs only at DEEP level, after the
 * log continuity check.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog.EventType;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Health check on the sensitive changes of the last 24 hours in the security log.
 */
public final class SensitiveChangesCheck implements HealthCheckAction {

  /**
   * The changes to accounts and settings.
   */
  static final Set<EventType> SENSITIVE = EnumSet.of(EventType.ACCOUNT_CHANGE, EventType.EMAIL_CHANGE,
      EventType.USERNAME_CHANGE, EventType.PASSWORD_CHANGE, EventType.CONFIGURATION_CHANGE);

  /**
   * The changes of the credentials of an account: two kinds on one account in 24 hours are reported.
   */
  static final Set<EventType> CREDENTIALS = EnumSet.of(EventType.EMAIL_CHANGE, EventType.USERNAME_CHANGE,
      EventType.PASSWORD_CHANGE);

  private final SecurityLogSource source;

  private final LocalDateTime now;

  SensitiveChangesCheck(SecurityLogSource source, LocalDateTime now) {
    this.source = source;
    this.now = now;
  }

  public static SensitiveChangesCheck fromLogs(SecurityLogSource source) {
    return new SensitiveChangesCheck(source, LocalDateTime.now());
  }

  @Override
  public String id() {
    return "security-sensitive-changes";
  }

  @Override
  public String title() {
    return "Sensitive changes";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "security-log";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.DEEP;
  }

  @Override
  public Set<String> dependencies() {
    return Set.of(SecurityLogContinuityCheck.ID);
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<HealthDetail> details = new ArrayList<>();
    Map<String, Set<EventType>> byAccount = new TreeMap<>();
    int changes = 0;
    try {
      for (SecurityLogHelper.TimedEvent e : SecurityLogHelper.events(this.source, this.now.minusHours(24), this.now)) {
        SecurityEvent event = e.event();
        if (!SENSITIVE.contains(event.getEventType())) continue;
        changes++;
        if ("ERROR".equals(event.getLevel()))
          details.add(new HealthDetail(event.getEventType().id() + " alert: " + event.getMessage(), event.getUsername(),
              SecurityLogHelper.link(e.time().toLocalDate())));
        if (CREDENTIALS.contains(event.getEventType()))
          byAccount.computeIfAbsent(event.getUsername(), u -> EnumSet.noneOf(EventType.class)).add(event.getEventType());
      }
    } catch (IOException ex) {
      return unknown(HealthLevel.DEEP, "Unable to read the security logs: " + ex.getMessage());
    }
    byAccount.forEach((account, types) -> {
      if (types.size() > 1)
        details.add(HealthDetail.of(String.join(", ", types.stream().map(EventType::id).toList())
            + " within 24 hours", account));
    });
    String summary = changes + " change" + (changes != 1 ? "s" : "") + " to accounts and settings in the last 24 hours";
    if (details.isEmpty())
      return pass(HealthLevel.DEEP, summary);
    return warn(HealthLevel.DEEP, "Sensitive changes to review: " + summary)
        .withRemediation("Check with the owners of these accounts that they made these changes;"
            + " if not, reset their password and sign them out.")
        .withDetails(details);
  }

}
