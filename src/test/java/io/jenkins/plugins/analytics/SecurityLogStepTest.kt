/*
 * Runs the build_butler_security_log pipeline step outside a pipeline through runSecurityStep.
 * That function gives the step a StepContext holding a workspace, a listener that writes into a
 * byte buffer, and fixed JOB_NAME and BUILD_NUMBER values, then waits on a future that the step
 * completes. The test expects a present report to be uploaded with those values and the tool. It
 * expects a missing or blank file to be logged and skipped without sending.
 */
package io.jenkins.plugins.analytics

import hudson.EnvVars
import hudson.FilePath
import hudson.model.TaskListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import jenkins.model.Jenkins
import org.jenkinsci.plugins.workflow.steps.StepContext
import org.jenkinsci.plugins.workflow.steps.StepDescriptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs the security step as a pipeline call does, in [workspace]; returns what it logged. */
fun runSecurityStep(workspace: File, path: String): String {
    val log = ByteArrayOutputStream()
    val done = CompletableFuture<Any?>()
    val context = object : StepContext() {
        // key.cast types the chosen value, and any key other than these three gives null.
        override fun <T> get(key: Class<T>): T? = key.cast(
            when (key) {
                FilePath::class.java -> FilePath(workspace)
                TaskListener::class.java -> TaskListener { PrintStream(log, true) }
                EnvVars::class.java -> EnvVars(mapOf("JOB_NAME" to "app", "BUILD_NUMBER" to "4"))
                else -> null
            })
        override fun onSuccess(result: Any?) { done.complete(result) }
        override fun onFailure(t: Throwable) { done.completeExceptionally(t) }
    }
    val step = StepDescriptor.byFunctionName("build_butler_security_log")!!.newInstance(mapOf("path" to path, "tool" to "trivy"))
    step.start(context).start()
    // get rethrows a step failure wrapped in ExecutionException and throws TimeoutException if the
    // step has not completed within 30 s.
    done.get(30, TimeUnit.SECONDS)
    return log.toString()
}

class SecurityLogStepTest : PluginTest() {

    @Test
    fun `the step uploads the workspace report and skips a missing or blank one`() {
        jenkins = startJenkins(home, backend)
        File(home, "report.json").writeText("""{"vulnerabilities":[]}""")
        File(home, "blank.json").writeText("  \n")
        assertTrue(runSecurityStep(home, "report.json").contains("uploaded successfully"))
        assertTrue(runSecurityStep(home, "missing.json").contains("not found at missing.json, skipping"))
        assertTrue(runSecurityStep(home, "blank.json").contains("is empty, skipping"))
        val report = backend.payloads(1).getValue("security-reports").single()
        // buildNumber is 4.0 because Gson reads JSON numbers into an untyped Map as doubles.
        assertEquals(mapOf("jobName" to "app", "buildNumber" to 4.0, "tool" to "trivy", "reportContent" to """{"vulnerabilities":[]}"""), report)
    }
}
