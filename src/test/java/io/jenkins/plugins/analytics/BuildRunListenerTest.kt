/*
 * Checks the payloads one played build sends: build data with masked parameters, per-suite tests
 * tied to the build id, flattened stages, a scrubbed log and agent snapshots including the queue.
 * It also checks that include and exclude job patterns choose which builds are sent, including
 * invalid and slow patterns.
 */
package io.jenkins.plugins.analytics

import hudson.model.Cause
import hudson.model.CauseAction
import hudson.model.Computer
import hudson.model.Node
import hudson.model.ParametersAction
import hudson.model.Queue
import hudson.model.StringParameterValue
import hudson.model.User
import hudson.scm.ChangeLogSet
import hudson.tasks.junit.CaseResult
import hudson.tasks.junit.SuiteResult
import hudson.tasks.junit.TestResult
import hudson.tasks.junit.TestResultAction
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import io.jenkins.plugins.pipelinegraphview.utils.PipelineStage
import io.jenkins.plugins.pipelinegraphview.utils.PipelineState
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildRunListenerTest : PluginTest() {

    @Test
    fun `a completed build sends its build, test, stage, log and agent data`() {
        // Build logs are sent only with "sendBuildLogs" enabled, so this build produces a
        // build-logs payload.
        jenkins = startJenkins(home, backend, "sendBuildLogs" to true)
        val agent = Computer(Node("linux", "linux docker", 2), mapOf("os.name" to "Linux"))
        jenkins.addComputer(agent)
        // The queued item should appear in the agent snapshot's `queueItems`.
        jenkins.queue.add(Queue.Item(7, WorkflowJob("queued"), 0, "Waiting for next available executor"))
        playBuild("folder/app") { run ->
            agent.executors[0].setCurrentExecutable(run)
            // The token value must not reach the sent log, although the rest of the line does.
            run.createListener().logger.println("deploying with token=abc123")
            run.setTimeInQueue(1500)
            run.addAction(ParametersAction(listOf(StringParameterValue("DB_PASSWORD", "hunter2"), StringParameterValue("TARGET", "prod"))))
            run.addAction(CauseAction(object : Cause() { override fun getShortDescription() = "Started by user alice" }))
            run.changeSets.add(ChangeLogSet(listOf(ChangeLogSet.Entry("c1", User.getById("alice", true), "Fix", 0, listOf("a.kt")))))
            // A timestamp of -1 leaves the commit without a timestamp, but it is still listed, as
            // the commit ids below show.
            run.changeSets.add(ChangeLogSet(listOf(ChangeLogSet.Entry("c2", User.getById("bob", true), "Add", -1, listOf("b.kt")))))
            val unit = SuiteResult("unit", 1.5f, listOf(CaseResult("AppTest", "works", 1.5f, CaseResult.Status.PASSED, null, null)))
            val integration = SuiteResult("it", 2f, listOf(CaseResult("ApiIT", "fails", 2f, CaseResult.Status.FAILED, "boom", "trace")))
            run.addAction(TestResultAction(TestResult(listOf(unit, integration))))
            run.stages.add(PipelineStage("Build", PipelineState.SUCCESS, 1000, emptyList()))
            run.stages.add(PipelineStage("Test", PipelineState.FAILURE, 3000,
                listOf(PipelineStage("Unit", PipelineState.SUCCESS, 1000, emptyList()))))
        }
        agent.executors[0].setCurrentExecutable(null)
        val received = backend.payloads()

        val build = received.getValue("builds").single()
        assertEquals("folder/app", build["jobName"])
        // A parameter whose name suggests a password is masked, while the other parameter keeps
        // its value.
        assertEquals(mapOf("DB_PASSWORD" to "***MASKED***", "TARGET" to "prod"), build["parameters"])
        assertEquals("Started by user alice", build["cause"])
        // Numbers from the parsed payload compare as doubles, which is why 1500 and 2 appear as
        // 1500.0 and 2.0.
        assertEquals(1500.0, build["queueDuration"])
        assertEquals(listOf("c1", "c2"), (build["changeSets"] as List<Map<*, *>>).map { it["commitId"] })
        assertEquals(mapOf("nodeName" to "linux", "nodeLabels" to "linux docker", "isBuiltIn" to false, "executorCount" to 2.0), build["nodeInfo"])

        val tests = received.getValue("tests")
        assertEquals(listOf("unit" to 0.0, "it" to 1.0), tests.map { it["name"] to it["failCount"] })
        // Every suite payload carries the id of the build it belongs to.
        assertTrue(tests.all { it["buildId"] == build["id"] })
        assertEquals("boom", ((tests[1]["testCases"] as List<Map<*, *>>).single())["errorMessage"])

        val stages = received.getValue("pipeline-stages").single()["stages"] as List<Map<*, *>>
        // Stages come out flattened in graph order, and a nested stage names its parent in
        // `parentStageId`.
        assertEquals(listOf("Build" to null, "Test" to null, "Unit" to "Test"), stages.map { it["stageName"] to it["parentStageId"] })

        val log = received.getValue("build-logs").single()["logContent"] as String
        assertTrue("deploying with" in log && "abc123" !in log, log)

        // One snapshot on start, while the agent builds, and one 3 s after finalization.
        val agents = received.getValue("agents")
        // The first snapshot is taken while the run holds the agent's executor; the second comes
        // after the executor was freed above, so it shows ONLINE.
        assertEquals(listOf("BUILDING", "ONLINE"), agents.map { a -> (a["agents"] as List<Map<*, *>>).single { it["name"] == "linux" }["status"] })
        assertEquals("queued", (agents[0]["queueItems"] as List<Map<*, *>>).single()["taskName"])
    }

    @Test
    fun `job patterns choose the builds that are sent`() {
        // The unbalanced bracket makes the exclude pattern invalid, so it excludes nothing.
        jenkins = startJenkins(home, backend, "excludeJobPatterns" to "release-(")
        // The default "*" takes jobs in folders, and an invalid exclude pattern excludes nothing.
        playBuild("folder/app")
        // From here only names matching "app-*" are sent and "**-tmp" excludes names such as
        // app-tmp, so only app-main of the next three builds is sent.
        MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(mapOf("jobPatterns" to "app-*", "excludeJobPatterns" to "**-tmp")))
        playBuild("app-main")
        playBuild("app-tmp")
        playBuild("other")
        assertEquals(listOf("folder/app", "app-main"), backend.payloads(2).getValue("builds").map { it["jobName"] })

        // A pattern that backtracks past the one-second limit includes the job and stops matching.
        MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(mapOf("jobPatterns" to "(.*a){20}b", "excludeJobPatterns" to "")))
        playBuild("a".repeat(40))
        assertEquals(listOf("a".repeat(40)), backend.payloads(2).getValue("builds").map { it["jobName"] })
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "jenkins-analytics-regex" })
    }
}
