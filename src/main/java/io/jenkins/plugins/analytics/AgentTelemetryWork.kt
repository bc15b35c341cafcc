package io.jenkins.plugins.analytics

import hudson.ExtensionList
import hudson.model.AsyncPeriodicWork
import hudson.model.PeriodicWork
import hudson.model.TaskListener
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import io.jenkins.plugins.analytics.sender.BatchAccumulator
import io.jenkins.plugins.analytics.sender.HttpSender

/**
 * Sends the agent snapshot, the same payload the build listener sends around builds, every
 * minute while the plugin is enabled. shutdown flushes what is still queued.
 */
open class AgentTelemetryWork : AsyncPeriodicWork("Jenkins Analytics agent telemetry") {

    private val httpSender = HttpSender()

    private val agentBatch = BatchAccumulator<Map<String, Any?>> { batch ->
        // HttpSender has already queued a transient failure for retry or dropped a permanent one.
        for (payload in batch) {
            httpSender.sendAgents(payload)
        }
        true
    }

    override fun getRecurrencePeriod(): Long = PeriodicWork.MIN

    override fun execute(listener: TaskListener) {
        if (!MetricsGlobalConfiguration.get().enabled) return
        agentBatch.add(ExtensionList.lookupSingleton(BuildRunListener::class.java).agentSnapshot())
    }

    fun shutdown() {
        agentBatch.shutdown()
        httpSender.shutdown()
    }
}
