// Stand-in for Jenkins core's hudson.model.Job: a project with its builds, newest first.
package hudson.model;

import hudson.util.RunList;

public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
  private final String fullName;
  private final RunList<RunT> builds = new RunList<>();

  /** The full name holds the folders, as in "folder/app". */
  protected Job(String fullName) {
    this.fullName = fullName;
  }

  public String getFullName() {
    return fullName;
  }

  public String getFullDisplayName() {
    return fullName.replace("/", " » ");
  }

  public RunList<RunT> getBuilds() {
    return builds;
  }

  void addBuild(RunT run) {
    builds.add(0, run);
  }
}
