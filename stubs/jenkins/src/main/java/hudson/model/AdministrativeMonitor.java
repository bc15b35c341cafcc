// Stand-in for Jenkins core's hudson.model.AdministrativeMonitor: a warning shown in Manage Jenkins while activated.
package hudson.model;

import hudson.ExtensionList;

public abstract class AdministrativeMonitor {
  public abstract boolean isActivated();

  public String getDisplayName() {
    return getClass().getName();
  }

  public static ExtensionList<AdministrativeMonitor> all() {
    return ExtensionList.lookup(AdministrativeMonitor.class);
  }
}
