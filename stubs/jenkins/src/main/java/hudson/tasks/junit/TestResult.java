// Stand-in for the junit plugin's hudson.tasks.junit.TestResult: the suites of a build.
package hudson.tasks.junit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class TestResult {
  private final List<SuiteResult> suites;

  public TestResult(List<SuiteResult> suites) {
    this.suites = suites;
  }

  public Collection<SuiteResult> getSuites() {
    return suites;
  }

  int count(Predicate<CaseResult> which) {
    return (int) suites.stream().flatMap(s -> s.getCases().stream()).filter(which).count();
  }
}
