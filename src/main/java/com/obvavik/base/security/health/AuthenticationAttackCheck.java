/*
 * Looks for credential-guessing patterns in the last 24 hours of authentication events from the
 * security log. Lock events are collected as a set of locked usernames. Failure messages become
 * Failure records of time, IP and targeted username. Three detectors then add details to one
 * shared list: a burst of failures inside a sliding 10-minute window, IP addresses trying many
 * accounts or unknown usernames, and accounts tried from many IP addresses. With no details the
 * check passes with a summary, otherwise it warns. The check only runs at the DEEP level and
 * depends on the log continuity check.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.SecurityEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityMessages;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/// Signs that someone is trying to guess credentials, from the sign-in failures
/// of the last 24 hours in the security log.
///
/// Depends on the continuity check of the security log.
///
public final class AuthenticationAttackCheck implements HealthCheckAction {

  /// The number of failures within the burst window that is reported.
  static final int BURST_FAILURES = 20;
  /**
   * Length of the sliding window used by detectBurst. Failures exactly 10 minutes apart still fall
   * in the same window.
   */
  static final int BURST_MINUTES = 10;

  /// The number of different accounts failing from one IP address that is reported.
  static final int IP_ACCOUNTS = 5;

  /// The number of failures with usernames that match no account from one IP
  /// address that is reported.
  static final int IP_UNKNOWN = 10;

  /// The number of different IP addresses failing on one account that is reported.
  static final int ACCOUNT_IPS = 5;

  /**
   * Hour and minute of the start of a burst, shown in its detail.
   */
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

  private final SecurityLogSource source;
  /**
   * Fixed at construction, so the 24-hour window is measured from when the check was created, not
   * from when it runs.
   */
  private final LocalDateTime now;

  AuthenticationAttackCheck(SecurityLogSource source, LocalDateTime now) {
    this.source = source;
    this.now = now;
  }

  public static AuthenticationAttackCheck fromLogs(SecurityLogSource source) {
    return new AuthenticationAttackCheck(source, LocalDateTime.now());
  }

  @Override
  public String id() {
    return "security-authentication-attacks";
  }

  @Override
  public String title() {
    return "Authentication attacks";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "security-log";
  }

  /**
   * The check is skipped below DEEP, matching the level given to every result it returns.
   */
  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.DEEP;
  }

  @Override
  public Set<String> dependencies() {
    return Set.of("security-log-continuity");
  }

  /// A failed sign-in: the time, the IP address, and the username being targeted,
  /// or `(unknown)` when no username is known.
  ///
  /// @param time     when the attempt happened
  /// @param ip       the IP address of the client
  /// @param account  the username being targeted, or `(unknown)`
  ///
  record Failure(LocalDateTime time, String ip, String account) {

    /// Indicate whether the targeted username is unknown.
    ///
    /// @return `true` if the username is unknown
    ///
    boolean isUnknown() {
      return "(unknown)".equals(this.account);
    }
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<Failure> failures = new ArrayList<>();
    Set<String> locked = new HashSet<>();
    try {
      // Only events between now minus 24 hours and now are read, and only authentication events
      // are considered.
      for (SecurityLogHelper.TimedEvent e : SecurityLogHelper.events(this.source, this.now.minusHours(24), this.now)) {
        SecurityEvent event = e.event();
        if (event.getEventType() != SecurityLog.EventType.AUTHENTICATION) continue;
        // A lock event is not counted as a failure. The set counts each locked username once,
        // however often it was locked.
        String lockedAccount = SecurityMessages.argument(
            "Locked login for username {}", event.getMessage(), 0);
        if (lockedAccount != null) {
          locked.add(lockedAccount);
          continue;
        }
        String account = failedAccount(event.getMessage());
        if (account != null) failures.add(new Failure(e.time(), event.getIp(), account));
      }
    } catch (IOException ex) {
      // Unreadable logs give an unknown result rather than a pass.
      return unknown(HealthLevel.DEEP, "Unable to read the security logs: " + ex.getMessage());
    }

    List<HealthDetail> details = new ArrayList<>();
    detectBurst(failures, details);
    detectByIp(failures, details);
    detectByAccount(failures, details);

    // For example, 1 failure and 2 locked accounts give "1 failed sign-in and 2 locked accounts in
    // the last 24 hours".
    String summary = failures.size() + " failed sign-in" + (failures.size() != 1 ? "s" : "")
        + (locked.isEmpty() ? "" : " and " + locked.size() + " locked account" + (locked.size() > 1 ? "s" : ""))
        + " in the last 24 hours";
    if (details.isEmpty())
      return pass(HealthLevel.DEEP, summary + ", no attack pattern detected");
    return warn(HealthLevel.DEEP, "Possible authentication attack: " + summary)
        .withRemediation("Review these sign-in failures in the security log."
            + " Block the IP addresses at the firewall or reverse proxy if the attempts are malicious,"
            + " and ask the owners of the targeted accounts to enrol an authenticator.")
        .withDetails(details);
  }

  /// The username from a message reporting a failed sign-in, or `null`.
  ///
  /// @param message  the message of the log event
  ///
  /// @return the username, `(unknown)` when no username is extracted, or `null` when
  ///         the message is not a sign-in failure
  ///
  static @Nullable String failedAccount(String message) {
    // Username messages are tried first, then API account messages, then locked-out access. The
    // first match decides the result.
    String account = SecurityMessages.argument("Failed login attempt for username {}", message, 0);
    if (account == null)
      account = SecurityMessages.argument("Failed login attempt for API account {}", message, 0);
    if (account == null
        && SecurityMessages.matches("Attempt to access locked out account", message))
      // No username is extracted from this message.
      account = "(unknown)";
    return account;
  }

  private void detectBurst(List<Failure> failures, List<HealthDetail> details) {
    // Sorted by time so the window can slide forward, and sorted is stable, so equal times keep
    // their log order.
    List<Failure> sorted = failures.stream().sorted((a, b) -> a.time().compareTo(b.time())).toList();
    Duration window = Duration.ofMinutes(BURST_MINUTES);
    int start = 0;
    int max = 0;
    @Nullable Failure first = null;
    for (int end = 0; end < sorted.size(); end++) {
      while (Duration.between(sorted.get(start).time(), sorted.get(end).time()).compareTo(window) > 0) start++;
      int count = end - start + 1;
      if (count > max) {
        max = count;
        first = sorted.get(start);
      }
    }
    // With no failures the loop never runs and first stays null, so nothing is reported.
    if (max >= BURST_FAILURES && first != null) {
      // The detail target is the date of the burst's first failure, with a link to that day's log.
      details.add(new HealthDetail(
          max + " failed sign-ins within " + BURST_MINUTES + " minutes from " + first.time().format(TIME),
          first.time().toLocalDate().toString(),
          SecurityLogHelper.link(first.time().toLocalDate())));
    }
  }

  private void detectByIp(List<Failure> failures, List<HealthDetail> details) {
    // A TreeMap orders IP addresses, so details appear in a stable order.
    Map<String, List<Failure>> byIp = new TreeMap<>();
    for (Failure f : failures)
      byIp.computeIfAbsent(f.ip(), k -> new ArrayList<>()).add(f);
    for (Map.Entry<String, List<Failure>> entry : byIp.entrySet()) {
      String ip = entry.getKey();
      List<Failure> list = entry.getValue();
      Set<String> accounts = new HashSet<>();
      int unknown = 0;
      for (Failure f : list) {
        if (f.isUnknown()) {
          unknown++;
        } else {
          accounts.add(f.account());
        }
      }
      // Failures from local addresses usually mean the client IP is not passed through, hence the
      // hint.
      String note = SecurityLogHelper.isLocalAddress(ip)
          ? " (private address: check that the reverse proxy sets X-Real-IP)" : "";
      // The last failure added for this IP decides the linked day.
      Failure last = list.get(list.size() - 1);
      // One IP can add both details, many accounts and many unknown usernames. Unknown usernames
      // are never counted as accounts.
      if (accounts.size() >= IP_ACCOUNTS) {
        details.add(new HealthDetail("Failed sign-ins on " + accounts.size()
            + " different accounts from the same IP address" + note, ip,
            SecurityLogHelper.link(last.time().toLocalDate())));
      }
      if (unknown >= IP_UNKNOWN) {
        details.add(new HealthDetail(unknown + " failed sign-ins with usernames that match no account"
            + " from the same IP address" + note, ip,
            SecurityLogHelper.link(last.time().toLocalDate())));
      }
    }
  }

  private void detectByAccount(List<Failure> failures, List<HealthDetail> details) {
    Map<String, Set<String>> ipsByAccount = new TreeMap<>();
    Map<String, Failure> lastByAccount = new HashMap<>();
    for (Failure f : failures) {
      // Failures with an unknown username are excluded, because they cannot be grouped by account.
      if (f.isUnknown()) continue;
      ipsByAccount.computeIfAbsent(f.account(), k -> new HashSet<>()).add(f.ip());
      // Each put overwrites the previous one, so the last failure seen for the account decides the
      // linked day.
      lastByAccount.put(f.account(), f);
    }
    for (Map.Entry<String, Set<String>> entry : ipsByAccount.entrySet()) {
      if (entry.getValue().size() >= ACCOUNT_IPS) {
        // Never null, because both maps receive the same account keys in the same loop.
        Failure last = lastByAccount.get(entry.getKey());
        details.add(new HealthDetail("Failed sign-ins from " + entry.getValue().size()
            + " different IP addresses", entry.getKey(),
            SecurityLogHelper.link(last.time().toLocalDate())));
      }
    }
  }

}
