/*
 * Holds one queued payload with its endpoint, attempt count and next due time in epoch
 * milliseconds.
 */
package io.jenkins.plugins.analytics.sender

data class RetryItem<T>(
    val payload: T,
    val endpoint: String,
    var attempts: Int = 0,
    var nextRetryAt: Long = System.currentTimeMillis(),
)
