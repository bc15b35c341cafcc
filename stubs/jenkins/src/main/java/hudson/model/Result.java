// Stand-in for Jenkins core's hudson.model.Result: the outcome of a run.
package hudson.model;

public final class Result {
  public static final Result SUCCESS = new Result("SUCCESS");
  public static final Result UNSTABLE = new Result("UNSTABLE");
  public static final Result FAILURE = new Result("FAILURE");
  public static final Result NOT_BUILT = new Result("NOT_BUILT");
  public static final Result ABORTED = new Result("ABORTED");

  private final String name;

  private Result(String name) {
    this.name = name;
  }

  /** The result of that name, FAILURE for an unknown one. */
  public static Result fromString(String s) {
    for (Result r : new Result[] {SUCCESS, UNSTABLE, FAILURE, NOT_BUILT, ABORTED}) {
      if (r.name.equalsIgnoreCase(s)) {
        return r;
      }
    }
    return FAILURE;
  }

  @Override
  public String toString() {
    return name;
  }
}
