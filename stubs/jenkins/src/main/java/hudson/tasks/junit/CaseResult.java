// Stand-in for the junit plugin's hudson.tasks.junit.CaseResult: one test case.
package hudson.tasks.junit;

public class CaseResult {
  public enum Status { PASSED, SKIPPED, FAILED, FIXED, REGRESSION }

  private final String className;
  private final String testName;
  private final float duration;
  private final Status status;
  private final String errorDetails;
  private final String errorStackTrace;

  public CaseResult(String className, String testName, float duration, Status status, String errorDetails, String errorStackTrace) {
    this.className = className;
    this.testName = testName;
    this.duration = duration;
    this.status = status;
    this.errorDetails = errorDetails;
    this.errorStackTrace = errorStackTrace;
  }

  public String getClassName() {
    return className;
  }

  public String getName() {
    return testName;
  }

  /** Seconds. */
  public float getDuration() {
    return duration;
  }

  /**
   * This stub returns the status passed to the constructor; in the junit plugin the status is
   * worked out from the case's own result and the previous build's, which is where FIXED and
   * REGRESSION come from.
   */
  public Status getStatus() {
    return status;
  }

  public boolean isPassed() {
    return status == Status.PASSED || status == Status.FIXED;
  }

  public boolean isSkipped() {
    return status == Status.SKIPPED;
  }

  public boolean isFailed() {
    return !isPassed() && !isSkipped();
  }

  public String getErrorDetails() {
    return errorDetails;
  }

  public String getErrorStackTrace() {
    return errorStackTrace;
  }
}
