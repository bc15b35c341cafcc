/*
 * Tests the plugin's mail sending against a GreenMail SMTP server. Each test runs inside a Jenkins
 * on its own temporary home, which is cleaned up even when an assertion fails. The first test
 * drives the test-email button: a send to GreenMail succeeds, while a refused port and a blank
 * host give errors. The second test stores two finished runs of a job with test results, runs the
 * daily reporter and checks the figures in the HTML mail each recipient gets.
 */
package io.jenkins.plugins.analytics.email

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import hudson.EnvVars
import hudson.ExtensionList
import hudson.model.Result
import hudson.tasks.junit.CaseResult
import hudson.tasks.junit.SuiteResult
import hudson.tasks.junit.TestResult
import hudson.tasks.junit.TestResultAction
import hudson.util.FormValidation
import io.jenkins.plugins.analytics.MetricsDailyReporterExtension
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.io.File
import java.net.ServerSocket
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.junit.jupiter.api.io.TempDir

class EmailTest {
    @JvmField
    @RegisterExtension
    val greenMail = GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())

    private val host get() = greenMail.smtp.serverSetup.bindAddress
    private val port get() = greenMail.smtp.port

    private fun jenkins(home: File, body: (Jenkins) -> Unit) {
        val j = Jenkins(home, "http://jenkins.example/")
        try { body(j) } finally { j.cleanUp() }
    }

    @Test
    fun testEmailButton(@TempDir home: File) = jenkins(home) {
        val config = MetricsGlobalConfiguration.get()
        fun send(host: String, port: Int) =
            config.doTestEmail(host, "$port", "", "", "jenkins@example.com", false, false, "dev@example.com")

        assertEquals(FormValidation.Kind.OK, send(host, port).kind)
        assertTrue(greenMail.waitForIncomingEmail(5000, 1))
        assertTrue((greenMail.receivedMessages.single().content as String).contains("sample test email"))

        // Binding port 0 takes a free port, and use closes the socket at once, so nothing listens
        // there and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val failed = send("127.0.0.1", closedPort)
        assertEquals(FormValidation.Kind.ERROR, failed.kind)
        assertTrue(failed.message!!.startsWith("Failed:"), failed.message)
        // A host of one space is expected to count as missing, so the check trims it first.
        assertEquals("SMTP host is required", send(" ", port).message)
    }

    @Test
    fun dailyReport(@TempDir home: File) = jenkins(home) { j ->
        val settings = mapOf(
            "enabled" to false, "emailEnabled" to true, "smtpHost" to host, "smtpPort" to port,
            "smtpUseTls" to false, "smtpFrom" to "jenkins@example.com",
            "emailRecipients" to "a@example.com, b@example.com",
        )
        MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(settings))
        val job = WorkflowJob("app")
        j.putItem(job)
        val now = System.currentTimeMillis()
        for ((number, result) in listOf(1 to Result.SUCCESS, 2 to Result.FAILURE)) {
            // Start times are one hour back for #1 (3_600_000 / 1 ms) and 30 minutes back for #2
            // (3_600_000 / 2 ms), so #2 is the latest build in the report.
            WorkflowRun(job, number, now - 3_600_000 / number, EnvVars()).apply {
                setResult(result)
                // Both runs last 90 s, which gives the average of 1m 30s checked below.
                setDuration(90_000)
                val status = if (result == Result.SUCCESS) CaseResult.Status.PASSED else CaseResult.Status.FAILED
                // The 50% checked below matches one success in two builds. The test cases pass 3
                // of 4.
                val cases = listOf(CaseResult("C", "t", 1f, CaseResult.Status.PASSED, null, null), CaseResult("C", "u", 1f, status, null, null))
                addAction(TestResultAction(TestResult(listOf(SuiteResult("C", 2f, cases)))))
            }
        }

        ExtensionList.lookupSingleton(MetricsDailyReporterExtension::class.java).run()

        // One mail to two recipients: GreenMail counts it once and stores a copy per mailbox.
        assertTrue(greenMail.waitForIncomingEmail(10_000, 1))
        for (to in listOf("a@example.com", "b@example.com")) {
            val html = greenMail.findReceivedMessages({ it.email == to }, { true }).toList().single().content as String
            // The Regex allows whitespace and a styled div between the value 2 and the Total
            // Builds label.
            assertTrue(Regex(""">2</div>\s*<div[^>]*>Total Builds""").containsMatchIn(html), "total 2")
            assertTrue(html.contains(">50%</div>"), "pass rate 50%")
            assertTrue(html.contains(">1m 30s</div>"), "average duration")
            assertTrue(html.contains("app <span style=\"color:#6b7280;font-weight:400;\">#2</span>"), "latest build")
            // The report must not be the sample text that the test button sends.
            assertFalse(html.contains("sample test email"))
        }
    }
}
