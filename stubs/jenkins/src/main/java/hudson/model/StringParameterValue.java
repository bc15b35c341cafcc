// Stand-in for Jenkins core's hudson.model.StringParameterValue.
package hudson.model;

public class StringParameterValue extends ParameterValue {
  public final String value;

  public StringParameterValue(String name, String value) {
    super(name);
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
