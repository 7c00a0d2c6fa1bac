/*
 * Scans the Ant build scripts of the publish templates (every build.xml under a "publish" folder
 * of WEB-INF/template) with AntScriptScanner. Each finding and each file that could not be
 * inspected becomes a detail. No scripts or clean scripts pass; findings warn.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Health check on the publish scripts, which the publish engine runs: they should not run
 * commands or arbitrary code.
 */
public final class PublishScriptsCheck implements HealthCheckAction {

  /**
   * The template folder holding the publish scripts.
   */
  private final File templates;

  PublishScriptsCheck(File templates) {
    this.templates = templates;
  }

  public static PublishScriptsCheck fromWebapp() {
    return new PublishScriptsCheck(new File(Settings.getContextPath(), "WEB-INF/template"));
  }

  @Override
  public String id() {
    return "security-publish-scripts";
  }

  @Override
  public String title() {
    return "Publish scripts";
  }

  @Override
  public String category() {
    return "security";
  }

  @Override
  public String target() {
    return "publish-scripts";
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<Path> scripts;
    if (!this.templates.isDirectory()) {
      scripts = List.of();
    } else try (Stream<Path> paths = Files.walk(this.templates.toPath())) {
      scripts = paths.filter(p -> p.getFileName().toString().equals("build.xml")
          && this.templates.toPath().relativize(p).toString().replace(File.separatorChar, '/').matches("(.*/)?publish/.*"))
          .sorted().toList();
    } catch (IOException ex) {
      return unknown(HealthLevel.STANDARD, "Unable to list the publish scripts: " + ex.getMessage());
    }
    List<HealthDetail> details = new ArrayList<>();
    AntScriptScanner scanner = new AntScriptScanner();
    for (Path script : scripts) {
      String target = this.templates.toPath().relativize(script).toString().replace(File.separatorChar, '/');
      AntScriptScanner.Result result = scanner.scan(script.toFile());
      result.findings().forEach(f -> details.add(HealthDetail.of(f.label(), target)));
      result.problems().forEach(p -> details.add(HealthDetail.of(p, target)));
    }
    if (details.isEmpty())
      return pass(HealthLevel.STANDARD, scripts.size() + " publish script" + (scripts.size() != 1 ? "s" : "")
          + " checked, none runs commands or code");
    return warn(HealthLevel.STANDARD, "Publish scripts run commands or code, or could not be inspected")
        .withRemediation("Review these publish scripts: remove the tasks that run commands or code unless they are needed.")
        .withDetails(details);
  }
}
