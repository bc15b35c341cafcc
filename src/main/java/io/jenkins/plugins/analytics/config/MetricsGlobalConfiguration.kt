/*
 * Holds the plugin's global settings: backend endpoint, API key, job filters, batching, feature
 * switches and SMTP email options. They are loaded from disk when an instance is built and
 * overwritten by configure when the settings form is submitted. The doCheck methods validate
 * single form fields. The POST doTest methods require administer permission and contact the
 * backend or an SMTP server so settings can be tried before saving. Other code reaches the shared
 * instance through the companion get, which prefers the registered extension and otherwise builds,
 * loads and caches one copy.
 */
package io.jenkins.plugins.analytics.config

import hudson.util.FormValidation
import hudson.util.Secret
import io.jenkins.plugins.analytics.email.BuildEmailTemplate
import io.jenkins.plugins.analytics.email.EmailSender
import jakarta.mail.internet.InternetAddress
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.GlobalConfiguration
import jenkins.model.Jenkins
import net.sf.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.kohsuke.stapler.QueryParameter
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.verb.POST

open class MetricsGlobalConfiguration : GlobalConfiguration() {
    /**
     * Every property has a private setter, so only configure and load change stored settings;
     * readers see them read-only.
     */
    var backendUrl: String = DEFAULT_BACKEND_URL
        private set
    /**
     * Starts as an empty secret and is replaced only by configure, when the form sends a non-blank
     * key that differs from the current one.
     */
    var apiKeySecret: Secret = Secret.fromString("")
        private set
    var apiKeyName: String = ""
        private set
    /**
     * Kept in step with apiKeySecret: the first 12 characters of a longer key, or the whole key
     * when it has 12 characters or fewer.
     */
    var apiKeyPrefix: String = ""
        private set
    /**
     * The default "*" matches every job, as the message in doCheckJobPatterns says.
     */
    var jobPatterns: String = "*"
        private set
    var excludeJobPatterns: String = ""
        private set
    /**
     * configure clamps this to 1..500, the same range doCheckBatchSize reports on.
     */
    var batchSize: Int = 50
        private set
    var flushIntervalSeconds: Int = 10
        private set
    var enabled: Boolean = true
        private set

    /** Opt-in; off by default. */
    var sendBuildLogs: Boolean = false
        private set
    var analyticsEnabled: Boolean = true
        private set

    /** Opt-in SMTP email reports; off by default. */
    var emailEnabled: Boolean = false
        private set
    var smtpHost: String = ""
        private set
    /**
     * configure clamps this to 1..65535; doTestEmail uses 587 when its form port does not parse.
     */
    var smtpPort: Int = 587
        private set
    var smtpUsername: String = ""
        private set
    var smtpPasswordSecret: Secret = Secret.fromString("")
        private set
    var smtpFrom: String = ""
        private set
    var smtpUseTls: Boolean = true
        private set
    var smtpUseSsl: Boolean = false
        private set
    /**
     * Read as a comma-separated address list, as InternetAddress.parse accepts in
     * doCheckEmailRecipients.
     */
    var emailRecipients: String = ""
        private set

    /**
     * Property initializers and init blocks run in declaration order, so every default above is
     * set before load overwrites it with stored values; moving this block above the properties
     * would let the defaults reset what was loaded.
     */
    init {
        load()
    }

    // No backing storage: only the recipient field of the test-email button.
    val testEmailTo: String
        get() = ""

    /**
     * Plain text is derived from the secret on each read; the same holds for apiKey below.
     */
    val smtpPassword: String
        get() = Secret.toString(smtpPasswordSecret)

    val apiKey: String
        get() = Secret.toString(apiKeySecret)

    /**
     * Descriptor uses this id, among other things to name the XML file that load and save use, so
     * changing it would leave stored settings unfound.
     */
    override fun getId(): String = "io.jenkins.plugins.analytics.MetricsGlobalConfigurationExtension"

