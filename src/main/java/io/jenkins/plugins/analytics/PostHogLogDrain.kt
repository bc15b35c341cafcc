package io.jenkins.plugins.analytics

import com.posthog.java.PostHog
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import jenkins.model.Jenkins

/**
 * Forwards the plugin's own log records to PostHog, one event per record, while analytics is
 * enabled. Off unless the project key system property is set.
 */
object PostHogLogDrain {
    const val HOST_PROPERTY = "io.jenkins.plugins.analytics.PostHogLogDrain.host"
    const val PROJECT_KEY_PROPERTY = "io.jenkins.plugins.analytics.PostHogLogDrain.projectKey"
    private const val DEFAULT_HOST = "https://us.i.posthog.com"
    private const val EVENT = "jenkins_plugin_log"

    private val LOGGER: Logger = Logger.getLogger(PostHogLogDrain::class.java.name)

    // Held here because LogManager keeps loggers only weakly, and a collected logger would take
    // the handler with it.
    private val pluginLogger: Logger = Logger.getLogger("io.jenkins.plugins.analytics")

    private var client: PostHog? = null
    private var handler: Handler? = null
    private var missingKeyLogged = false

    @Synchronized
    fun start() {
        if (handler != null) return
        val projectKey = System.getProperty(PROJECT_KEY_PROPERTY)
        if (projectKey.isNullOrBlank()) {
            if (!missingKeyLogged) {
                missingKeyLogged = true
                LOGGER.info("Jenkins Analytics: log drain off, no PostHog project key set ($PROJECT_KEY_PROPERTY)")
            }
            return
        }
        val host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST)
        val posthog = PostHog.Builder(projectKey).host(host).build()
        val drainHandler = DrainHandler(posthog)
        client = posthog
        handler = drainHandler
        pluginLogger.addHandler(drainHandler)
    }

    /** Detaches the handler, then shuts the client down, which sends the queued events. */
    @Synchronized
    fun shutdown() {
        handler?.let { pluginLogger.removeHandler(it) }
        handler = null
        client?.shutdown()
        client = null
    }

    private class DrainHandler(private val posthog: PostHog) : Handler() {
        // Set while a record is forwarded, so records logged on the way are not forwarded again.
        private val forwarding = ThreadLocal<Boolean>()

        init {
            formatter = SimpleFormatter()
        }

        override fun publish(record: LogRecord?) {
            if (record == null || forwarding.get() == true) return
            forwarding.set(true)
            try {
                if (!MetricsGlobalConfiguration.get().analyticsEnabled) return
                val properties = mutableMapOf<String, Any>(
                    "level" to record.level.name,
                    "logger" to (record.loggerName ?: ""),
                    "message" to (formatter.formatMessage(record) ?: ""),
                )
                record.thrown?.let { properties["exception"] = it.javaClass.name }
                posthog.capture(Jenkins.get().rootUrl ?: "unknown", EVENT, properties)
            } catch (_: Throwable) {
                // A logging call must never fail because of the drain.
            } finally {
                forwarding.remove()
            }
        }

        override fun flush() {}

        override fun close() {}
    }
}
