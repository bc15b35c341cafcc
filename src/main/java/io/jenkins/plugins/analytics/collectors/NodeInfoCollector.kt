package io.jenkins.plugins.analytics.collectors

import hudson.model.Run

/**
 * Describes the node whose executor runs the build. Null when no executor holds the run.
 */
class NodeInfoCollector {

    data class NodeInfo(
        val nodeName: String,
        val nodeLabels: String?,
        val isBuiltIn: Boolean,
        val executorCount: Int
    )

    fun collect(run: Run<*, *>): NodeInfo? {
        val node = run.executor?.owner?.node ?: return null
        // The built-in node is the one with an empty name.
        val builtIn = node.nodeName.isEmpty()
        return NodeInfo(
            nodeName = if (builtIn) "built-in" else node.nodeName,
            nodeLabels = node.labelString,
            isBuiltIn = builtIn,
            executorCount = node.numExecutors
        )
    }
}