    /**
     * A null json skips every update, but the current values are still saved and true is returned.
     */
    override fun configure(req: StaplerRequest?, json: JSONObject?): Boolean {
        json?.let {
            // A blank key keeps the stored one, so an empty field on resubmit does not erase it;
            // the prefix changes only with the key.
            val newApiKey = it.optString("apiKey", "")
            if (newApiKey.isNotBlank()) {
                val newSecret = Secret.fromString(newApiKey)
                val newSecretValue = Secret.toString(newSecret)
                if (newSecretValue != apiKey) {
                    apiKeySecret = newSecret
                    // A 20-character key stores its first 12 characters; an 8-character key is
                    // stored whole.
                    apiKeyPrefix = if (newSecretValue.length > 12) newSecretValue.substring(0, 12) else newSecretValue
                }
            }

            // Each optional read defaults to the current value, so a field missing from the JSON
            // keeps its setting.
            backendUrl = it.optString("backendUrl", backendUrl)
            apiKeyName = it.optString("apiKeyName", apiKeyName)
            jobPatterns = it.optString("jobPatterns", jobPatterns)
            excludeJobPatterns = it.optString("excludeJobPatterns", excludeJobPatterns)
            // Out-of-range input is clamped, not rejected: 1000 becomes 500 and 0 becomes 1.
            batchSize = it.optInt("batchSize", batchSize).coerceIn(1, 500)
            flushIntervalSeconds = it.optInt("flushIntervalSeconds", flushIntervalSeconds).coerceIn(1, 300)
            enabled = it.optBoolean("enabled", enabled)
            sendBuildLogs = it.optBoolean("sendBuildLogs", sendBuildLogs)
            analyticsEnabled = it.optBoolean("analyticsEnabled", analyticsEnabled)

            emailEnabled = it.optBoolean("emailEnabled", emailEnabled)
            smtpHost = it.optString("smtpHost", smtpHost)
            smtpPort = it.optInt("smtpPort", smtpPort).coerceIn(1, 65535)
            smtpUsername = it.optString("smtpUsername", smtpUsername)
            // Same rule as the API key: a blank password keeps the stored secret.
            val newSmtpPassword = it.optString("smtpPassword", "")
            if (newSmtpPassword.isNotBlank()) {
                val newSecret = Secret.fromString(newSmtpPassword)
                if (Secret.toString(newSecret) != smtpPassword) {
                    smtpPasswordSecret = newSecret
                }
            }
            smtpFrom = it.optString("smtpFrom", smtpFrom)
            smtpUseTls = it.optBoolean("smtpUseTls", smtpUseTls)
            smtpUseSsl = it.optBoolean("smtpUseSsl", smtpUseSsl)
            emailRecipients = it.optString("emailRecipients", emailRecipients)
        }
        save()
        return true
    }

