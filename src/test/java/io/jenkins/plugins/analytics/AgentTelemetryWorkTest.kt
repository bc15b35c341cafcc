/*
 * Checks the agent telemetry work with a batch size of 2 and a 300 s flush interval. Two runs fill
 * one batch that is sent at once, and a third snapshot stays queued until shutdown sends it.
 */
package io.jenkins.plugins.analytics

import hudson.ExtensionList
import hudson.model.Computer
import hudson.model.Node
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentTelemetryWorkTest : PluginTest() {
    @Test
    fun `agent telemetry sends snapshots on its period and flushes its queue at shutdown`() {
        // The long flush interval keeps the timer from sending the third snapshot during the
        // one-second wait below.
        jenkins = startJenkins(home, backend, "batchSize" to 2, "flushIntervalSeconds" to 300)
        val offline = Computer(Node("windows", "win", 1), emptyMap()).apply { setOffline(true) }
        val busy = Computer(Node("linux", "linux", 1), mapOf("os.name" to "Linux"))
        // Occupying the only executor makes the linux agent report BUILDING, with the current job
        // "app #3".
        busy.executors[0].setCurrentExecutable(WorkflowRun(WorkflowJob("app"), 3, 0, hudson.EnvVars()))
        jenkins.addComputer(offline)
        jenkins.addComputer(busy)
        val work = ExtensionList.lookupSingleton(AgentTelemetryWork::class.java)
        // `PeriodicWork.MIN` is one minute in milliseconds.
        assertEquals(60_000L, work.recurrencePeriod)
        work.run()
        work.run()
        val sent = backend.payloads(2).getValue("agents")
        assertEquals(2, sent.size)
        val agents = (sent[0]["agents"] as List<Map<*, *>>).associate { it["name"] to listOf(it["status"], it["currentJob"]) }
        assertEquals(mapOf("windows" to listOf("OFFLINE", null), "linux" to listOf("BUILDING", "app #3")), agents)

        // A single queued snapshot is below the batch size, so nothing is sent until `cleanUp`
        // flushes it.
        work.run()
        Thread.sleep(1000)
        assertTrue(backend.payloads(1).isEmpty())
        jenkins.cleanUp()
        assertEquals(1, backend.payloads(2).getValue("agents").size)
    }
}
