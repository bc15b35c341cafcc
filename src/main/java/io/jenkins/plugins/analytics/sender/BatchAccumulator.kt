/*
 * Buffers items in a concurrent queue and hands them to the callback in batches of at most the
 * configured batch size, either when an add fills a batch or on a fixed-rate timer on a daemon
 * thread. A batch the callback rejects or throws on is put back at the tail of the queue, so it is
 * retried on a later flush behind newer items. The flush interval is read once at construction,
 * while the batch size is read again on every add and flush.
 */
package io.jenkins.plugins.analytics.sender

import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Accumulates items in a queue and flushes them either on a timer or when the batch size is reached.
 */
class BatchAccumulator<T>(
    private val flushCallback: (List<T>) -> Boolean,
) {
    companion object {
        private val LOGGER: Logger = Logger.getLogger(BatchAccumulator::class.java.name)
    }

    private val queue = ConcurrentLinkedQueue<T>()
    private val running = AtomicBoolean(true)

    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "jenkins-analytics-batch-flush").apply { isDaemon = true }
        }

    init {
        val config = MetricsGlobalConfiguration.get()
        scheduler.scheduleAtFixedRate(
            { flush() },
            config.flushIntervalSeconds.toLong(),
            config.flushIntervalSeconds.toLong(),
            TimeUnit.SECONDS,
        )
    }

    fun add(item: T) {
        queue.add(item)
        // The batch size is read live; with a size of 100 and 99 items queued, the 100th add
        // triggers a flush on the caller's thread.
        if (queue.size >= MetricsGlobalConfiguration.get().batchSize) {
            flush()
        }
    }

    /**
     * Synchronized so the timer thread and callers of add never run the callback at the same time.
     */
    @Synchronized
    fun flush() {
        if (queue.isEmpty()) return
        val batch = mutableListOf<T>()
        var count = 0
        val maxBatch = MetricsGlobalConfiguration.get().batchSize
        // Each call sends at most one batch: with 250 queued and a size of 100, 100 are sent and
        // 150 wait for the next flush.
        while (count < maxBatch) {
            val item = queue.poll() ?: break
            batch.add(item)
            count++
        }
        if (batch.isNotEmpty()) {
            try {
                val success = flushCallback.invoke(batch)
                if (!success) {
                    queue.addAll(batch)
                    LOGGER.warning("Jenkins Analytics: batch flush failed, ${batch.size} items re-queued")
                }
            } catch (e: Exception) {
                queue.addAll(batch)
                LOGGER.log(Level.WARNING, "Jenkins Analytics: batch flush error", e)
            }
        }
    }

    fun shutdown() {
        running.set(false)
        flush()
        scheduler.shutdown()
    }
}
