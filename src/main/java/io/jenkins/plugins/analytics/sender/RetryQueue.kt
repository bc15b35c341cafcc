/*
 * Keeps failed deliveries in memory and mirrors them to a JSON file, so they survive a restart.
 * Enqueued or reloaded items are due at once. A daemon timer runs every 30 seconds, takes out the
 * due items and resends them through the send function. Transient failures are re-added with a
 * later due time until the attempt limit is reached. Each enqueue and each retry run rewrites the
 * whole file from the current queue, and shutdown stops the timer before the last write.
 */
package io.jenkins.plugins.analytics.sender

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Persistent retry queue for failed HTTP deliveries.
 * Uses exponential backoff starting at 60s and doubling with each failed attempt.
 * Drops items after max retries with a warning.
 */
class RetryQueue<T>(
    private val storeFile: File,
    private val itemClass: Class<T>,
    private val maxRetries: Int = 5,
    private val sendFn: (String, T) -> HttpSender.SendResult,
) {
    companion object {
        private val LOGGER: Logger = Logger.getLogger(RetryQueue::class.java.name)
    }

    private val queue = ConcurrentLinkedQueue<RetryItem<T>>()
    private val gson = Gson()

    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "jenkins-analytics-retry").apply { isDaemon = true }
        }

    /**
     * Loading comes before the timer starts, so reloaded items are part of the first retry run.
     */
    init {
        loadFromDisk()
        scheduler.scheduleAtFixedRate(
            { processRetries() },
            30, 30, TimeUnit.SECONDS,
        )
    }

    fun enqueue(
        endpoint: String,
        payload: T,
    ) {
        queue.add(RetryItem(payload = payload, endpoint = endpoint))
        saveToDisk()
    }

    private fun processRetries() {
        val now = System.currentTimeMillis()
        val retryItems = mutableListOf<RetryItem<T>>()

        val iter = queue.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            // Items not yet due stay in place; taking the due ones out first lets failures be
            // re-added without being seen again in the same run.
            if (item.nextRetryAt <= now) {
                iter.remove()
                retryItems.add(item)
            }
        }

        retryItems.forEach { item ->
            try {
                when (sendFn(item.endpoint, item.payload)) {
                    HttpSender.SendResult.PERMANENT_FAILURE -> {
                        LOGGER.warning(
                            "Jenkins Analytics: permanently dropping retry item for ${item.endpoint} (quota/auth failure)",
                        )
                    }
                    HttpSender.SendResult.TRANSIENT_FAILURE -> {
                        item.attempts++
                        if (item.attempts < maxRetries) {
                            // The delay doubles per attempt: attempts 1 to 4 give 60, 120, 240 and
                            // 480 seconds, and with maxRetries 5 the fifth failure drops the item.
                            val delayMs = 30_000L * (1L shl item.attempts)
                            item.nextRetryAt = now + delayMs
                            queue.add(item)
                        } else {
                            LOGGER.warning(
                                "Jenkins Analytics: dropped item after $maxRetries retries for ${item.endpoint}",
                            )
                        }
                    }
                    HttpSender.SendResult.SUCCESS -> {
                        // Successfully delivered, no re-enqueue
                    }
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Jenkins Analytics: retry failed for ${item.endpoint}", e)
                // A thrown send is counted like a transient failure with the same backoff, but an
                // item reaching the limit here is dropped without the drop warning.
                item.attempts++
                if (item.attempts < maxRetries) {
                    item.nextRetryAt = now + 30_000L * (1L shl item.attempts)
                    queue.add(item)
                }
            }
        }

        // Written once per run, after all re-adds, even when nothing was due.
        saveToDisk()
    }

    /** Synchronized so an enqueue and the end of a retry run never write the file at once. */
    @Synchronized
    private fun saveToDisk() {
        try {
            storeFile.parentFile?.mkdirs()
            // Serializes a snapshot of the queue; a failed write is only logged at FINE and leaves
            // the in-memory queue unchanged.
            storeFile.writeText(gson.toJson(queue.toList()))
            setRestrictivePermissions()
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Jenkins Analytics: failed to persist retry queue", e)
        }
    }

    private fun setRestrictivePermissions() {
        try {
            val path = storeFile.toPath()
            val supportedViews = path.fileSystem.supportedFileAttributeViews()
            // POSIX file systems get owner read and write only; other file systems fall back to
            // the File permission flags.
            if (supportedViews.contains("posix")) {
                Files.setPosixFilePermissions(
                    path,
                    setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                )
            } else {
                // On non-POSIX filesystems (e.g. Windows), restrict via File API
                storeFile.setReadable(false, false)
                // Clearing the flag for everyone before setting it for the owner leaves only the
                // owner with access; the reverse order would undo the owner grant.
                storeFile.setReadable(true, true)
                storeFile.setWritable(false, false)
                storeFile.setWritable(true, true)
            }
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Jenkins Analytics: could not set file permissions on retry queue", e)
        }
    }

    private fun loadFromDisk() {
        try {
            if (!storeFile.exists()) return
            val content = storeFile.readText()
            if (content.isNotBlank()) {
                // Discard content that is not a JSON array
                if (!content.trim().startsWith("[") || !content.trim().endsWith("]")) {
                    LOGGER.warning("Jenkins Analytics: retry queue file has unexpected format, discarding")
                    storeFile.delete()
                    return
                }
                // Builds List<RetryItem<itemClass>> at runtime so Gson can rebuild typed items
                // despite erasure; with Any, payloads come back as Gson's generic maps and lists.
                val type = TypeToken.getParameterized(List::class.java, TypeToken.getParameterized(RetryItem::class.java, itemClass).type).type
                val items: List<RetryItem<T>>? = gson.fromJson(content, type)
                queue.addAll(items ?: emptyList())
            }
        } catch (e: JsonSyntaxException) {
            LOGGER.warning("Jenkins Analytics: retry queue file is corrupted, discarding")
            // Unparseable JSON is discarded along with the file, whereas other errors, such as
            // read failures, leave the file in place.
            storeFile.delete()
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Jenkins Analytics: failed to load retry queue", e)
        }
    }

    fun shutdown() {
        // The timer is stopped before the final save, so no new retry run is started afterwards,
        // and a run in progress is awaited, so the items it still has to retry are in the save.
        scheduler.shutdown()
        // Waits up to 30 seconds; if a run is still going after that, the save proceeds anyway.
        scheduler.awaitTermination(30, TimeUnit.SECONDS)
        saveToDisk()
    }
}
