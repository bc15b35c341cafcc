// Stand-in for the workflow-job plugin's WorkflowRun: a pipeline build, with its change sets and stages.
package org.jenkinsci.plugins.workflow.job;

import hudson.EnvVars;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.scm.ChangeLogSet;
import io.jenkins.plugins.pipelinegraphview.utils.PipelineStage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jenkins.scm.RunWithSCM;

public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> implements RunWithSCM<WorkflowJob, WorkflowRun>, Queue.Executable {
  private final List<ChangeLogSet<? extends ChangeLogSet.Entry>> changeSets = new CopyOnWriteArrayList<>();
  /** The top-level stages, standing for the run's flow graph. */
  private final List<PipelineStage> stages = new CopyOnWriteArrayList<>();

  public WorkflowRun(WorkflowJob job, int number, long startTime, EnvVars environment) {
    super(job, number, startTime, environment);
  }

  @Override
  public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
    return changeSets;
  }

  public List<PipelineStage> getStages() {
    return stages;
  }
}
