package io.jenkins.plugins.analytics

import com.google.gson.Gson
import hudson.EnvVars
import hudson.model.Result
import hudson.model.listeners.RunListener
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.io.File
import java.util.concurrent.TimeUnit
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.jenkinsci.plugins.workflow.job.WorkflowJob
import org.jenkinsci.plugins.workflow.job.WorkflowRun
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** A test on a fresh Jenkins home with a backend answering [status]; both stop after each test. */
abstract class PluginTest {
    @TempDir
    lateinit var home: File
    @Volatile
    protected var status = 200
    protected val backend = backend { status }
    protected lateinit var jenkins: Jenkins

    @AfterEach
    fun stop() {
        jenkins.cleanUp()
        backend.shutdown()
    }
}

/** A backend that answers every request with the status [status] gives at that moment. */
fun backend(status: () -> Int = { 200 }): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status())
    }
    start()
}

/** Starts Jenkins with the plugin on [home] and submits its settings, pointed at [backend]. */
fun startJenkins(home: File, backend: MockWebServer, vararg settings: Pair<String, Any?>): Jenkins {
    val jenkins = Jenkins(home, "http://jenkins.example/")
    val json = mapOf("backendUrl" to backend.url("/").toString(), "apiKey" to "test-key", "batchSize" to 1) + settings
    MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(json))
    return jenkins
}

/** Plays a build of [job] as Jenkins does: started, completed, finalized. */
fun playBuild(job: String, result: Result = Result.SUCCESS, prepare: (WorkflowRun) -> Unit = {}): WorkflowRun {
    val run = WorkflowRun(WorkflowJob(job), 1, System.currentTimeMillis(), EnvVars())
    prepare(run)
    val listener = run.createListener()
    RunListener.fireStarted(run, listener)
    run.setResult(result)
    RunListener.fireCompleted(run, listener)
    RunListener.fireFinalized(run)
    return run
}

/** The JSON bodies received until [quietSeconds] pass without a request, by kind ("builds", ...). */
fun MockWebServer.payloads(quietSeconds: Long = 4): Map<String, List<Map<*, *>>> =
    generateSequence { takeRequest(quietSeconds, TimeUnit.SECONDS) }
        .groupBy({ it.path!!.substringAfterLast('/') }, { Gson().fromJson(it.body.readUtf8(), Map::class.java) })
