// Stand-in for Jenkins core's jenkins.model.GlobalConfiguration: a section of the global settings page.
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Descriptor;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest;

public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {
  /** Takes the submitted form section; true when it was accepted. */
  public boolean configure(StaplerRequest req, JSONObject json) {
    return true;
  }

  public static ExtensionList<GlobalConfiguration> all() {
    return ExtensionList.lookup(GlobalConfiguration.class);
  }
}
