// Stand-in for Jenkins core's hudson.model.CauseAction: the causes of a run.
package hudson.model;

import java.util.Arrays;
import java.util.List;

public class CauseAction implements Action {
  private final List<Cause> causes;

  public CauseAction(Cause... causes) {
    this.causes = Arrays.asList(causes);
  }

  public List<Cause> getCauses() {
    return causes;
  }
}
