package io.jenkins.plugins.analytics

import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.mockwebserver.MockWebServer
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
        server.start()
        System.setProperty(PostHogLogDrain.HOST_PROPERTY, server.url("").toString().trimEnd('/'))
        System.setProperty(PostHogLogDrain.PROJECT_KEY_PROPERTY, "phc_test")
    }

    @AfterEach
    fun tearDown() {
        System.clearProperty(PostHogLogDrain.HOST_PROPERTY)
        System.clearProperty(PostHogLogDrain.PROJECT_KEY_PROPERTY)
        server.shutdown()
    }

    /** Runs Jenkins, logs the message on a plugin logger, and returns the /batch bodies. */
    private fun logAndCollect(message: String, analyticsEnabled: Boolean): List<String> {
        val j = Jenkins(tempDir, "http://jenkins.example/")
        try {
            if (!analyticsEnabled) {
                MetricsGlobalConfiguration.get()
                    .configure(null, JSONObject.fromObject(mapOf("analyticsEnabled" to false)))
            }
            Logger.getLogger("io.jenkins.plugins.analytics.BuildRunListener").info(message)
        } finally {
            j.cleanUp()
        }
        return generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }
            .filter { it.path == "/batch" }
            .map { it.body.readUtf8() }
            .toList()
    }

    @Test
    fun `forwards plugin log records to PostHog`() {
        val bodies = logAndCollect("drain-test-message", analyticsEnabled = true)
        assertTrue(
            bodies.any { it.contains("drain-test-message") && it.contains("http://jenkins.example/") },
            "batches: $bodies",
        )
    }

    @Test
    fun `forwards nothing while analytics is disabled`() {
        val bodies = logAndCollect("disabled-test-message", analyticsEnabled = false)
        assertTrue(bodies.none { it.contains("disabled-test-message") }, "batches: $bodies")
    }
}
