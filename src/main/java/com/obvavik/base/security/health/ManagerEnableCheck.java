/*
 * Reviews the `managerEnable` setting, which Permissions reads to let managers permanently delete
 * documents or comments. Either option warns, with one detail per option found.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

/// Review the deletion options granted to managers (`managerEnable`).
///
public final class ManagerEnableCheck extends SecuritySettingCheck {

  ManagerEnableCheck(String value) {
    super("managerEnable", value);
  }

  public static ManagerEnableCheck fromSettings() {
    return new ManagerEnableCheck(GlobalSettings.getString("managerEnable", ""));
  }

  @Override
  public String id() {
    return "security-manager-enable";
  }

  @Override
  public String title() {
    return "Manager options";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<HealthDetail> details = new ArrayList<>();
    // Matched by substring, as Permissions does.
    if (this.value.contains("delete-documents"))
      details.add(HealthDetail.of("Managers can permanently delete documents and files", "delete-documents"));
    if (this.value.contains("delete-comments"))
      details.add(HealthDetail.of("Managers can permanently delete comments", "delete-comments"));
    if (details.isEmpty())
      return pass(HealthLevel.BASIC, "Managers cannot permanently delete content");
    return warn(HealthLevel.BASIC, "Managers can permanently delete content (managerEnable=" + this.value + ")")
        .withRemediation("Remove " + String.join(", ", details.stream().map(HealthDetail::target).toList())
            + " from managerEnable in global.properties once no longer needed.")
        .withDetails(details);
  }

}
