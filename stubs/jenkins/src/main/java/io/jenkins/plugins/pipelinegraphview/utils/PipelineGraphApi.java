// Stand-in for the pipeline-graph-view plugin's PipelineGraphApi: reads a pipeline run's stage tree.
package io.jenkins.plugins.pipelinegraphview.utils;

import org.jenkinsci.plugins.workflow.job.WorkflowRun;

public class PipelineGraphApi {
  private final WorkflowRun run;

  public PipelineGraphApi(WorkflowRun run) {
    this.run = run;
  }

  public PipelineGraph createTree() {
    return new PipelineGraph(run.getStages());
  }
}
