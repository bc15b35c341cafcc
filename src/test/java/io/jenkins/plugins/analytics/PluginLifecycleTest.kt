/*
 * Starts Jenkins with a batch size of 50 and a 300 s flush interval, so one build stays queued,
 * and checks that exactly these six extension classes are registered. The build is expected to
 * reach the backend only when cleanUp runs, as a single body whose jobName is app.
 */
package io.jenkins.plugins.analytics

import io.jenkins.plugins.analytics.steps.SecurityLogStep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginLifecycleTest : PluginTest() {
    @Test
    fun `Jenkins registers the extensions and the terminator flushes the queued builds`() {
        jenkins = startJenkins(home, backend, "batchSize" to 50, "flushIntervalSeconds" to 300)
        val registered = jenkins.getExtensionList(Any::class.java).map { it.javaClass }.toSet()
        assertEquals(
            setOf(
                MetricsGlobalConfigurationExtension::class.java, BuildRunListenerExtension::class.java,
                AgentTelemetryWorkExtension::class.java, MetricsDailyReporterExtension::class.java,
                QuotaAdminMonitorExtension::class.java, SecurityLogStep.DescriptorImpl::class.java
            ),
            registered
        )
        playBuild("app")
        assertTrue(backend.payloads(1)["builds"] == null)
        jenkins.cleanUp()
        assertEquals("app", backend.payloads(1).getValue("builds").single()["jobName"])
    }
}
