/*
 * Tests a log drain that is expected to start with Jenkins and post to a local MockWebServer. The
 * server's address and a project key reach the drain through system properties, set before each
 * test and cleared after it. Each test logs through the BuildRunListener logger inside runJenkins,
 * which shuts Jenkins down and then collects the bodies posted to /batch. Records are expected to
 * carry the Jenkins URL. Records logged while analyticsEnabled is off are expected to be dropped.
 */
package io.jenkins.plugins.analytics

import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PostHogLogDrainTest {
    private val server = MockWebServer()

    @TempDir
    lateinit var tempDir: File

    @BeforeEach
    fun setUp() {
        // Answers every request; the default queue dispatcher would leave unqueued ones hanging.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        server.start()
        // url("") ends with a slash, and trimEnd removes it so the property holds a bare host.
        System.setProperty(PostHogLogDrain.HOST_PROPERTY, server.url("").toString().trimEnd('/'))
        System.setProperty(PostHogLogDrain.PROJECT_KEY_PROPERTY, "phc_test")
    }

    @AfterEach
    fun tearDown() {
        System.clearProperty(PostHogLogDrain.HOST_PROPERTY)
        System.clearProperty(PostHogLogDrain.PROJECT_KEY_PROPERTY)
        server.shutdown()
    }

    /** Runs Jenkins around the steps and returns the /batch bodies. */
    private fun runJenkins(steps: () -> Unit): List<String> {
        val j = Jenkins(tempDir, "http://jenkins.example/")
        try {
            steps()
        } finally {
            // Requests are read only after cleanUp, and the finally block shuts Jenkins down even
            // when a step throws.
            j.cleanUp()
        }
        // takeRequest returns null after one quiet second, which ends the sequence.
        return generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }
            .filter { it.path == "/batch" }
            .map { it.body.readUtf8() }
            .toList()
    }

    private fun log(message: String) =
        Logger.getLogger("io.jenkins.plugins.analytics.BuildRunListener").info(message)

    private fun setAnalytics(on: Boolean) = MetricsGlobalConfiguration.get()
        .configure(null, JSONObject.fromObject(mapOf("analyticsEnabled" to on)))

    @Test
    fun `forwards plugin log records to PostHog`() {
        val bodies = runJenkins { log("drain-message") }
        assertTrue(bodies.any { "drain-message" in it && "http://jenkins.example/" in it }, "$bodies")
    }

    @Test
    fun `forwards nothing while analytics is disabled`() {
        val bodies = runJenkins {
            setAnalytics(false)
            log("off-message")
            setAnalytics(true)
            log("on-message")
        }
        assertTrue(bodies.none { "off-message" in it }, "$bodies")
        // The drain was running: the record logged after re-enabling arrived.
        assertTrue(bodies.any { "on-message" in it }, "$bodies")
    }
}
