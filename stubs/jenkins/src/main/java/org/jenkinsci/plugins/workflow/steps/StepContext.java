// Stand-in for the workflow step API's StepContext: what a step can reach, and where it reports its end.
package org.jenkinsci.plugins.workflow.steps;

public abstract class StepContext {
  public abstract <T> T get(Class<T> key) throws java.io.IOException, InterruptedException;

  public abstract void onSuccess(Object result);

  public abstract void onFailure(Throwable t);
}
