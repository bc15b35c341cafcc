// Stand-in for the pipeline-graph-view plugin's PipelineGraph: the stage tree of a run.
package io.jenkins.plugins.pipelinegraphview.utils;

import java.util.List;

public class PipelineGraph {
  private final List<PipelineStage> stages;

  public PipelineGraph(List<PipelineStage> stages) {
    this.stages = stages;
  }

  public List<PipelineStage> getStages() {
    return stages;
  }
}
