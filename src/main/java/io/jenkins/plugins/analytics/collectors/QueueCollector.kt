package io.jenkins.plugins.analytics.collectors

import java.time.Instant
import jenkins.model.Jenkins

/**
 * Lists the items waiting in Jenkins' build queue: what task, since when and why it waits.
 */
class QueueCollector {

    fun collect(): List<Map<String, Any?>> =
        Jenkins.get().queue.items.map { item ->
            mapOf(
                "id" to item.id,
                "taskName" to item.task.fullDisplayName,
                "inQueueSince" to Instant.ofEpochMilli(item.inQueueSince).toString(),
                "why" to item.why
            )
        }
}
