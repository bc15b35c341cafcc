/*
 * Tests the plugin's global settings on a Jenkins home created lazily by the jenkins property,
 * which each test touches first so Jenkins is running before the settings are read. The first test
 * fills every field named in the settings view and checks that a restart reads them back, with
 * both secrets absent from the saved XML. The second feeds sample values to each form check. The
 * third points the test buttons at a MockWebServer that answers by path and by X-API-Key header.
 */
package io.jenkins.plugins.analytics.config

import hudson.util.FormValidation.Kind
import java.io.File
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MetricsGlobalConfigurationTest {
    @TempDir
    lateinit var home: File
    private val jenkins by lazy { Jenkins(home, "http://jenkins.example/") }

    @AfterEach
    fun stop() = jenkins.cleanUp()

    @Test
    fun `the settings form is saved with encrypted secrets and read back at the next start`() {
        jenkins
        val view = javaClass.getResource("/io/jenkins/plugins/analytics/config/MetricsGlobalConfiguration/config.jelly")!!.readText()
        // Collects every field="..." name from config.jelly. A field added to the view therefore
        // fails the assertEquals below until it is added to form and to the loaded list.
        val fields = Regex("""field="(\w+)"""").findAll(view).map { it.groupValues[1] }.toSet()
        val form = mapOf(
            "enabled" to false, "backendUrl" to "https://analytics.example", "apiKey" to "ak_0123456789abcdef",
            "apiKeyName" to "ci", "jobPatterns" to "app-*", "excludeJobPatterns" to "tmp", "batchSize" to 1000,
            "flushIntervalSeconds" to 30, "sendBuildLogs" to true, "analyticsEnabled" to false, "emailEnabled" to true,
            "emailRecipients" to "a@example.com", "smtpHost" to "smtp.example", "smtpPort" to 2525,
            "smtpUsername" to "mailer", "smtpPassword" to "s3cret-pw", "smtpFrom" to "ci@example.com",
            "smtpUseTls" to false, "smtpUseSsl" to true, "testEmailTo" to ""
        )
        assertEquals(form.keys, fields)
        MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(form))
        // A blank key keeps the stored one.
        MetricsGlobalConfiguration.get().configure(null, JSONObject.fromObject(mapOf("apiKey" to "")))
        jenkins.cleanUp()

        val saved = File(home, "io.jenkins.plugins.analytics.MetricsGlobalConfigurationExtension.xml").readText()
        // The saved file must not hold either secret as plain text.
        assertFalse("ak_0123456789abcdef" in saved || "s3cret-pw" in saved, saved)
        Jenkins(home, "http://jenkins.example/")
        val c = MetricsGlobalConfiguration.get()
        val loaded = listOf(c.enabled, c.backendUrl, c.apiKey, c.apiKeyName, c.jobPatterns, c.excludeJobPatterns, c.batchSize,
            c.flushIntervalSeconds, c.sendBuildLogs, c.analyticsEnabled, c.emailEnabled, c.emailRecipients, c.smtpHost,
            c.smtpPort, c.smtpUsername, c.smtpPassword, c.smtpFrom, c.smtpUseTls, c.smtpUseSsl, c.testEmailTo)
        // The 1000 submitted as batchSize is expected back as 500. Every other value must come
        // back as submitted, in form order.
        assertEquals(form.values.toList().map { if (it == 1000) 500 else it }, loaded)
    }

    @Test
    fun `form checks accept valid values and name the fault of invalid ones`() {
        jenkins
        val c = MetricsGlobalConfiguration.get()
        // kinds runs each sample through a check and keeps only the validation kind, so messages
        // are not compared.
        fun kinds(check: (String) -> hudson.util.FormValidation, vararg values: String) = values.map { check(it).kind }
        assertEquals(listOf(Kind.ERROR, Kind.ERROR, Kind.ERROR, Kind.WARNING, Kind.OK),
            kinds(c::doCheckBackendUrl, "", "ftp://x", "http://", "http://x", "https://x"))
        assertEquals(listOf(Kind.WARNING, Kind.OK), kinds(c::doCheckApiKey, "", "key"))
        assertEquals(listOf(Kind.ERROR, Kind.OK, Kind.OK, Kind.ERROR), kinds(c::doCheckJobPatterns, "", "*", "app-.*", "release-("))
        assertEquals(listOf(Kind.OK, Kind.ERROR), kinds(c::doCheckExcludeJobPatterns, "", "(x"))
        assertEquals(listOf(Kind.ERROR, Kind.ERROR, Kind.OK), kinds(c::doCheckBatchSize, "x", "501", "500"))
        assertEquals(listOf(Kind.ERROR, Kind.ERROR, Kind.OK), kinds(c::doCheckFlushIntervalSeconds, "x", "0", "300"))
        assertEquals(listOf(Kind.OK, Kind.ERROR, Kind.ERROR, Kind.OK), kinds(c::doCheckSmtpPort, "", "x", "70000", "25"))
        assertEquals(listOf(Kind.OK, Kind.ERROR, Kind.OK), kinds(c::doCheckSmtpFrom, "", "not an address", "ci@example.com"))
        // A single bad address in the comma-separated list makes the whole value an error.
        assertEquals(listOf(Kind.OK, Kind.ERROR, Kind.OK), kinds(c::doCheckEmailRecipients, "", "a@example.com, b@", "a@example.com, b@example.com"))
    }

    @Test
    fun `the test buttons reach the server and check the API key`() {
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // /ping and /health are answered without a key check. Every other path needs
                // X-API-Key "right" and otherwise gets a 401.
                override fun dispatch(request: RecordedRequest) = when {
                    request.path == "/ping" -> MockResponse().setBody("pong")
                    request.path == "/health" -> MockResponse().setBody("""{"status":"ok","database":"store.jsonl"}""")
                    request.getHeader("X-API-Key") == "right" -> MockResponse().setBody("{}")
                    else -> MockResponse().setResponseCode(401)
                }
            }
        }
        jenkins
        val c = MetricsGlobalConfiguration.get()
        c.configure(null, JSONObject.fromObject(mapOf("backendUrl" to server.url("/").toString())))
        // A blank argument is expected to fall back to the configured backendUrl.
        assertEquals("Server reachable at ${server.url("/")}", c.doTestServerUrl("").message)
        // The expected message quotes the database field of the /health answer. Because /health
        // ignores the key, "wrong" can only fail on another request, one that the dispatcher
        // checks the key for.
        assertEquals("Connection successful! Database: store.jsonl", c.doTestConnection("right").message)
        assertEquals(Kind.ERROR, c.doTestConnection("wrong").kind)
        server.shutdown()
        assertEquals(Kind.ERROR, c.doTestServerUrl("").kind)
        assertEquals(Kind.ERROR, c.doTestConnection("right").kind)
    }
}
