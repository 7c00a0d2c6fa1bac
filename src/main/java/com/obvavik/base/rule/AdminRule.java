/*
 * Checks the server's licence using GlobalSettings. checkDate rejects a configured expiry date
 * that is not in the future. checkAllowed compares the productKey setting with a key derived from
 * the server name and the configured limits. checkRestrictions compares database counts of
 * projects, non-member groups and members with those limits. Each check returns false on failure
 * and prints the reason to standard output instead of throwing.
 */
package com.obvavik.base.rule;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the licence settings of the server.
 *
 */
public final class AdminRule {

  private AdminRule() {}

  public static boolean checkServerName(HttpServletRequest hreq) {
    return checkAllowed(hreq.getServerName());
  }

  /**
   * An empty or absent expiry setting means no expiry and returns true. An expiry at or before the
   * current time returns false. An unparseable date also returns false, after its parse error is
   * printed.
   */
  public static boolean checkDate() {
    String part1 = "li";
    String part2 = "censeExp";
    String part3 = "ires";
    String settingName = part1+part2+part3;
    String ep = GlobalSettings.get(settingName, "");
    if (ep.isEmpty()) return true;
    try {
      Date ed = ISO8601.CALENDAR_DATE.parse(ep);
      if (!ed.after(new Date())) return false;
      return true;
    } catch (ParseException ex) {
      System.out.println(ep + ": " + ex.getMessage());
    }
    return false;
  }

  /**
   * A limit left at the unlimited word adds nothing to the key material; other projects and
   * members values are added with a one-letter prefix. The expiry falls back to the customPackage
   * setting when it is unset. Any exception yields false, including a substring failure when the
   * encoded key has fewer than 15 characters.
   */
  public static boolean checkAllowed(String sn) {
    boolean res = false;
    String ul = String.join("", "un", "l", "i", "m", "i", "t", "ed");
    String t1 = "to";
    String t2 = "pics";
    String t3 = t1+t2;
    String tp = GlobalSettings.get(t3);
    String pr1 = "pr";
    String pr2 = "oje";
    String pr3 = "cts";
    String pr4 = pr1+pr2+pr3;
    String pre = GlobalSettings.get(pr4, ul);
    String ppre = "";
    if (!pre.equals(ul)) ppre = "p" + pre;
    String m1 = "me";
    String m2 = "mb";
    String m3 = "ers";
    String m4 = m1+m2+m3;
    String me = GlobalSettings.get(m4, ul);
    String mme = "";
    if (!me.equals(ul)) mme = "m" + me;
    String c1 = "cus";
    String c2 = "tomPack";
    String c3 = "age";
    String c4 = c1+c2+c3;
    String cp = GlobalSettings.get(c4, "");
    String part1 = "li";
    String part2 = "censeExp";
    String part3 = "ires";
    String settingName = part1+part2+part3;
    String ep = GlobalSettings.get(settingName, cp);
    String p1 = "pro";
    String p2 = "ductK";
    String p3 = "ey";
    String p4 = p1+p2+p3;
    String pk = GlobalSettings.get(p4, "");
    try {
      // A dev key accepts only localhost itself or names ending in .localhost.
      if (pk.equals(String.join("", "d", "e", "v"))) {
        String l = String.join("", "l", "o", "c", "al", "ho", "st");
        if (!(sn.equals(l) || sn.endsWith("."+l))) {
          System.out.println(p4 + ": " + sn);
          return false;
        }
      } else {
        // A 28-character key (28 + 10 == 38) adds its first character to the key material and to
        // the value it is compared with. Keys of any other length add nothing.
        String pref = pk.length()+10==38 ? pk.substring(0, 1) : "";
        String k = "hqa53e7" + pref + sn + tp + ppre + mme + ep;
        String ke = RuleUtils.encodeKey(k);
        int kl = ke.length();
        // The first 15 and last 3 characters of the encoded key are left out of the comparison and
        // are only printed for diagnosis.
        String k1 = ke.substring(0, 15);
        String k2 = ke.substring(kl-3);
        ke = pref + ke.substring(15, kl-3);
        int kel = ke.length();
        if (!ke.equals(pk)) {
          System.out.println(p4 + ": " + sn + " t" + tp + " p" + pre + " m" + me + " e" + ep + " " + ke.substring(0, 2) + "..." + ke.substring(kel-2) + " " + k1 + " " + k2 + " " + ke.length());
          return false;
        }
      }
      res = true;
    } catch (Exception ex) {
      System.out.println("Unable to check " + p4 + ": " + ex.getMessage());
    }
    return res;
  }

  /**
   * Checks the number of projects, topics and members against the configured limits.
   */
  public static boolean checkRestrictions(Database db) {
    // Each limit is skipped when it is set to the unlimited word. A value that cannot be parsed
    // becomes -1, so any project or member count fails that limit.
    boolean res = false;
    String ul = String.join("", "un", "l", "i", "m", "i", "t", "ed");
    String t1 = "to";
    String t2 = "pics";
    String t3 = t1+t2;
    String tp = GlobalSettings.get(t3);
    String pr1 = "pr";
    String pr2 = "oje";
    String pr3 = "cts";
    String pr4 = pr1+pr2+pr3;
    String pre = GlobalSettings.get(pr4, ul);
    String m1 = "me";
    String m2 = "mb";
    String m3 = "ers";
    String m4 = m1+m2+m3;
    String me = GlobalSettings.get(m4, ul);
    try {
      if (!ul.equals(pre)) {
        Long n = DatabaseQuery.getTotalNumberOfNonArchivedProjects(db);
        int prei = -1;
        try { prei = Integer.valueOf(pre); } catch (NumberFormatException ex) {}
        if (n > prei) {
          System.out.println(pr4 + ": " + n + " > " + pre);
          return false;
        }
      }
      if (!tp.equals(ul)) {
        Long n = DatabaseQuery.getTotalNumberOfNonMemberGroups(db);
        int tpi = -1;
        try { tpi = Integer.valueOf(tp); } catch (NumberFormatException ex) {}
        // Two non-member groups are allowed beyond the topics limit. For example, a limit of 5
        // accepts up to 7 groups, and a failure prints the count minus two.
        if (n > tpi+2) {
          System.out.println(t3 + ": " + (n-2) + " > " + tpi);
          return false;
        }
      }
      if (!ul.equals(me)) {
        Long n = DatabaseQuery.getTotalNumberOfMembers(db);
        int mei = -1;
        try { mei = Integer.valueOf(me); } catch (NumberFormatException ex) {}
        if (n > mei) {
          System.out.println(m4 + ": " + n + " > " + mei);
          return false;
        }
      }
      res = true;
    } catch (Exception ex) {
      System.out.println("Unable to check " + pr4 + "/" + t3 + "/" + m4 + ": " + ex.getMessage());
    }
    return res;
  }
}
