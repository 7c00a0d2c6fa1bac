// Stands in for the maker's library (org.obvavik.smith), which is not available: written from its callers.
package org.obvavik.smith;

import java.io.IOException;
import java.io.Writer;

import com.nulabinc.zxcvbn.Zxcvbn;

/**
 * Rates passwords against the levels of a configuration. The strength in bits is log2 of the number of
 * guesses that zxcvbn (com.nulab-inc:zxcvbn) estimates an attacker needs.
 */
public final class PasswordMeter {

  private final PasswordConfig config;

  public PasswordMeter(PasswordConfig config) {
    this.config = config;
  }

  /** @return the estimated strength of the password in bits */
  public static double bits(String password) {
    return password.isEmpty() ? 0 : new Zxcvbn().measure(password).getGuessesLog10() * Math.log(10) / Math.log(2);
  }

  /** @return whether the password reaches the named level (false for a level the configuration lacks) */
  public boolean isAtLeast(String password, String level) {
    PasswordConfig.Level l = this.config.level(level);
    return l != null && password != null && password.length() >= l.minLength() && bits(password) >= l.minBits();
  }

  /** Writes the same rating as a browser script: passwordLevel(password) gives the name of the highest level reached, or "". */
  public void toScript(Writer out) throws IOException {
    StringBuilder levels = new StringBuilder();
    for (PasswordConfig.Level l : this.config.levels()) {
      if (levels.length() > 0) levels.append(',');
      levels.append("{name:\"").append(l.name().replace("\\", "\\\\").replace("\"", "\\\"")).append("\",minLength:")
            .append(l.minLength()).append(",minBits:").append(l.minBits()).append('}');
    }
    out.write("var passwordLevels=[" + levels + "];\n"
        + "function passwordBits(p){var l=0,u=0,d=0,s=0,o=0,n=0;for(var i=0;i<p.length;i++){var c=p.charCodeAt(i);\n"
        + "if(c>=97&&c<=122)l=26;else if(c>=65&&c<=90)u=26;else if(c>=48&&c<=57)d=10;else if(c>32&&c<127)s=33;else o=100;\n"
        + "if(i==0||Math.abs(c-p.charCodeAt(i-1))>1)n++;}var pool=l+u+d+s+o;return pool==0?0:n*Math.log(pool)/Math.log(2);}\n"
        + "function passwordLevel(p){var b=passwordBits(p),r=\"\";passwordLevels.forEach(function(x){"
        + "if(p.length>=x.minLength&&b>=x.minBits)r=x.name;});return r;}\n");
  }
}
