// Stand-in for the junit plugin's hudson.tasks.junit.SuiteResult: one test suite.
package hudson.tasks.junit;

import java.util.List;

public class SuiteResult {
  private final String name;
  private final float duration;
  private final List<CaseResult> cases;

  public SuiteResult(String name, float duration, List<CaseResult> cases) {
    this.name = name;
    this.duration = duration;
    this.cases = cases;
  }

  public String getName() {
    return name;
  }

  /** Seconds. */
  public float getDuration() {
    return duration;
  }

  public List<CaseResult> getCases() {
    return cases;
  }
}
