package io.jenkins.plugins.analytics.collectors

import hudson.model.Run
import io.jenkins.plugins.pipelinegraphview.utils.PipelineGraphApi
import io.jenkins.plugins.pipelinegraphview.utils.PipelineStage
import org.jenkinsci.plugins.workflow.job.WorkflowRun

/**
 * Flattens a pipeline run's stage tree in graph order, each nested stage naming its enclosing
 * stage in parentStageId. A run that is not a pipeline gives an empty list.
 */
class PipelineStageCollector {

    data class StageData(
        val stageName: String,
        val stageOrder: Int,
        val status: String,
        val duration: Long,
        val parentStageId: String?
    )

    fun collect(run: Run<*, *>): List<StageData> {
        val workflowRun = run as? WorkflowRun ?: return emptyList()
        val stages = mutableListOf<StageData>()
        fun add(stage: PipelineStage, parent: PipelineStage?) {
            stages.add(StageData(stage.name, stages.size + 1, stage.state.name, stage.totalDurationMillis, parent?.name))
            stage.children.forEach { add(it, stage) }
        }
        PipelineGraphApi(workflowRun).createTree().stages.forEach { add(it, null) }
        return stages
    }
}
