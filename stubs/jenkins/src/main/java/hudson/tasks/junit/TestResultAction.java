// Stand-in for the junit plugin's hudson.tasks.junit.TestResultAction: the test results recorded on a build.
package hudson.tasks.junit;

import hudson.model.Action;

public class TestResultAction implements Action {
  private final TestResult result;

  public TestResultAction(TestResult result) {
    this.result = result;
  }

  public TestResult getResult() {
    return result;
  }

  public int getTotalCount() {
    return result.count(c -> true);
  }

  public int getFailCount() {
    return result.count(CaseResult::isFailed);
  }
}
