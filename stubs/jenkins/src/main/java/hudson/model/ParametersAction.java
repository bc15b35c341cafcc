// Stand-in for Jenkins core's hudson.model.ParametersAction: the parameters of a run.
package hudson.model;

import java.util.List;

public class ParametersAction implements Action {
  private final List<ParameterValue> parameters;

  public ParametersAction(List<ParameterValue> parameters) {
    this.parameters = parameters;
  }

  public List<ParameterValue> getParameters() {
    return parameters;
  }
}
