package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;

/**
 * Some useful methods for the details that members give in a group (MemberGroupDetails).
 */
public final class MemberGroupDetailsRule {

  private MemberGroupDetailsRule() {}

  /**
   * Loads the configuration of the details form of the group, from
   * <code>WEB-INF/config/member-details/[form].xml</code> or else
   * <code>[form].properties</code>.
   *
   * @param group The group with a details form.
   *
   * @return the configuration of the fields of the form.
   *
   * @throws FoundationException if the form has no configuration or it is invalid.
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    File folder = new File(Settings.getContextPath(), "WEB-INF/config/member-details");
    File xml = new File(folder, group.getDetailsForm() + ".xml");
    if (xml.isFile()) return MemberDetailsConfig.parse(xml);
    File properties = new File(folder, group.getDetailsForm() + ".properties");
    if (properties.isFile()) return MemberDetailsConfig.loadProperties(properties);
    throw new FoundationException("No configuration for details form " + group.getDetailsForm());
  }

}
