package io.jenkins.plugins.analytics.collectors

import hudson.model.Run
import java.time.Instant
import jenkins.scm.RunWithSCM

/**
 * Reads the commits of a run's SCM change sets. A run without SCM gives an empty list.
 */
class ChangeSetCollector {

    data class ChangeSetData(
        val commitId: String?,
        val author: String?,
        val message: String?,
        val timestamp: String?,
        val affectedPaths: List<String>
    )

    fun collect(run: Run<*, *>): List<ChangeSetData> {
        val scmRun = run as? RunWithSCM<*, *> ?: return emptyList()
        return scmRun.changeSets.flatMap { changeSet ->
            changeSet.map { entry ->
                ChangeSetData(
                    commitId = entry.commitId,
                    author = entry.author?.fullName,
                    message = entry.msg,
                    // A negative timestamp means the SCM did not record one.
                    timestamp = entry.timestamp.takeIf { it >= 0 }?.let { Instant.ofEpochMilli(it).toString() },
                    affectedPaths = entry.affectedPaths.toList()
                )
            }
        }
    }
}
