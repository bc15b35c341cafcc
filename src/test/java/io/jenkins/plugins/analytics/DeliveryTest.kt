/*
 * Checks how delivery treats error statuses. It changes status, which the test backend reads at
 * each request, and plays builds. A 401 and a 402 are each expected to reach the backend once, and
 * only the 402 to activate QuotaAdminMonitor. A 503 is expected to be queued in a file on cleanUp
 * and sent once by a new Jenkins on the same home.
 */
package io.jenkins.plugins.analytics

import hudson.ExtensionList
import java.io.File
import jenkins.model.Jenkins
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeliveryTest : PluginTest() {

    @Test
    fun `refused payloads are tried once and a used-up quota raises the monitor`() {
        jenkins = startJenkins(home, backend, "flushIntervalSeconds" to 1)
        val monitor = ExtensionList.lookupSingleton(QuotaAdminMonitor::class.java)
        status = 401
        playBuild("app")
        // The three quiet seconds leave room for a retry, so a second builds body would show up in
        // this count.
        assertEquals(1, backend.payloads(3).getValue("builds").size)
        assertFalse(monitor.isActivated)
        status = 402
        playBuild("app")
        assertEquals(1, backend.payloads(3).getValue("builds").size)
        assertTrue(monitor.isActivated)
    }

    @Test
    fun `a transient failure is sent again once, after a restart`() {
        jenkins = startJenkins(home, backend, "flushIntervalSeconds" to 1)
        status = 503
        playBuild("app")
        runSecurityStep(File(home, "ws").apply { mkdirs(); resolve("report.json").writeText("{}") }, "report.json")
        assertEquals(1, backend.payloads(3).getValue("builds").size)
        jenkins.cleanUp()
        assertTrue(File(home, "jenkins-analytics-retry-queue.json").readText().contains("security-reports"))

        status = 200
        jenkins = Jenkins(home, "http://jenkins.example/")
        // The retry queue's first tick comes 30 s after it is loaded.
        Thread.sleep(31_000)
        val received = backend.payloads(2)
        assertEquals(1, received.getValue("builds").size)
        assertEquals(1, received.getValue("security-reports").size)
    }
}
