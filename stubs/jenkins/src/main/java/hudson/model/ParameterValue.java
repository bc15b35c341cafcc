// Stand-in for Jenkins core's hudson.model.ParameterValue: one build parameter.
package hudson.model;

public abstract class ParameterValue {
  protected final String name;

  protected ParameterValue(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public Object getValue() {
    return null;
  }
}
