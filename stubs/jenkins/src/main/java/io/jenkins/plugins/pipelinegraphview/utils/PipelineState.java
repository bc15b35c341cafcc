// Stand-in for the pipeline-graph-view plugin's PipelineState: the state of a stage.
package io.jenkins.plugins.pipelinegraphview.utils;

public enum PipelineState { QUEUED, RUNNING, SUCCESS, UNSTABLE, FAILURE, NOT_BUILT, ABORTED, SKIPPED }
