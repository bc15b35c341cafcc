// Stand-in for the pipeline-graph-view plugin's PipelineStage: one stage and the stages nested in it.
package io.jenkins.plugins.pipelinegraphview.utils;

import java.util.List;

public class PipelineStage {
  private final String name;
  private final PipelineState state;
  private final long totalDurationMillis;
  private final List<PipelineStage> children;

  public PipelineStage(String name, PipelineState state, long totalDurationMillis, List<PipelineStage> children) {
    this.name = name;
    this.state = state;
    this.totalDurationMillis = totalDurationMillis;
    this.children = children;
  }

  public String getName() {
    return name;
  }

  public PipelineState getState() {
    return state;
  }

  public long getTotalDurationMillis() {
    return totalDurationMillis;
  }

  public List<PipelineStage> getChildren() {
    return children;
  }
}
