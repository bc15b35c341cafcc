// Stand-in for Jenkins core's jenkins.scm.RunWithSCM: a run that checks out source code.
package jenkins.scm;

import hudson.model.Job;
import hudson.model.Run;
import hudson.scm.ChangeLogSet;
import java.util.List;

public interface RunWithSCM<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
  List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets();
}
