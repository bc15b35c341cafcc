package io.jenkins.plugins.analytics.sender

import com.google.gson.Gson
import io.jenkins.plugins.analytics.AnalyticsStatus
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import jenkins.model.Jenkins
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Handles HTTP delivery of metrics payloads to the configured backend.
 * Includes retry queue integration for resilient delivery.
 */
class HttpSender {
    companion object {
        private val LOGGER: Logger = Logger.getLogger(HttpSender::class.java.name)

        /** One queue per file, shared by all senders, so each queued payload has one owner. */
        private val retryQueues = ConcurrentHashMap<File, RetryQueue<Any>>()
    }

    private val client: OkHttpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    private val gson: Gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()
    /**
     * Typed as Any, so payloads reloaded from disk come back as Gson's generic maps and lists and
     * are re-serialized in that form.
     */
    private val retryQueue: RetryQueue<Any>

    init {
        // Kept in the Jenkins root directory, so queued retries outlive a restart.
        val queueFile = File(Jenkins.get().rootDir, "jenkins-analytics-retry-queue.json")
        retryQueue =
            retryQueues.computeIfAbsent(queueFile) {
                RetryQueue(
                    storeFile = queueFile,
                    itemClass = Any::class.java,
                    maxRetries = 5,
                    sendFn = { endpoint, payload -> doSend(endpoint, payload) },
                )
            }
    }

    /**
     * Sends build data to the backend, queuing for retry on transient failure.
     */
    fun sendBuilds(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/builds", payload)

    /**
     * Sends test data to the backend, queuing for retry on transient failure.
     */
    fun sendTests(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/tests", payload)

    /**
     * Sends pipeline stage data to the backend, queuing for retry on transient failure.
     */
    fun sendPipelineStages(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/pipeline-stages", payload)

    /**
     * Sends agent data to the backend, queuing for retry on transient failure.
     */
    fun sendAgents(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/agents", payload)

    /**
     * Sends build log data to the backend, queuing for retry on transient failure.
     */
    fun sendBuildLog(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/build-logs", payload)

    /**
     * Sends security report data to the backend, queuing for retry on transient failure.
     */
    fun sendSecurityReport(payload: Any): Boolean = sendWithRetry("/api/v1/ingest/security-reports", payload)

    /**
     * Result of a send attempt, differentiating permanent failures from transient ones.
     */
    enum class SendResult {
        SUCCESS,
        PERMANENT_FAILURE,
        TRANSIENT_FAILURE,
    }

    /**
     * Only transient failures are queued. Returns true only on SUCCESS.
     */
    private fun sendWithRetry(
        path: String,
        payload: Any,
    ): Boolean {
        return when (doSend(path, payload)) {
            SendResult.SUCCESS -> true
            SendResult.PERMANENT_FAILURE -> false
            SendResult.TRANSIENT_FAILURE -> {
                retryQueue.enqueue(path, payload)
                LOGGER.fine("Jenkins Analytics: queued $path for retry")
                false
            }
        }
    }

    @Suppress("ReturnCount")
    private fun doSend(
        path: String,
        payload: Any,
    ): SendResult {
        val config = MetricsGlobalConfiguration.get()
        // Missing configuration counts as permanent, so nothing piles up in the retry queue while
        // the plugin is unconfigured.
        if (config.backendUrl.isBlank() || config.apiKey.isBlank()) {
            LOGGER.warning("Jenkins Analytics: backend URL or API key not configured")
            return SendResult.PERMANENT_FAILURE
        }

        // Trailing slashes are removed so that a URL ending in "/" never yields "//api/v1/...".
        val url = config.backendUrl.trimEnd('/') + path
        val json = gson.toJson(payload)
        val body = json.toRequestBody(jsonMediaType)

        val request =
            Request
                .Builder()
                .url(url)
                .header("X-API-Key", config.apiKey)
                .header("Content-Type", "application/json")
                .post(body)
                .build()

        return try {
            // use closes the response, which releases its connection.
            client.newCall(request).execute().use { response ->
                when {
                    // Branch order matters. Success is tested first, then the specific codes.
                    // Every other status, including 5xx and other 4xx, falls through as transient.
                    response.isSuccessful -> {
                        LOGGER.fine("Jenkins Analytics: sent data to $path successfully")
                        SendResult.SUCCESS
                    }
                    // Quota exhaustion is flagged through AnalyticsStatus and never retried.
                    response.code == 402 -> {
                        LOGGER.warning(
                            "Jenkins Analytics: monthly build quota exceeded — data collection paused until next billing cycle",
                        )
                        AnalyticsStatus.markQuotaExceeded()
                        SendResult.PERMANENT_FAILURE
                    }
                    // Rate-limited payloads are dropped instead of queued.
                    response.code == 429 -> {
                        LOGGER.warning("Jenkins Analytics: rate limited on $path — dropping payload (will not retry)")
                        SendResult.PERMANENT_FAILURE
                    }
                    response.code == 401 || response.code == 403 -> {
                        LOGGER.warning(
                            "Jenkins Analytics: authentication failed on $path (HTTP ${response.code}) — check API key",
                        )
                        SendResult.PERMANENT_FAILURE
                    }
                    else -> {
                        LOGGER.warning("Jenkins Analytics: failed to send to $path (HTTP ${response.code})")
                        SendResult.TRANSIENT_FAILURE
                    }
                }
            }
        } catch (e: Exception) {
            // The full stack trace is logged only at FINE. The warning carries just the exception
            // class name.
            LOGGER.log(Level.FINE, "Jenkins Analytics: network error sending to $path", e)
            LOGGER.warning("Jenkins Analytics: network error sending to $path — ${e.javaClass.simpleName}")
            SendResult.TRANSIENT_FAILURE
        }
    }

    fun shutdown() {
        retryQueue.shutdown()
        retryQueues.values.remove(retryQueue)
    }
}
