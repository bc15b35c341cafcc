// Stand-in for the workflow step API's StepExecution: one running step.
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

public abstract class StepExecution implements Serializable {
  private static final long serialVersionUID = 1L;
  private final transient StepContext context;

  protected StepExecution(StepContext context) {
    this.context = context;
  }

  public StepContext getContext() {
    return context;
  }

  /** True when the step finished during the call, false when it reports to its context later. */
  public abstract boolean start() throws Exception;
}
