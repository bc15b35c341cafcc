// Stand-in for Jenkins core's hudson.model.Cause: why a build started.
package hudson.model;

public abstract class Cause {
  public abstract String getShortDescription();
}
