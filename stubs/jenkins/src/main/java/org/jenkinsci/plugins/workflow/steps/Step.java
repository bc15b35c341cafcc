// Stand-in for the workflow step API's Step: one configured call of a pipeline step.
package org.jenkinsci.plugins.workflow.steps;

public abstract class Step {
  public abstract StepExecution start(StepContext context) throws Exception;
}