    fun doCheckBackendUrl(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.error("Backend URL is required")
        }
        try {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme !in setOf("http", "https")) {
                return FormValidation.error("Only http and https protocols are allowed")
            }
            if (uri.host == null) {
                return FormValidation.error("URL must include a hostname")
            }
            if (scheme == "http") {
                return FormValidation.warning("Consider using HTTPS for secure communication")
            }
        } catch (e: Exception) {
            return FormValidation.error("Invalid URL format")
        }
        return FormValidation.ok()
    }

    /**
     * A missing key gives only a warning, so the form can still be saved; a key already stored
     * also counts.
     */
    fun doCheckApiKey(@QueryParameter value: String): FormValidation {
        // Check both form value and existing config - if either has a key, we're good
        if (value.isBlank() && apiKey.isBlank()) {
            return FormValidation.warning("API key is required for data to be sent")
        }
        return FormValidation.ok()
    }

    /**
     * Blank is an error here, while doCheckExcludeJobPatterns below accepts blank as "exclude
     * nothing".
     */
    fun doCheckJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.error("Job patterns cannot be empty. Use * for all jobs.")
        }
        return validatePattern(value)
    }

    fun doCheckExcludeJobPatterns(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.ok()
        }
        return validatePattern(value)
    }

    /**
     * Text with * or ? and none of the listed regex characters is accepted as a glob; anything
     * else must compile as a Regex. "build-*" passes as a glob, "^app-(a|b)$" compiles, and "[abc"
     * fails with the regex error message. Plain names such as "my-job" also compile and pass.
     */
    private fun validatePattern(value: String): FormValidation {
        val hasWildcard = value.contains('*') || value.contains('?')
        val regexChars = setOf('^', '$', '(', ')', '|', '+', '\\', '[', ']', '{', '}')
        val hasRegexChars = regexChars.any { value.contains(it) }

        if (hasWildcard && !hasRegexChars) {
            return FormValidation.ok()
        }

        return try {
            Regex(value)
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid pattern: ${e.message}")
        }
    }

    /**
     * Reports an out-of-range value instead of clamping it as configure does.
     */
    fun doCheckBatchSize(@QueryParameter value: String): FormValidation {
        val size = value.toIntOrNull()
        return when {
            size == null -> FormValidation.error("Batch size must be a number")
            size < 1 || size > 500 -> FormValidation.error("Batch size must be between 1 and 500")
            else -> FormValidation.ok()
        }
    }

    fun doCheckFlushIntervalSeconds(@QueryParameter value: String): FormValidation {
        val interval = value.toIntOrNull()
        return when {
            interval == null -> FormValidation.error("Flush interval must be a number")
            interval < 1 || interval > 300 -> FormValidation.error("Flush interval must be between 1 and 300 seconds")
            else -> FormValidation.ok()
        }
    }

    /**
     * POST plus the administer check keep this network call off plain GET requests and away from
     * other users.
     */
    @POST
    fun doTestServerUrl(@QueryParameter("backendUrl") url: String): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // A blank form value falls back to the saved backendUrl.
        val serverUrl = url.ifBlank { backendUrl }
        if (serverUrl.isBlank()) {
            return FormValidation.error("Server URL is required")
        }

        // A client is built for each call with 10-second timeouts; the finally block stops its
        // dispatcher threads and drops pooled connections so nothing outlives the call.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val pingUrl = serverUrl.trimEnd('/') + "/ping"

        return try {
            val request = Request.Builder()
                .url(pingUrl)
                .get()
                .build()
            // use closes the response; any non-2xx code gives a warning, not an error.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    FormValidation.ok("Server reachable at $serverUrl")
                } else {
                    FormValidation.warning(
                        "Server responded with HTTP ${response.code}. Please verify the URL."
                    )
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Ping failed", e)
            FormValidation.error(
                "Could not reach server. Please check the URL and network connectivity."
            )
        } finally {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    @POST
    fun doTestConnection(@QueryParameter("apiKey") key: String): FormValidation {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        // Secret.fromString accepts plain text or Secret's encrypted form, so either kind of form
        // value comes back as plain text here; blank falls back to the stored key.
        val formKey = Secret.toString(Secret.fromString(key))
        val apiKeyValue = formKey.ifBlank { apiKey }
        if (apiKeyValue.isBlank()) {
            return FormValidation.error("Please provide an API key")
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // The URL comes from the saved backendUrl, not from the form.
        val summaryUrl = backendUrl.trimEnd('/') + "/api/v1/metrics/summary"

        return try {
            val request = Request.Builder()
                .url(summaryUrl)
                .header("X-API-Key", apiKeyValue)
                .get()
                .build()
            // Only on success is /health queried for a database status; a 4xx answer is reported
            // as an authentication failure and any other non-success as a warning.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Query /health for database status
                    val dbStatus = try {
                        val healthRequest = Request.Builder()
                            .url(backendUrl.trimEnd('/') + "/health")
                            .get()
                            .build()
                        client.newCall(healthRequest).execute().use { healthResponse ->
                            if (healthResponse.isSuccessful) {
                                val healthBody = healthResponse.body?.string() ?: ""
                                // Extract database from JSON response
                                val dbMatch = Regex("\"database\"\\s*:\\s*\"([^\"]+)\"").find(healthBody)
                                dbMatch?.groupValues?.get(1)
                            } else null
                        }
                    } catch (_: Exception) {
                        null
                    }
                    val message = if (dbStatus != null) {
                        "Connection successful! Database: $dbStatus"
                    } else {
                        "Connection successful!"
                    }
                    FormValidation.ok(message)
                } else if (response.code in 400..499) {
                    FormValidation.error("Authentication failed. Please verify the API key.")
                } else {
                    FormValidation.warning(
                        "Server returned an error. Please verify the backend URL."
                    )
                }
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Test connection failed", e)
            FormValidation.error(
                "Connection failed. Please check the backend URL and network connectivity."
            )
        } finally {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    /**
     * Blank is accepted, so the field may be left empty while configuring.
     */
    fun doCheckSmtpPort(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.ok()
        }
        val port = value.toIntOrNull()
        return when {
            port == null -> FormValidation.error("Port must be a number")
            port < 1 || port > 65535 -> FormValidation.error("Port must be between 1 and 65535")
            else -> FormValidation.ok()
        }
    }

    fun doCheckSmtpFrom(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.ok()
        }
        return try {
            // validate applies strict syntax checks beyond what the constructor parses.
            InternetAddress(value).validate()
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid email address")
        }
    }

    fun doCheckEmailRecipients(@QueryParameter value: String): FormValidation {
        if (value.isBlank()) {
            return FormValidation.ok()
        }
        return try {
            InternetAddress.parse(value, true)
            FormValidation.ok()
        } catch (e: Exception) {
            FormValidation.error("Invalid email address list: ${e.message}")
        }
    }

    /**
     * "Send test email" button: sends a sample build email to [testEmailTo]
     * with the settings given in the form, so they can be verified before saving.
     */
    @POST
    fun doTestEmail(
        @QueryParameter smtpHost: String,
        @QueryParameter smtpPort: String,
        @QueryParameter smtpUsername: String,
        @QueryParameter smtpPassword: String,
        @QueryParameter smtpFrom: String,
        @QueryParameter smtpUseTls: Boolean,
        @QueryParameter smtpUseSsl: Boolean,
        @QueryParameter testEmailTo: String
    ): FormValidation {
        // Uses only the submitted form values, not stored settings, so unsaved SMTP values can be
        // tried; host, sender and recipient are checked in that order first.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER)

        if (smtpHost.isBlank()) return FormValidation.error("SMTP host is required")
        if (smtpFrom.isBlank()) return FormValidation.error("From address is required")
        if (testEmailTo.isBlank()) {
            return FormValidation.error("Enter a recipient address to send the test email to")
        }

        val parsedPort = smtpPort.toIntOrNull() ?: 587
        // The same Secret round trip as in doTestConnection turns the submitted password into
        // plain text.
        val password = Secret.toString(Secret.fromString(smtpPassword))
        val config = EmailSender.SmtpConfig(
            host = smtpHost,
            port = parsedPort,
            username = smtpUsername,
            password = password,
            from = smtpFrom,
            useTls = smtpUseTls,
            useSsl = smtpUseSsl
        )

        val result = EmailSender.sendHtmlEmail(
            config = config,
            to = testEmailTo,
            subject = "BuildButler \u2014 Sample Build Report",
            html = BuildEmailTemplate.sampleHtml()
        )

        // sendHtmlEmail returns a Result; a failure is logged at FINE and its message shown in the
        // form.
        return result.fold(
            onSuccess = { FormValidation.ok("Test email sent successfully to $testEmailTo") },
            onFailure = {
                LOGGER.log(Level.FINE, "Test email failed", it)
                FormValidation.error("Failed: ${it.message}")
            }
        )
    }

    companion object {
        const val DEFAULT_BACKEND_URL = "https://api.analytics-backend.example"

        private val LOGGER: Logger = Logger.getLogger(MetricsGlobalConfiguration::class.java.name)

        /**
         * Volatile so a thread that sees a non-null value outside the lock also sees a fully built
         * instance.
         */
        @Volatile
        private var cachedInstance: MetricsGlobalConfiguration? = null

        @JvmStatic
        fun get(): MetricsGlobalConfiguration {
            // Try class-based lookup first
            GlobalConfiguration.all().get(MetricsGlobalConfiguration::class.java)?.let { return it }

            // Fallback: look the extension up by its class name
            try {
                // A missing class is caught below and leads to the cached-instance path.
                val extClass = Class.forName("io.jenkins.plugins.analytics.MetricsGlobalConfigurationExtension") as Class<MetricsGlobalConfiguration>
                GlobalConfiguration.all().get(extClass)?.let { return it }
            } catch (_: ClassNotFoundException) {
                // Fall through to manual instantiation
            }

            // Final fallback: create or cache our own instance
            cachedInstance?.let { return it }

            // The second null check inside the lock keeps two racing threads from each building
            // and caching an instance.
            return synchronized(this) {
                cachedInstance ?: MetricsGlobalConfiguration().also {
                    it.load()
                    cachedInstance = it
                    // Logged at INFO so the fallback path shows up in the system log.
                    LOGGER.info("Jenkins Analytics: loaded config from disk (fallback mode)")
                }
            }
        }
    }
}
