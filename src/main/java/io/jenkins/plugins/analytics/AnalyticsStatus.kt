package io.jenkins.plugins.analytics

/**
 * Holds whether the backend answered that the build quota is used up (HTTP 402). It stays set
 * until Jenkins restarts.
 */
object AnalyticsStatus {
    @Volatile
    var quotaExceeded: Boolean = false
        private set

    fun markQuotaExceeded() {
        quotaExceeded = true
    }
}
